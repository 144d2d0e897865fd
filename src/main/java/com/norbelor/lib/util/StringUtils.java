/*
 * Wraps URL form encoding and integer parsing so callers need no checked exceptions.
 */
package com.norbelor.lib.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class StringUtils {

    /**
     * URL form encoding in UTF-8.
     */
    public static String encode(String text) {
        try {
            // "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * URL form decoding in UTF-8.
     */
    public static String decode(String text) {
        try {
            // Turns + into a space; a broken % escape throws IllegalArgumentException, which is
            // not caught.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Text that is not a whole number, or null, gives 0.
     */
    public static int parseInt(String text) {
        try {
            // " 42 " gives 42; "4.2", "3000000000" and null all give 0.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
