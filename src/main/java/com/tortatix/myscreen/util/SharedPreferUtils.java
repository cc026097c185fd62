/*
 * Wraps one private SharedPreferences file for long values; getSp exposes the same file for
 * reading or writing other types.
 */
package com.tortatix.myscreen.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One preferences file: the app's default one, or the one named.
 */
public class SharedPreferUtils {
    private static final String DEFAULT_NAME = "myscreen";

    private final SharedPreferences sp;

    public SharedPreferUtils(Context context) {
        this(context, DEFAULT_NAME);
    }

    public SharedPreferUtils(Context context, String name) {
        sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public long getValue(String key, long defValue) {
        return sp.getLong(key, defValue);
    }

    public void setValue(String key, long value) {
        // commit writes before returning, so the value is stored once this returns; its success
        // result is dropped.
        sp.edit().putLong(key, value).commit();
    }

    public SharedPreferences getSp() {
        return sp;
    }
}
