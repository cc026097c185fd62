package com.tortatix.myscreen.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Reads decoded video frames back as bitmaps, for VideoExtractorUtil.
 */
public class ExtractMpegFramesTest {
    private static final long FRAME_TIMEOUT_MS = 2500;

    /**
     * The index of the first video track, or -1 when there is none.
     */
    public static int selectTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The surface a decoder renders into; each rendered picture is read back from it.
     */
    public static class CodecOutputSurface {
        private final int mWidth;
        private final int mHeight;
        private final ImageReader mReader;
        private Image mImage;
        private Bitmap mBitmap;

        public CodecOutputSurface(int width, int height) {
            mWidth = width;
            mHeight = height;
            mReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        }

        public Surface getSurface() {
            return mReader.getSurface();
        }

        /**
         * Waits until the decoder has rendered a new picture.
         */
        public void awaitNewImage() {
            long end = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            closeImage();
            while ((mImage = mReader.acquireLatestImage()) == null) {
                if (System.currentTimeMillis() > end) {
                    throw new RuntimeException("frame wait timed out");
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        /**
         * Copies the last picture into a bitmap: upright when invert is true, as the GL read-back
         * of the original gave it, else mirrored top to bottom.
         */
        public void drawImage(boolean invert) {
            Image.Plane plane = mImage.getPlanes()[0];
            int rowPixels = plane.getRowStride() / plane.getPixelStride();
            Bitmap frame = Bitmap.createBitmap(rowPixels, mHeight, Bitmap.Config.ARGB_8888);
            ByteBuffer pixels = plane.getBuffer();
            frame.copyPixelsFromBuffer(pixels);
            Matrix matrix = new Matrix();
            if (!invert) {
                matrix.setScale(1, -1);
            }
            mBitmap = Bitmap.createBitmap(frame, 0, 0, mWidth, mHeight, matrix, false);
        }

        public Bitmap getFrameBitmap() {
            return mBitmap;
        }

        public void release() {
            closeImage();
            mReader.close();
        }

        private void closeImage() {
            if (mImage != null) {
                mImage.close();
                mImage = null;
            }
        }
    }
}
