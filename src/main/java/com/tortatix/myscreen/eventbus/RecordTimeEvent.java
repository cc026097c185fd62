package com.tortatix.myscreen.eventbus;

/**
 * Posted by RecorderService each second with the elapsed time as mm:ss.
 */
public class RecordTimeEvent {
    public final String time;

    public RecordTimeEvent(String time) {
        this.time = time;
    }
}
