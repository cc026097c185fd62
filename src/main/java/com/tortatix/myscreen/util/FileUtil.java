package com.tortatix.myscreen.util;

import android.os.Environment;

import java.io.File;

public class FileUtil {
    private static final String FOLDER = "MyScreen";

    /**
     * The recordings folder on the external storage, made when missing. It has no trailing slash.
     */
    public static String getFilePath() {
        File dir = new File(Environment.getExternalStorageDirectory(), FOLDER);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child.getAbsolutePath());
            }
        }
        return file.delete();
    }

    /**
     * The name without its extension: "clip.mp4" gives "clip".
     */
    public static String getFileName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The lower-case extension, "" when there is none.
     */
    static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1).toLowerCase() : "";
    }

    /**
     * How many files right in the folder have one of the extensions.
     */
    public static int calcFileContent(File folder, String[] types) {
        int count = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && isType(file, types)) {
                    count++;
                }
            }
        }
        return count;
    }

    static boolean isType(File file, String[] types) {
        String extension = getExtension(file);
        for (String type : types) {
            if (type.equals(extension)) {
                return true;
            }
        }
        return false;
    }
}
