/*
 * Runs one screen recording on its own thread. run prepares an AVC encoder whose input surface
 * backs a virtual display of the projection, then drains encoded output into an MPEG-4 muxer until
 * the quit flag is set, and finally releases encoder, display, muxer and projection in that order.
 * quit may be called from any thread, including the main-thread projection callback, so the flag
 * is atomic. The muxer starts only once the encoder reports its output format, and samples seen
 * before that are dropped.
 */
package com.tortatix.myscreen.recorder;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records the projected screen into an MPEG-4 file: an AVC encoder reads a virtual display's
 * pictures from its input surface, and its output is written with MediaMuxer.
 */
public class ScreenRecorder extends Thread {
    private static final String TAG = "ScreenRecorder";
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 30;
    /**
     * Seconds between key frames.
     */
    private static final int I_FRAME_INTERVAL = 3;
    /**
     * Microseconds each output poll waits before the loop checks the quit flag again; 10000 is 10
     * ms, so quit is seen within about that plus one buffer's handling.
     */
    private static final int TIMEOUT_US = 10000;

    private final int mWidth;
    private final int mHeight;
    private final int mBitRate;
    private final int mDpi;
    private final String mDstPath;
    private final MediaProjection mMediaProjection;
    private final AtomicBoolean mQuit = new AtomicBoolean(false);
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    private MediaCodec mEncoder;
    private Surface mSurface;
    private MediaMuxer mMuxer;
    private VirtualDisplay mVirtualDisplay;
    private boolean mMuxerStarted = false;
    private int mVideoTrackIndex = -1;

    /**
     * width and height are the capture size in pixels, bitrate is in bits per second, dpi is the
     * virtual display's density.
     */
    public ScreenRecorder(int width, int height, int bitrate, int dpi, MediaProjection projection, String path) {
        super(TAG);
        mWidth = width;
        mHeight = height;
        mBitRate = bitrate;
        mDpi = dpi;
        mMediaProjection = projection;
        mDstPath = path;
    }

    /**
     * Ends the recording; the thread then releases everything it holds.
     */
    public final void quit() {
        mQuit.set(true);
    }

    @Override
    public void run() {
        try {
            prepareEncoder();
            mMuxer = new MediaMuxer(mDstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // With no projection nothing feeds the encoder, and the loop only idles until quit.
            if (mMediaProjection != null) {
                // the recording ends when the system stops the projection
                mMediaProjection.registerCallback(new MediaProjection.Callback() {
                    @Override
                    public void onStop() {
                        quit();
                    }
                }, new Handler(Looper.getMainLooper()));
                // The display renders straight into the encoder's input surface, so pictures reach
                // the codec without passing through this thread.
                mVirtualDisplay = mMediaProjection.createVirtualDisplay(TAG + "-display", mWidth, mHeight, mDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mSurface, null, null);
            }
            recordVirtualDisplay();
        } catch (IOException e) {
            Log.e(TAG, "recording failed", e);
        } finally {
            release();
        }
    }

    private void prepareEncoder() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mSurface = mEncoder.createInputSurface();
        mEncoder.start();
    }

    private void recordVirtualDisplay() {
        while (!mQuit.get()) {
            // Any other negative index, such as a timeout, just loops back to the flag check.
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // the track is added once the encoder tells its real format
                mVideoTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
                // The muxer must be started before writeSampleData; mMuxerStarted tells both the
                // writer and release that it was.
                mMuxer.start();
                mMuxerStarted = true;
            } else if (index >= 0) {
                encodeToVideoTrack(index);
                // Each buffer goes back to the codec after use; otherwise the encoder runs out of
                // output buffers.
                mEncoder.releaseOutputBuffer(index, false);
            }
        }
    }

    private void encodeToVideoTrack(int index) {
        ByteBuffer encodedData = mEncoder.getOutputBuffer(index);
        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // the codec config travels in the track format, not as a sample
            mBufferInfo.size = 0;
        }
        // Empty buffers and any arriving before the muxer started are skipped; offset and size
        // bound the slice that is written.
        if (mBufferInfo.size != 0 && mMuxerStarted && encodedData != null) {
            encodedData.position(mBufferInfo.offset);
            encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
            mMuxer.writeSampleData(mVideoTrackIndex, encodedData, mBufferInfo);
        }
    }

    /**
     * Each piece is null-checked because run can fail part way, for instance when the muxer cannot
     * be made after the encoder started. An unstarted muxer is only released, as stopping it
     * throws.
     */
    private void release() {
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
        }
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
        }
        if (mMuxer != null) {
            if (mMuxerStarted) {
                mMuxer.stop();
            }
            mMuxer.release();
        }
        if (mMediaProjection != null) {
            // Stopping the projection also fires the registered onStop, which just sets the quit
            // flag again.
            mMediaProjection.stop();
        }
    }
}
