/*
 * Hashes a string's UTF-8 bytes or a file's contents with MessageDigest, and toHex turns the
 * 16-byte digest into text.
 */
package com.norbelor.lib.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex digits.
 */
public class MD5Utils {

    public static String digest(String text) {
        try {
            return toHex(newDigest().digest(text.getBytes("UTF-8")));
        } catch (IOException e) {
            // UTF-8 is always supported, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null when the file can't be read.
     */
    public static String digest(File file) {
        InputStream input = null;
        try {
            // A missing or unreadable file throws here and gives null.
            input = new FileInputStream(file);
            final MessageDigest md = newDigest();
            final byte[] buffer = new byte[8192];
            int n;
            // Reads in 8192-byte chunks, so a large file is never held in memory whole.
            while ((n = input.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
            return toHex(md.digest());
        } catch (IOException e) {
            return null;
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    public static String hashData(String data) {
        return digest(data);
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The & 0xf masks sign extension: for the byte 0xAB, which is -85, b >> 4 is -6,
            // masked to 10 and written a, and the low nibble gives b.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
