/*
 * Plain holder for one compressed video sample: byte count, presentation time in microseconds,
 * sample flags, plus optional sample bytes and a thumbnail. The extractor utility reads size,
 * presentationTimeUs and buffer, while the activity reads presentationTimeUs to choose which
 * thumbnail to decode.
 */
package com.tortatix.myscreen.ui.edit;

import android.graphics.Bitmap;
import android.media.MediaCodec;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class VideoInfo implements Serializable {
    public int offset;
    public int size;
    public long presentationTimeUs;
    public int flags;
    public MediaCodec.CryptoInfo info;
    public ByteBuffer buffer;
    public Bitmap thumb;


    public void set(int offset, int size, long presentationTimeUs, int flags, Bitmap thumb) {
        this.offset = offset;
        this.size = size;
        this.presentationTimeUs = presentationTimeUs;
        this.flags = flags;
        this.thumb = thumb;
    }

    public void set(int trackIndex, int sampleSize, long presentationTime, int sampleFlag, ByteBuffer buffer) {
        this.offset = trackIndex;
        this.size = sampleSize;
        this.presentationTimeUs = presentationTime;
        this.flags = sampleFlag;
    }
}
