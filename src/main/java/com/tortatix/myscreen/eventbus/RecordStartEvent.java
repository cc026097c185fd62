package com.tortatix.myscreen.eventbus;

/**
 * Posted by RecorderService on its first tick after a recording starts.
 */
public class RecordStartEvent {
}
