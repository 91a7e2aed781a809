package org.cybergarage.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CLLoggerManager {
    /**
     * Cached after the first successful call to getInst, so every later caller gets this same
     * logger whatever class or context it passes.
     */
    private static Logger logger = null;
    /**
     * 2 MiB, or 2,097,152 bytes; the deletion check in initLog uses half of it, 1,048,576 bytes.
     */
    private static int s_max_file_size = 1024 * 1024 * 2;

    /**
     * Creates the Airburn folder under external storage if it is absent, and returns the log file
     * path inside it.
     */
    private static String getLogPath () {
        File dir = new File(Environment.getExternalStorageDirectory(), "Airburn");
        if( !dir.exists() ) dir.mkdir();
        return dir + File.separator + "airburn_log.txt" ;
    }

    /**
     * Only the first call configures log4j and names the logger after its clazz.
     */
    public static Logger getInst(Class clazz, Context context) {

        if (logger == null) {
            initLog(context);
            logger = org.apache.log4j.Logger.getLogger(clazz);
        }
        return logger;
    }

    private static void initLog(Context context)
    {
        final LogConfigurator logConfigurator = new LogConfigurator();
        String log_name = getLogPath();
        File file = new File(log_name);
        // Start a fresh log once the old one grows past half the max size
        if( file.exists() ) {
            // For example, a 1,500,000-byte log is deleted, while a 900,000-byte one is kept and
            // appended to.
            if( file.length() > s_max_file_size/2 )
                file.delete();
        }
        if( !file.exists() ) {
            try {
                file.createNewFile();
                // The device header is written only into a newly created file, so it sits at the
                // start of each fresh log, before log4j opens the file.
                WriteDeiviceInfo(context);
            } catch (IOException e) {
                e.printStackTrace();
                // A creation failure skips all log4j configuration.
                return;
            }
        }
        log_name = file.getAbsolutePath();
        logConfigurator.setFileName(log_name);
        logConfigurator.setRootLevel(Level.DEBUG);
        // Loggers under org.apache log INFO and above, while everything else logs from DEBUG.
        logConfigurator.setLevel("org.apache", Level.INFO);
        // Each line holds date, level padded to five characters, the last two parts of the logger
        // name, the source line number and the message.
        logConfigurator.setFilePattern("%d %-5p [%c{2}]-[%L] %m%n");
        logConfigurator.setLogCatPattern("%m%n");
        logConfigurator.setMaxFileSize(s_max_file_size);
        // With no backup index, log4j truncates the file once it passes the 2 MiB limit instead of
        // keeping rolled copies.
        logConfigurator.setMaxBackupSize(0);
        // Each event is flushed at once, so lines already logged stay in the file if the process
        // dies.
        logConfigurator.setImmediateFlush(true);
        logConfigurator.setUseLogCatAppender(true);
        logConfigurator.setUseFileAppender(true);
        logConfigurator.setResetConfiguration(true);
        logConfigurator.setInternalDebugging(false);
        logConfigurator.configure();
    }

    private static void WriteDeiviceInfo(Context context)
    {
        File log_file = new File(getLogPath());
        String sysInfo = GetDeviceInfo(context);
        RandomAccessFile rf;
        try {
            // "rw" mode starts at offset 0, which is fine because the file was just created empty.
            rf = new RandomAccessFile(log_file, "rw");
            try {
                // Uses the platform default charset.
                rf.write(sysInfo.getBytes());
            } finally {
                rf.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String GetDeviceInfo(Context context)
    {
        StringBuilder sysInfo = new StringBuilder();

        final PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup failed, the version and package lines are left out and the text
        // begins with the newline before MODEL.
        if( pi != null )
        {
            sysInfo.append("Version : " + pi.versionName);
            sysInfo.append("\nPackageName : " + pi.packageName);
        }
        sysInfo.append("\nMODEL : " + android.os.Build.MODEL) ;
        sysInfo.append("\nAndroidVersion : " + android.os.Build.VERSION.RELEASE);
        sysInfo.append("\nBOARD : " + android.os.Build.BOARD);
        sysInfo.append("\nBrand : " + android.os.Build.BRAND);

        sysInfo.append("\nDevice : " + android.os.Build.DEVICE);
        sysInfo.append("\nDisplay : " + android.os.Build.DISPLAY);
        sysInfo.append("\nFingerPrint : " + android.os.Build.FINGERPRINT);
        sysInfo.append("\nID : " + android.os.Build.ID);
        sysInfo.append("\nProduct : " + android.os.Build.PRODUCT);
        sysInfo.append("\nTags : " + android.os.Build.TAGS);
        // Build time as milliseconds since the epoch.
        sysInfo.append("\nTime : " + android.os.Build.TIME);
        sysInfo.append("\nType : " + android.os.Build.TYPE);
        sysInfo.append("\nUser : " + android.os.Build.USER);
        return sysInfo.toString();
    }
}
