/*
 * Stand-in for an ad SDK that no package registry serves: it keeps the calls the app makes and
 * shows no ads. With no config server, getConfig answers the caller's default.
 */
package com.baoshan.dabaitu;

import android.content.Context;

public class AppConnect {
    private static AppConnect instance;

    public static AppConnect getInstance(String appId, String channel, Context context) {
        return getInstance(context);
    }

    public static synchronized AppConnect getInstance(Context context) {
        if (instance == null) {
            instance = new AppConnect();
        }
        return instance;
    }

    public void initPopAd(Context context) {
    }

    public void showPopAd(Context context) {
    }

    public String getConfig(String key, String defaultValue) {
        return defaultValue;
    }

    public void close() {
    }
}
