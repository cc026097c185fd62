package com.tortatix.myscreen.eventbus;

/**
 * Posted by RecorderService when a recording ends.
 */
public class RecordStopEvent {
}
