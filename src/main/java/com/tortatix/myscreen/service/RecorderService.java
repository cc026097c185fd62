/*
 * Runs one screen recording as a started foreground service, driven by intents whose action is
 * "startRecord" or "stopRecord". On start it builds a ScreenRecorder from the MediaProjection
 * grant and a RecorderMessage in the same intent, and may also record microphone audio through
 * MediaRecordFunc. It then starts a once-per-second Handler loop that refreshes the notification
 * and posts EventBus time events. A "stopRecord" intent calls stopSelf, and onDestroy then runs
 * stopRecord to tear everything down. When audio was recorded, a delayed MediaMuxerTask merges the
 * .amr file into the .mp4 and deletes both sources.
 */
package com.tortatix.myscreen.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.androidplus.ui.ToastManager;
import com.androidplus.util.LogUtils;
import com.tortatix.myscreen.R;
import com.tortatix.myscreen.eventbus.RecordStartEvent;
import com.tortatix.myscreen.eventbus.RecordStopEvent;
import com.tortatix.myscreen.eventbus.RecordTimeEvent;
import com.tortatix.myscreen.eventbus.RecorderMessage;
import com.tortatix.myscreen.recorder.MediaRecordFunc;
import com.tortatix.myscreen.recorder.ScreenRecorder;
import com.tortatix.myscreen.ui.edit.VideoEditor;
import com.tortatix.myscreen.ui.file.FileExploreActivity;
import com.tortatix.myscreen.util.FileUtil;
import com.tortatix.myscreen.window.RecorderHudHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

