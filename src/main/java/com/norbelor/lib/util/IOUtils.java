/*
 * Stream helpers built on copy, a buffered loop that moves bytes from an input to an output.
 * toString and copyInputStreamToFile reuse it with a memory buffer or a file as the output.
 */
package com.norbelor.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

    /**
     * Closes cursors, streams, readers and writers alike; null and close failures are ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (null == closeable) {
            return;
        }
        try {
            // Catching Throwable also swallows runtime exceptions thrown by close.
            closeable.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Copies everything left in input to output; neither is closed. Returns the bytes copied.
     */
    public static long copy(InputStream input, OutputStream output) throws IOException {
        final byte[] buffer = new byte[8192];
        // A long, so copies beyond 2 GB are counted correctly.
        long count = 0;
        int n;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Reads the rest of input as UTF-8 text.
     */
    public static String toString(InputStream input) throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        // Byte sequences that are not valid UTF-8 are replaced rather than failing.
        return output.toString("UTF-8");
    }

    /**
     * Writes the rest of input into file. The input stays open, so a ZipInputStream can go on
     * to its next entry.
     */
    public static void copyInputStreamToFile(InputStream input, File file) throws IOException {
        // An existing file is truncated; only the output is closed, and a failure to close it is
        // ignored.
        final OutputStream output = new FileOutputStream(file);
        try {
            copy(input, output);
        } finally {
            closeQuietly(output);
        }
    }
}
