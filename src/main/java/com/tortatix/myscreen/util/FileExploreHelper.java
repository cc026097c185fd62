package com.tortatix.myscreen.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileExploreHelper {
    /**
     * The extensions listed; a png shows as a picture.
     */
    public static final String[] VALID_TYPES = {"mp4", "png"};

    /**
     * The folder's sub-folders and its files of a valid type, newest first, or null when the path
     * is no readable folder.
     */
    public static ArrayList<FileInfo> getFiles(String path) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return null;
        }
        ArrayList<FileInfo> result = new ArrayList<FileInfo>();
        for (File file : files) {
            if (file.isDirectory() || FileUtil.isType(file, VALID_TYPES)) {
                result.add(new FileInfo(file));
            }
        }
        Collections.sort(result, new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo a, FileInfo b) {
                return Long.compare(b.date, a.date);
            }
        });
        return result;
    }
}
