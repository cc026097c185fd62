package com.tortatix.myscreen.eventbus;

import java.io.Serializable;

/**
 * What StartRecordActivity hands RecorderService for one recording.
 */
public class RecorderMessage implements Serializable {
    /**
     * The file name without folder or extension.
     */
    public String filename;
    public int screenWidth;
    public int screenHeight;
    /**
     * Bits per second.
     */
    public int bitrate;
    /**
     * Whether the microphone is recorded too.
     */
    public boolean macState;
}
