/*
 * Small replacement for a logging helper of a library that no package registry serves.
 */
package com.androidplus.util;

import android.util.Log;

public class LogUtils {

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
