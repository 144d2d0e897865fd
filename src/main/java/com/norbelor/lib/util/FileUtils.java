/*
 * Small file helpers: writing text to a file, taking a file's name, and copying one file over
 * another through IOUtils.
 */
package com.norbelor.lib.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Writes text into file as UTF-8, replacing what it held.
     */
    public static void stringToFile(File file, String text) throws IOException {
        // FileOutputStream truncates an existing file; a write failure propagates, while a close
        // failure is ignored.
        final OutputStream output = new FileOutputStream(file);
        try {
            output.write(text.getBytes("UTF-8"));
        } finally {
            IOUtils.closeQuietly(output);
        }
    }

    /**
     * The file's name without its folders.
     */
    public static String basename(File file) {
        // For a/b/c.txt this gives c.txt, with the extension kept.
        return file.getName();
    }

    /**
     * Copies source over destination. Failures are logged and give false.
     */
    public static boolean copyFile(File source, File destination) {
        InputStream input = null;
        try {
            input = new FileInputStream(source);
            // This call closes its own output; only the input is left to close here.
            IOUtils.copyInputStreamToFile(input, destination);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Could not copy " + source + " to " + destination, e);
            return false;
        } finally {
            IOUtils.closeQuietly(input);
        }
    }
}
