/*
 * Routes the HUD between three floating windows (the dot, its sleep marker and the detail panel)
 * by telling RecorderWindowManager which window to create and which to remove. Each transition
 * creates the new window before it removes the old one. This order matters because the sleep and
 * detail windows take their position from the dot's current params. The instance methods share the
 * context captured by the first getInstance call. The static methods keep the recording start time
 * in a preferences file, and the timer text is derived from that stored time.
 */
package com.tortatix.myscreen.window;

import android.content.Context;
import android.util.Log;

import com.tortatix.myscreen.util.SharedPreferUtils;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class RecorderHudHelper {
	private static final String RECORD_FILENAME = "com.tortatix.myscreen.time";
	
	private static RecorderHudHelper mInstance = null;
	static SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");  
	/**
	 * Not synchronized; the context given on the first call is kept for every later call, and
	 * contexts passed afterwards are ignored.
	 */
	public static RecorderHudHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new RecorderHudHelper(context);
		}
		return mInstance;
	}
	private Context mContext;
	private RecorderHudHelper(Context context) {
		mContext = context;
	}
	
	public void show() {
		RecorderWindowManager.createRecorderHudWindow(mContext);
	}
	
	/**
	 * Only acts while the dot exists, because building the sleep window reads the dot's params.
	 */
	public void sleep() {
		if (RecorderWindowManager.getRecorderHudView() != null) {
			RecorderWindowManager.createRecorderHudSleepWindow(mContext);
			RecorderWindowManager.removeRecorderHudWindow(mContext);
		}
	}
	
	/**
	 * The dot is added again with the same static params object it had before, since
	 * RecorderWindowManager keeps that object across removals.
	 */
	public void unSleep() {
		RecorderWindowManager.createRecorderHudWindow(mContext);
		RecorderWindowManager.removeRecorderHudSleepWindow(mContext);
	}
	
	/**
	 * Each remove call does nothing when its window is absent, so this works from any combination
	 * of open windows.
	 */
	public void hidden() {
		RecorderWindowManager.removeRecorderDetailWindow(mContext);
		RecorderWindowManager.removeRecorderHudWindow(mContext);
		RecorderWindowManager.removeRecorderHudSleepWindow(mContext);
	}
	
	public void onHudClick() {
		RecorderWindowManager.createRecorderDetailWindow(mContext);
		RecorderWindowManager.removeRecorderHudWindow(mContext);
	}
	
	public void onHudDetailClick() {
		RecorderWindowManager.createRecorderHudWindow(mContext);
		RecorderWindowManager.removeRecorderDetailWindow(mContext);
	}
	
	/**
	 * Does nothing while the panel is closed; when the panel next opens, it takes its page from
	 * the stored start time.
	 */
	public void refreshTime(String time) {
		if (RecorderWindowManager.getRecorderHudDetailView() != null) {
			RecorderWindowManager.getRecorderHudDetailView().updateTime(time);
		}
	}
	
	public void stopTime() {
		if (RecorderWindowManager.getRecorderHudDetailView() != null) {
			RecorderWindowManager.getRecorderHudDetailView().stopTime();
		}
	}
	
	public boolean isHudShowing() {
		return RecorderWindowManager.isRecorderHudShowing();
	}
	
	public boolean isHudSleepShowing() {
		return RecorderWindowManager.isRecorderHudSleepShowing();
	}
	
	public boolean isHudDetailShowing() {
		return RecorderWindowManager.isRecorderDetailShowing();
	}
	
	
	public static long getRecordStartTime(Context context) {
		SharedPreferUtils sp = new SharedPreferUtils(context, RECORD_FILENAME);
		// 0 is the "not recording" value and is also the result when the key was never written.
		long time = sp.getValue("record_start_time", 0l);
		return time;
	}
	
	public static void logRecordStartTime(Context context) {
		Log.e("RecorderHud", "logRecordStartTime");
		SharedPreferUtils sp = new SharedPreferUtils(context, RECORD_FILENAME);
		// Wall-clock milliseconds; elapsed time is later computed against currentTimeMillis, so a
		// clock change during recording shifts the readout.
		sp.setValue("record_start_time", System.currentTimeMillis());
	}
	
	public static void removeRecordStartTime(Context context) {
		Log.e("RecorderHud", "removeRecordStartTime");
		SharedPreferUtils sp = new SharedPreferUtils(context, RECORD_FILENAME);
		// Writes 0 instead of deleting the key, matching the default that getRecordStartTime falls
		// back to.
		sp.setValue("record_start_time", 0l);
	}
	
	public static String getFormatRecordTime(Context context) {
		// Example: a start 65,000 ms ago gives "01:05"; minutes wrap each hour, so 3,725,000 ms
		// gives "02:05".
		long timer = System.currentTimeMillis() - getRecordStartTime(context);
		// UTC keeps the device's time-zone offset from being added to the elapsed milliseconds,
		// which are formatted as if they were an epoch time.
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(timer);
	}
	
}
