/*
 * Maps a bitrate in bits per second to its short label; only five exact values get their own.
 */
package com.tortatix.myscreen.common;

/**
 * The labels of BitrateActivity's rows; 2000000 is its auto row.
 */
public class BitrateUtil {

    public static String getBitrate(int bitrate) {
        switch (bitrate) {
            case 500000:
                return "500K";
            case 800000:
                return "800K";
            case 1000000:
                return "1M";
            case 3000000:
                return "3M";
            case 5000000:
                return "5M";
            // Any value not listed, 2000000 and 0 among them, gets this fallback label.
            default:
                return "自动";
        }
    }
}