public class RecorderService extends Service {
    private static final String TAG = "RecorderService";
    /**
     * Shared by the ongoing foreground notification and every per-second update, so each update
     * replaces it; the finished notification uses id 1 instead, so stopForeground(true) does not
     * remove it.
     */
    private static final int NOTIFICATION_ID = 234;
    private ScreenRecorder mRecorder;
    private MediaProjectionManager mMediaProjectionManager;
    private MediaRecordFunc mediaRecordFunc;
    private RecorderMessage recorderMessage;
    /**
     * Set in startRecord and read later by MediaMuxerTask on a worker thread, after the recorders
     * have been stopped.
     */
    private String videoPath;
    private String audioPath;
    /**
     * Copied from the RecorderMessage; it decides both whether audio is recorded and whether
     * stopRecord schedules the merge.
     */
    private boolean macState;

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is controlled only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        LogUtils.e(TAG, "RecorderService onCreate");
        mMediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.e(TAG, "RecorderService onStartCommand");
        // A START_STICKY restart delivers a null intent, which is ignored here, so a restarted
        // service does not record.
        if (intent != null) {
            if (intent.getAction().equals("startRecord")) {
                startRecord(intent);
                // Message 0 is sent only here; it posts the start event once and then hands over
                // to the repeating message 1.
                mHandler.sendEmptyMessage(0);
                startForeground(NOTIFICATION_ID, getStartNotification());
            } else if (intent.getAction().equals("stopRecord")) {
                // Teardown does not happen here: stopSelf leads to onDestroy, which calls
                // stopRecord.
                stopSelf();
            }
        }
        return START_STICKY;
    }

    private void startRecord(Intent data) {
        // The start intent doubles as the consent result data, so the caller must forward the
        // projection grant extras in it next to "recorderMessage".
        MediaProjection mediaProjection = mMediaProjectionManager.getMediaProjection(Activity.RESULT_OK, data);

        recorderMessage = (RecorderMessage) data.getSerializableExtra("recorderMessage");
        if (recorderMessage == null) {
            Log.e(TAG, "recorderMessage is null");
            return;
        } else {
            // For a filename "rec1" this gives <FileUtil.getFilePath()>/rec1.mp4, and the audio
            // below goes to the matching rec1.amr in the same folder.
            videoPath = FileUtil.getFilePath() + "/" + recorderMessage.filename + ".mp4";
            File file = new File(videoPath);
            mRecorder = new ScreenRecorder(recorderMessage.screenWidth, recorderMessage.screenHeight, recorderMessage.bitrate, 1, mediaProjection, file.getAbsolutePath());
            mRecorder.start();
            macState = recorderMessage.macState;
            if (macState) {
                audioPath = FileUtil.getFilePath() + "/" + recorderMessage.filename + ".amr";
                mediaRecordFunc = MediaRecordFunc.getInstance();
                int code = mediaRecordFunc.startRecordAndFile(audioPath);
                Log.e(TAG, "start record audio code=" + code);
            }
            // Stores the start time that the Handler later reads through getFormatRecordTime to
            // show elapsed time.
            RecorderHudHelper.logRecordStartTime(RecorderService.this);
        }
    }

    private void stopRecord() {
        Log.e("recdebug", "enter stopRecord!");
        if (mediaRecordFunc != null) {
            Log.e("recdebug", "enter stopRecordAndFile!");
            mediaRecordFunc.stopRecordAndFile();
        }
        RecorderHudHelper.removeRecordStartTime(RecorderService.this);
        EventBus.getDefault().post(new RecordStopEvent());
        // Only a service that actually started a video recorder shows the finished notification
        // and the toast.
        if (mRecorder != null) {
            showStopNotification();
            ToastManager.getInstance(RecorderService.this).makeToast("录制结束",false);
        }
        if (mRecorder != null) {
            mRecorder.quit();
            // Clearing the field makes a second stopRecord call skip the notification, the toast
            // and quit.
            mRecorder = null;
        }
        if(macState) {
            Log.e(TAG, "start muxer audio！！！！！！！");
            // Give the recorders time to finish writing before muxing audio into the video
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // AsyncTask moves the merge off the main thread, where this Runnable runs.
                    new MediaMuxerTask().execute();
                }
            }, 1000);
        }
        stopForeground(true);
        // Stops the per-second loop; without this, message 1 keeps rescheduling itself.
        mHandler.removeMessages(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopRecord runs on every service destruction, so stopping via stopService has the same
        // effect as the "stopRecord" action.
        stopRecord();
    }

    private Notification getStartNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("小鹿录屏")
                .setContentText("00:00 点击停止录制")
                .setWhen(System.currentTimeMillis());
        Intent startIntent = new Intent(getApplicationContext(), RecorderService.class);
        startIntent.setAction("stopRecord");
        // Tapping the notification sends "stopRecord" back to this service; request code 0 and
        // flags 0 match updateNotification, so both describe the same PendingIntent.
        PendingIntent contentIntent = PendingIntent.getService(this, 0, startIntent, 0);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        return notification;
    }

    private void showStopNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("小鹿录屏")
                .setContentText("录制完成，点击分享")
                .setWhen(System.currentTimeMillis());
        Intent startIntent = new Intent(getApplicationContext(), FileExploreActivity.class);
        // Tapping opens the file list, and setAutoCancel below dismisses the notification on that
        // tap.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, startIntent, 0);
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(1, builder.build());
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the service. Message 0 starts the loop and message 1 repeats it, each rescheduling message 1
     * one second later.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                String time = RecorderHudHelper.getFormatRecordTime(RecorderService.this);
                StringBuilder sb = new StringBuilder(time);
                sb.append(" ").append("点击停止录制");
                updateNotification(sb.toString());
                // Listeners receive the start event once, before the first time event.
                EventBus.getDefault().post(new RecordStartEvent());
                EventBus.getDefault().post(new RecordTimeEvent(time));
                sendEmptyMessageDelayed(1, 1000);
            } else if (msg.what == 1) {
                String time = RecorderHudHelper.getFormatRecordTime(RecorderService.this);
                StringBuilder sb = new StringBuilder(time);
                sb.append(" ").append("点击停止录制");
                updateNotification(sb.toString());
                EventBus.getDefault().post(new RecordTimeEvent(time));
                sendEmptyMessageDelayed(1, 1000);
            }
        }
    };

    private void updateNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("小鹿录屏")
                .setContentText(text)
                .setWhen(System.currentTimeMillis());
        Intent startIntent = new Intent(getApplicationContext(), RecorderService.class);
        startIntent.setAction("stopRecord");
        PendingIntent contentIntent = PendingIntent.getService(this, 0, startIntent, 0);
        builder.setContentIntent(contentIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing NOTIFICATION_ID replaces the foreground notification text in place rather than
        // stacking new notifications.
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Merges the recorded audio into the recorded video off the main thread, using the paths in
     * the enclosing service's fields.
     */
    private class MediaMuxerTask extends AsyncTask<Integer, Integer, Boolean> {

        public MediaMuxerTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            String mVideoPath = videoPath;
            String mAudioPath = audioPath;
            Log.e(TAG, "audioPath=" + audioPath);
            Log.e(TAG, "videoPath=" + videoPath);
            Log.e(TAG, "audioPath=" + FileUtil.isFileExist(mAudioPath));
            Log.e(TAG, "videoPath=" + FileUtil.isFileExist(mVideoPath));
            // If either file is missing nothing is merged and both remain as they are.
            if (FileUtil.isFileExist(mAudioPath) && FileUtil.isFileExist(mVideoPath)) {
                // The output gets a fresh timestamped name, so it never overwrites the source .mp4
                // it reads from.
                File file = new File(FileUtil.getFilePath() + "/MyRecord" + System.currentTimeMillis() + ".mp4");
                try {
                    Log.e(TAG, "muxer file=" + file.getAbsolutePath());
                    VideoEditor.addVoice(mVideoPath, mAudioPath, file.getAbsolutePath());
                    // Sources are deleted only after addVoice returns normally; an IOException
                    // skips both deletes and keeps the separate files.
                    FileUtil.deleteFile(mVideoPath);
                    FileUtil.deleteFile(mAudioPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "ERROR MUXER");
                }
            }
            // The result is true even when no merge happened, and onPostExecute does nothing with
            // it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

}
