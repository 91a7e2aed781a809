/*
 * Packs the given files into one zip archive, streaming each one through a single shared buffer.
 * The archive is flat: an entry keeps only the file's name and none of its directories.
 * ZipOutputStream rejects a second entry with the same name with a ZipException, so two files with
 * the same name in different folders stop the call part way.
 */
package com.obtazo.airburn;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    /**
     * 64 * 1024 = 65536 bytes. The same size is used for the read buffer and for each
     * BufferedInputStream.
     */
    private static final int BUFF_SIZE = 64 * 1024;

    /**
     * Writes each file into zipFile as an entry named after the file. An existing zipFile is
     * overwritten.
     */
    public static void zipFiles(List<File> files, File zipFile) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            byte[] buffer = new byte[BUFF_SIZE];
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new BufferedInputStream(new FileInputStream(file), BUFF_SIZE);
                try {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    // Each input is closed even when a read or write throws. The outer finally
                    // then closes the archive, so a failure leaves a partly written zip file on
                    // disk.
                    in.close();
                }
                // Each entry must be closed before putNextEntry starts the next one.
                out.closeEntry();
            }
        } finally {
            out.close();
        }
    }
}
