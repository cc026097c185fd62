package com.tortatix.myscreen.util;

import java.io.File;

/**
 * One listed entry of the recordings folder.
 */
public class FileInfo {
    public String path;
    /**
     * Last-modified time in epoch milliseconds.
     */
    public long date;
    private String name;
    private final boolean directory;
    private final String type;
    private int fileCount = -1;

    public FileInfo(File file) {
        path = file.getAbsolutePath();
        date = file.lastModified();
        directory = file.isDirectory();
        name = directory ? file.getName() : FileUtil.getFileName(file);
        type = directory ? "" : FileUtil.getExtension(file);
    }

    /**
     * The name without its extension.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isDirectory() {
        return directory;
    }

    /**
     * The lower-case extension; "" for a folder.
     */
    public String getType() {
        return type;
    }

    /**
     * -1 until the folder's files are counted.
     */
    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }
}
