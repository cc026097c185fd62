/*
 * Declares four no-argument callbacks with no return values, paired as startTime/stopTime and
 * register/unregister.
 */
package com.tortatix.myscreen.ui.record;

public interface RecordStatusListener {
	public void startTime();
	public void stopTime();
	public void register();
	public void unregister();
}
