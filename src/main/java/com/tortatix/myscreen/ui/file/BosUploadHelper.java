/*
 * Holds two public, mutable static credential strings and lazily creates one shared instance with
 * double-checked locking on the class object; the class has no other state or behavior.
 */
package com.tortatix.myscreen.ui.file;

@Deprecated
public class BosUploadHelper {
    public static String ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID";
    public static String SECRET_ACCESS_KEY = "YOUR_SECRET_ACCESS_KEY";

    private static BosUploadHelper INSTANCE;

    public static BosUploadHelper getInstance() {
        if (INSTANCE == null) {
            synchronized (BosUploadHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BosUploadHelper();
                }
            }
        }
        return INSTANCE;
    }
}
