/*
 * Static helpers for a file-sending app. Share intents become lists of Uris, which uriToPath turns
 * into file paths. Path lists are written to app-private files one per line and read back,
 * filtered. TrafficStats is sampled into a transmit rate kept in static fields shared by every
 * caller. Two boolean flags live in one preferences file. Display strings have placeholder tokens
 * replaced before String.format uses them.
 */
package com.obtazo.airburn;

import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class Util {
	public static final int cd_size = 701;
	public static final int dvd_size = 4380;
	public static final int dvddl_size = 7920;
	public static final int bd_size = 23098;
	public static final int bddl_size = 46196;
	/**
	 * When true, load keeps repeated lines; when false, a path already read is skipped. This one
	 * static flag applies to every load call.
	 */
	public static boolean isCanAddDup;
    private static final String PREF_KEY = "PREF_KEY";
	private static final String IS_FIRST_LAUNCH = "IS_FIRST_LAUNCH";
	private static final String IS_AGREE = "IS_AGREE";

	public static String removePlaceHolder(String s){
		return s.replace("[NERO_BURNING_ROM]", "Nero Burning Rom").replace("[NERO_AIRBURN]", "Nero Airburn");
	}
	/**
	 * The first two tokens become positional specifiers, an int and a one-decimal float, so the
	 * result fits getFullometerString; the size tokens become fixed capacity labels.
	 */
	public static String replaceFormatString(String s){
		return s
				.replace("[FIRST_FORMAT]", "%1$d").replace("[SECOND_FORMAT]","%2$.1f")
				.replace("[CD_SIZE]", "(CD 701MB)").replace("[DVD_SIZE]", "(DVD 4.7GB)").replace("[DVDDL_SIZE]", "(DVD DL 8.5GB)")
				.replace("[BD_SIZE]", "(BD-R 25GB)").replace("[BDDL_SIZE]", "(BD-R DL 50GB)");
		
	}
	/**
	 * When mbSize reaches 1024 the value is divided by 1024 and the first "MB " (with its trailing
	 * space) in the pattern becomes "GB ". For example, 2048.0 is printed as 2.0 GB. Below 1024
	 * the pattern is used unchanged.
	 */
	public static String getFullometerString(String s,int fileCount, double mbSize){
		// Formatted once for every size; from 1024 up this result is discarded and formatted
		// again. String.replace swaps every "MB " occurrence, not only the first, and a pattern
		// without that exact text keeps its unit while the number is still divided.
		String result = String.format(s, fileCount,mbSize);
		if(mbSize>=1024)
			result = String.format(s.replace("MB ", "GB "), fileCount,mbSize/1024);
		return result;
	}
	/**
	 * Starts at 0, so the first getNextId call returns 0; getAndAdd keeps ids unique across
	 * threads until the int wraps to negative.
	 */
	private static AtomicInteger mCurId = new AtomicInteger();
	public static int getNextId() {
	    return mCurId.getAndAdd(1);
	}
	/**
	 * Threads are named "AsyncTask #1", "#2" and so on, counted by this one factory across every
	 * pool that uses it.
	 */
	public static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };
    /**
     * At most two tasks run at once; further tasks wait in the pool's unbounded queue.
     */
    public static final Executor DUAL_THREAD_EXECUTOR = Executors
            .newFixedThreadPool(2, sThreadFactory);
	public static List<Uri> computeInputIntent(Intent intent){
    	String action = intent.getAction();
    	if (action.equals(Intent.ACTION_SEND)) {
			Object selectedContent = intent.getExtras().get(
					Intent.EXTRA_STREAM);
			if (selectedContent != null&&(selectedContent.toString().startsWith("file://")||selectedContent.toString().startsWith("content:"))) {
				List<Uri> fileList = new ArrayList<Uri>();
                // The extra is read again and parsed from its string form, so even a Uri extra is
                // rebuilt from text.
                fileList.add(Uri.parse(intent.getExtras().get(
						Intent.EXTRA_STREAM).toString()));
				return fileList;
			} 
	    	}
    	else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
			// Clip data takes priority over the stream list when both are present; each clip item
			// contributes its Uri, which is null for items that hold no Uri.
			if (intent.getClipData() != null) {
				final ClipData clip = intent
						.getClipData();
				return urisFromClipdata(clip);
			} 
			if (intent.getStringArrayListExtra(
					Intent.EXTRA_STREAM) != null) {
				List<Uri> fileList = new ArrayList<Uri>();
				for(Object filePath:intent.getStringArrayListExtra(Intent.EXTRA_STREAM))
					fileList.add(Uri.parse(filePath.toString()));
				return fileList;
			}
		}
    	return null;
    }
	private static List<Uri> urisFromClipdata(final ClipData clip) {
		List<Uri> newUris = new ArrayList<Uri>();
		for (int i = 0; i < clip.getItemCount(); i++)
			newUris.add(clip.getItemAt(i).getUri());
		return newUris;
	}
    public static   String uriToPath(Context context, Uri uri) {  
        String fileString = Uri.decode(uri.toString());  
        String path = null;  
        try {
			if (fileString.startsWith("content://")) {
				// content URIs
				Cursor cursor = context.getContentResolver().query(uri,
						new String[] { MediaStore.Files.FileColumns.DATA },
						null, null, null);
				// Throws when the provider has no such column; the empty catch then leaves path
				// null and the fallback below decides.
				int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
				cursor.moveToFirst();
				path = cursor.getString(columnIndex);
				cursor.close();
			} else if (fileString.startsWith("file://")) {
				// file URIs
				path = fileString.substring(7);
			}
        }catch(Exception e){}
        // With no resolved path, the Uri's own path part is used only if a file exists there,
        // otherwise null is returned. A resolved path is kept even when no file exists, and is
        // made absolute when one does.
        if(path==null){
			File f = new File(uri.getPath());
			if(f.exists())
				path = f.getAbsolutePath();
        }else{
        	File target = new File(path);
        	if(target.exists())
        		path = target.getAbsolutePath();
        }
        return path;  
    }  

    /**
     * Looks up the media row whose DATA equals path exactly and builds its Uri from the row id; if
     * none matches, a new row for that path is inserted and the Uri from insert is returned.
     */
    public static Uri getImageUri(Context context, String path) {  
        Cursor cursor = context.getContentResolver().query(  
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,   
                new String[] { MediaStore.Images.Media._ID },  
                MediaStore.Images.Media.DATA + "=? ",   
                new String[] { path }, null);  

        if (cursor != null && cursor.moveToFirst()) {  
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));  
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);  
        } else {  
            if (cursor != null) cursor.close();
            ContentValues values = new ContentValues();  
            values.put(MediaStore.Images.Media.DATA, path);  
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);  
        }  
    }
    
    /**
     * Any status not listed below gives null.
     */
    public static String getStatusString(Context context, int status){
		String statusString = null;
		switch (status) {
		case Connection.STATUS_DISCOVERING:
			statusString = context.getResources().getString(R.string.status_discovering);
			break;
		case Connection.STATUS_DISCOVERED:
			statusString = context.getResources().getString(R.string.status_discovered);
			break;
		case Connection.STATUS_CONNECTING:
			statusString = context.getResources().getString(R.string.status_connecting);
			break;
		case Connection.STATUS_CONNECTED:
			statusString = context.getResources().getString(R.string.status_connected);
			break;
		case Connection.STATUS_TRANSFERING:
			statusString = context.getResources().getString(R.string.status_transferring);
			break;
		case Connection.STATUS_TRANSFERED:
			statusString = context.getResources().getString(R.string.status_transferred);
			break;
		case Connection.STATUS_BURNING:
			statusString = context.getResources().getString(R.string.status_burning);
			break;
		case Connection.STATUS_BURNED:
			statusString = context.getResources().getString(R.string.status_burned);
			break;
		}
		return statusString;
	}
    /**
     * Adding 0.5 before the int cast rounds to nearest for non-negative input: 11 dp at density
     * 1.5 is 16.5, plus 0.5, cast to 17.
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    
    /**
     * Same rounding in reverse: 17 px at density 1.5 is 11.33, plus 0.5, cast to 11.
     */
    public static int px2dp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int)(pxValue/scale + 0.5f);
    }

	/**
	 * Replaces the whole file with one entry per line. Failures are printed and swallowed, so the
	 * caller cannot tell whether the write happened.
	 */
	public static void save(Context context, String fileName,ArrayList<String> list) {
		try (FileOutputStream stream = context.openFileOutput(fileName,
					Context.MODE_PRIVATE)) {

			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(stream));
			for (String filepath : list) {
				writer.write(filepath);
				writer.newLine();
			}
			writer.flush();
			stream.flush();
			writer.close();
			stream.close();
		} catch (Exception E) {
			E.printStackTrace();
		}
	}

	/**
	 * A line is kept only if it is non-empty and names a file that still exists; with isCanAddDup
	 * false a repeat is dropped, so a, b, a gives a, b. A missing file or read error returns
	 * whatever was collected so far, possibly an empty list.
	 */
	public static ArrayList<String> load(Context context, String fileName) {
		ArrayList<String> newfile = new ArrayList<String>();
		try {
			FileInputStream stream = context.openFileInput(fileName);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					stream));

			String current = reader.readLine();
			while (current != null) {
				File f = new File(current);
				if(!current.isEmpty()&&f.exists()&&(isCanAddDup ||!newfile.contains(current))){
					newfile.add(current);
				}
				current = reader.readLine();
			}
			reader.close();
			stream.close();
		} catch (Exception E) {
			E.printStackTrace();
		}
		return newfile;
	}
    /**
     * Shared sampling state: time and total sent bytes at the last sample, and the last computed
     * rate. Both start at zero, so the first call measures from time zero, returns a rate near
     * zero and primes the fields.
     */
    private static long m_lSysNetworkSpeedLastTs = 0;
    private static long m_lSystNetworkLastBytes = 0;
    private static float m_fSysNetowrkLastSpeed = 0f;
	/**
	 * Only the cached rate is cleared; the last timestamp and byte count stay, so the next sample
	 * still spans from the previous one.
	 */
	public static void resetSysNetworkTransferSpeed(){
		m_fSysNetowrkLastSpeed = 0;
	}
	/**
	 * @return System network transmit speed in bytes per millisecond (about KB/S)
	 */
	public static float getSysNetworkTransferSpeed() {
		long now = System.currentTimeMillis();

		long net;//nbBytes
		net = TrafficStats.getTotalTxBytes(); //includes wifi and mobile
		long lSysNetworkIntervalBytes = net - m_lSystNetworkLastBytes;
		// A call less than a second after the last sample returns the cached rate and updates
		// nothing, so the window stretches until it reaches a second. Example: 500000 bytes over
		// 2000 ms gives 250.0 bytes per millisecond.
		long lSysNetworkIntervalTimeMs = now - m_lSysNetworkSpeedLastTs;

		// measure re-sampling period is 1 second
		if( lSysNetworkIntervalTimeMs < 1000 )
			return m_fSysNetowrkLastSpeed;
		if( lSysNetworkIntervalTimeMs > 0 ){
			//speed in kbyte/s
			m_fSysNetowrkLastSpeed = lSysNetworkIntervalBytes * 1.f/(lSysNetworkIntervalTimeMs );
		}
		m_lSysNetworkSpeedLastTs = now;
		m_lSystNetworkLastBytes = net;

		return m_fSysNetowrkLastSpeed;
	}
	/**
	 * Reports whether either network type is available, not whether it is connected.
	 */
	public static boolean checkNetworkConnection(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = null, mMoblie = null;
		mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		mMoblie = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// devices without a radio of a given type report no info for it
		if ((mWifi != null && mWifi.isAvailable())||(mMoblie != null && mMoblie.isAvailable()))
			return true;
		return false;

	}

	/**
	 * Reads true until setFirstLaunch stores false; commit writes that synchronously.
	 */
	public static boolean isFirstLaunch(Context context){
		SharedPreferences oPreference = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		return oPreference.getBoolean(IS_FIRST_LAUNCH, true);
	}
	public static void setFirstLaunch(Context context){
	    SharedPreferences oPreference = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = oPreference.edit();
        edit.putBoolean(IS_FIRST_LAUNCH, false);
        edit.commit();
	}
	/**
	 * Reads false until setAgree stores true; nothing here clears either flag.
	 */
	public static boolean isAgree(Context context){
		SharedPreferences oPreference = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		return oPreference.getBoolean(IS_AGREE, false);
	}
	public static void setAgree(Context context){
	    SharedPreferences oPreference = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
	    SharedPreferences.Editor edit = oPreference.edit();
	    edit.putBoolean(IS_AGREE, true);
	    edit.commit();
	}
}
