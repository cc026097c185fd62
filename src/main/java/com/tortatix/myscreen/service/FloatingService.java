/*
 * Keeps the floating window up while its setting is on: each start request stops the service when
 * the setting is off, or shows the window unless one of its three forms is already up. While alive
 * it listens on the event bus and relays time ticks and the stop signal to the window on the main
 * thread.
 */
package com.tortatix.myscreen.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tortatix.myscreen.eventbus.RecordStopEvent;
import com.tortatix.myscreen.eventbus.RecordTimeEvent;
import com.tortatix.myscreen.storage.SharedPreferencesUtil;
import com.tortatix.myscreen.window.RecorderHudHelper;

import de.greenrobot.event.EventBus;

/**
 * Shows the floating window while its setting is on, and passes the recording time to it.
 */
public class FloatingService extends Service {
    private RecorderHudHelper mHudHelper;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHudHelper = RecorderHudHelper.getInstance(getApplicationContext());
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!SharedPreferencesUtil.getInstance(this).IsWindowOpen()) {
            stopSelf();
        } else if (!mHudHelper.isHudShowing() && !mHudHelper.isHudSleepShowing() && !mHudHelper.isHudDetailShowing()) {
            mHudHelper.show();
        }
        // Sticky, so the system recreates the service after killing it, passing a null intent,
        // which this method never reads.
        return START_STICKY;
    }

    public void onEventMainThread(RecordTimeEvent event) {
        mHudHelper.refreshTime(event.time);
    }

    public void onEventMainThread(RecordStopEvent event) {
        mHudHelper.stopTime();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHudHelper.hidden();
        EventBus.getDefault().unregister(this);
    }
}
