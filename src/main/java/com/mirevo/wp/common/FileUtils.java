/*
 * Reads whole files or streams into bytes or UTF-8 text and appends UTF-8 text to a file, closing
 * each stream even when a read or write fails.
 */
package com.mirevo.wp.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /** Folder of the daily error logs "yyyy-MM-dd-log.txt"; BWApplication sets it inside the app's files. */
    public static String ERROR_LOG_PATH = "";

    public static byte[] readBytes(File file) throws IOException {
        return readBytes(new FileInputStream(file));
    }

    /** The whole stream, which is closed after. */
    public static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads 8 KB at a time, so a 20 KB file takes three reads before the final -1.
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream; the > 0 test stops there.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The whole file as UTF-8 text. */
    public static String readFile(File file) throws IOException {
        return new String(readBytes(file), "UTF-8");
    }

    /** Adds text to the end of the file, making its folder if needed. */
    public static void appendFile(File file, String text) throws IOException {
        // getParentFile is used directly, so the file needs a parent path; if the folder cannot be
        // made, the FileOutputStream below throws.
        file.getParentFile().mkdirs();
        // true opens the file in append mode, so earlier log lines stay.
        OutputStream out = new FileOutputStream(file, true);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
