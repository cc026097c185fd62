/*
 * Small replacement for a string helper of a library that no package registry serves.
 */
package com.androidplus.util;

public class StringUtil {

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
