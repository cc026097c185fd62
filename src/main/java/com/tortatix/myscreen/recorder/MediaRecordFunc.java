package com.tortatix.myscreen.recorder;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

/**
 * Records the microphone into an AMR-WB file, one recording at a time.
 */
public class MediaRecordFunc {
    private static final String TAG = "MediaRecordFunc";

    public static final int SUCCESS = 1000;
    public static final int E_RECORDING = 1001;
    public static final int E_RECORDER = 1002;

    private static MediaRecordFunc mInstance;

    private MediaRecorder mMediaRecorder;

    public static synchronized MediaRecordFunc getInstance() {
        if (mInstance == null) {
            mInstance = new MediaRecordFunc();
        }
        return mInstance;
    }

    /**
     * Answers SUCCESS, E_RECORDING when a recording is already running, or E_RECORDER when
     * MediaRecorder refused to start.
     */
    public int startRecordAndFile(String path) {
        if (mMediaRecorder != null) {
            return E_RECORDING;
        }
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "start failed", e);
            recorder.release();
            return E_RECORDER;
        }
        mMediaRecorder = recorder;
        return SUCCESS;
    }

    public void stopRecordAndFile() {
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                // stop() fails when nothing was captured yet; the recorder is released all the same
                Log.e(TAG, "stop failed", e);
            }
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }
}
