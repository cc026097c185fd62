/*
 * Decodes a single video frame into a Bitmap by giving one compressed sample to a MediaCodec
 * decoder that renders into a 640x1136 offscreen surface, then reading that surface back. One
 * convertFrame overload takes sample bytes already held in a VideoInfo. The other opens the file
 * with MediaExtractor and reads the sample near the VideoInfo's time. Both follow the same order:
 * create the surface, configure and start the decoder on it, queue one input, take one output,
 * render it, wait, draw and read the bitmap, then release everything.
 */
package com.tortatix.myscreen.ui.edit;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.tortatix.myscreen.util.ExtractMpegFramesTest;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoExtractorUtil {
    public static Bitmap extractMpegFrame(String absolutePath, long presentationTimeUs) {
        return null;
    }

    /**
     * Decodes the bytes in videoInfo.buffer with a decoder created from trackFormat's KEY_MIME.
     * trackFormat must describe the track that sample came from. Returns null if no input buffer
     * frees up within 10 ms.
     */
    public static Bitmap convertFrame(VideoInfo videoInfo, MediaFormat trackFormat) throws IOException {
        // The offscreen surface gets this fixed size, whatever the video's own dimensions.
        int outw = 640;
        int outh = 1136;
        Bitmap bitmap = null;
        // The surface must exist before configure, because the decoder renders its output into it.
        ExtractMpegFramesTest.CodecOutputSurface outputSurface = new ExtractMpegFramesTest.CodecOutputSurface(outw, outh);


        //创建一个MediaCodec实例
        MediaCodec decoder = MediaCodec.createDecoderByType(trackFormat.getString(MediaFormat.KEY_MIME));
        //配置
        decoder.configure(trackFormat, outputSurface.getSurface(), null, 0);
        //开始解码
        decoder.start();
        //dequeueInputBuffer（time）需要传入一个时间值，-1表示一直等待；0表示不需要等待，
        // 有数据的时候就输入，没有数据的时候直接返回-1；大于0表示等待多少微秒
        int inputBufIndex = decoder.dequeueInputBuffer(10000);
        // When no input buffer is free, bitmap stays null, but the cleanup below still runs.
        if (inputBufIndex >= 0) {
            ByteBuffer inputBuffer = decoder.getInputBuffer(inputBufIndex);
            MediaCodec.BufferInfo outputBufferInfo = new MediaCodec.BufferInfo();
            assert inputBuffer != null;
            //读取一帧字节
            inputBuffer.clear();
            // Copies the first videoInfo.size bytes of the backing array, so buffer must be
            // array-backed and the sample must fit the codec's input buffer.
            inputBuffer.put(videoInfo.buffer.array(), 0, videoInfo.size);
            // Flags are 0, so the sample goes in with no sync or end-of-stream flag, and its
            // timestamp carries through to the output.
            decoder.queueInputBuffer(inputBufIndex, 0, videoInfo.size, videoInfo.presentationTimeUs, 0);
            //从解码器取输出，只等待一段时间，超时后会返回-1
            int decoderStatus = decoder.dequeueOutputBuffer(outputBufferInfo, 10000);
            // Keeps polling in 10 ms steps until the status is a buffer index or the info reports
            // data. The info codes such as INFO_OUTPUT_FORMAT_CHANGED are negative, so the loop
            // polls past them.
            while (decoderStatus < 0 && outputBufferInfo.size <= 0) {
                decoderStatus = decoder.dequeueOutputBuffer(outputBufferInfo, 10000);
            }
            //告诉MediaCodec 处理完毕
            decoder.releaseOutputBuffer(decoderStatus, true);
            //等待OutputSurface 绘制新的数据
            outputSurface.awaitNewImage();
            //告诉编辑器绘制到SurfaceView
            outputSurface.drawImage(true);
            // Read after drawImage, so the bitmap holds the frame just drawn.
            bitmap = outputSurface.getFrameBitmap();
        }

        outputSurface.release();
        decoder.stop();
        decoder.release();

        return bitmap;
    }


    /**
     * Reads the sample itself from the file at path. Of videoInfo, only presentationTimeUs is
     * used. Returns null unless the single output poll yields a non-empty buffer.
     */
    public static Bitmap convertFrame(String path, VideoInfo videoInfo, MediaFormat trackFormat) throws IOException {
        int outw = 640;
        int outh = 1136;
        Bitmap bitmap = null;

        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        // The extractor reads from this track while the decoder is configured from trackFormat, so
        // the two must match.
        int trackIndex = ExtractMpegFramesTest.selectTrack(extractor);
        extractor.selectTrack(trackIndex);


        ExtractMpegFramesTest.CodecOutputSurface outputSurface = new ExtractMpegFramesTest.CodecOutputSurface(outw, outh);
        //创建一个MediaCodec实例
        MediaCodec decoder = MediaCodec.createDecoderByType(trackFormat.getString(MediaFormat.KEY_MIME));
        //配置
        decoder.configure(trackFormat, outputSurface.getSurface(), null, 0);
        //开始解码
        decoder.start();
        //dequeueInputBuffer（time）需要传入一个时间值，-1表示一直等待；0表示不需要等待，
        // 有数据的时候就输入，没有数据的时候直接返回-1；大于0表示等待多少微秒
        int inputBufIndex = decoder.dequeueInputBuffer(10000);
        if (inputBufIndex >= 0) {
            ByteBuffer inputBuffer = decoder.getInputBuffer(inputBufIndex);
            MediaCodec.BufferInfo outputBufferInfo = new MediaCodec.BufferInfo();
            //读取一帧字节
            extractor.seekTo(videoInfo.presentationTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

            // Writes the sample at offset 0 and returns its byte count, or -1 when no sample is
            // left.
            int chunkSize = extractor.readSampleData(inputBuffer, 0);

            // The timestamp of the sample actually read after the seek.
            long presentationTimeUs = extractor.getSampleTime();
            //将一帧数据给解码器
            decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, presentationTimeUs, 0);
            //从解码器取输出，只等待一段时间，超时后会返回-1
            int decoderStatus = decoder.dequeueOutputBuffer(outputBufferInfo, 10000);
            if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet

            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not important for us, since we're using Surface
            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = decoder.getOutputFormat();
            } else if (decoderStatus < 0) {

            } else {
                // A zero-size buffer is released without rendering, so awaitNewImage is called
                // only after a frame was sent to the surface.
                boolean doRender = (outputBufferInfo.size != 0);
                //告诉MediaCodec 处理完毕
                decoder.releaseOutputBuffer(decoderStatus, doRender);
                if (doRender) {
                    //等待OutputSurface 绘制新的数据
                    outputSurface.awaitNewImage();
                    //告诉编辑器绘制到SurfaceView
                    outputSurface.drawImage(true);

                    bitmap = outputSurface.getFrameBitmap();
                }
            }
        }

        outputSurface.release();
        decoder.stop();
        decoder.release();
        // The extractor is released along with the codec and surface whether or not a frame was
        // decoded.
        extractor.release();

        return bitmap;
    }

}
