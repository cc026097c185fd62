/*
 * Static helpers that read and write MP4 media with MediaExtractor, MediaMuxer and
 * MediaMetadataRetriever. cutVideo copies the samples of each track between two microsecond times
 * into a new file without re-encoding. cutVideoFromKeyFrame first moves the start back to a key
 * frame using getKeyFrameTime. getFrames lists the key frames of the first video track, and the
 * two bitmap methods decode a single frame at a given time. addVoice muxes the first video track
 * of one file with the first audio track of another, and getKeyFrameTime and getFrames store the
 * scanned video track's format in the shared VIDEO_FORMAT.
 */
package com.tortatix.myscreen.ui.edit;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.ThumbnailUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoEditor {
	public static final String TAG = "Video Editor";
	/**
	 * Replaced by the source video track's format whenever getKeyFrameTime or getFrames scans a
	 * file.
	 */
	public static MediaFormat VIDEO_FORMAT = MediaFormat
			.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_MPEG4, 720, 1280);

	static String mPath;

	// 分辨率
	private int mWidth = 176;
	private int mHeight = 144;

	private static final int TEST_Y = 120; // 10进制
	private static final int TEST_U = 160; // 10进制
	private static final int TEST_V = 200; // 10进制

	static MediaMetadataRetriever retriever = new MediaMetadataRetriever();

	/**
	 * 截取源文件中 time 到 time2（微秒）之间的内容写入输出文件.
	 */
	public static void cutVideo(String path, String output, long time, long time2)
			throws IOException {
		Log.e(TAG, "path:" + path + "|output:" + output + "|time:" + time + "|"
				+ time2);
		new File(output).delete();
		MediaExtractor extractorPre = new MediaExtractor();
		extractorPre.setDataSource(path);
		// Each sample must fit in this 2,457,600-byte buffer, which all tracks reuse.
		ByteBuffer inputBuf = ByteBuffer.allocate(1024 * 100 * 24);
		int index = 0;
		// 封装器写入文件
		MediaMuxer muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		// 给muxer加Track并统计总的Track数量
		for (int i = 0; i < extractorPre.getTrackCount(); i++) {
			MediaFormat fmt = extractorPre.getTrackFormat(i);
			String mime = fmt.getString(MediaFormat.KEY_MIME);
			// A separate extractor steps this audio track from the start, subtracting each
			// sample's size from time until it reaches zero or the data ends, and is then
			// released. fmt is still added below, but an exception here ends the whole track loop.
			if (mime.contains("audio")) {
				MediaExtractor extractorAudio = new MediaExtractor();
				extractorAudio.setDataSource(path);
				extractorAudio.selectTrack(i);
				int offsetTime = (int) time;
				try {
					while (offsetTime > 0) {
						if (extractorAudio.readSampleData(inputBuf, 0) > 0) {
							offsetTime -= extractorAudio.readSampleData(
									inputBuf, 0);
							extractorAudio.advance();
						} else {
							break;
						}
					}
				} catch (Exception e) {
					break;
				} finally {
					extractorAudio.release();
				}

			}
			// Muxer track numbers follow the order of addTrack calls, so source track i is later
			// written to muxer track i.
			muxer.addTrack(fmt);
			index++;
		}
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

		long offset = 0;
		muxer.start();
		// Start of the kept range on track 0; every track's timestamps are shifted back by it so
		// the output starts near zero.
		long beginTime = 0;
		extractorPre.release();

		for (int i = 0; i < index; i++) {
			
			MediaExtractor extractor = new MediaExtractor();
			extractor.setDataSource(path);
			extractor.selectTrack(i);
			
			while (true) {
				bufferInfo.offset = (int) offset;
				bufferInfo.size = extractor.readSampleData(inputBuf,
						(int) offset);
				// The loop ends at the end of the stream. At this point bufferInfo still holds the
				// previous sample's shifted time, so the check of the raw sample time against
				// time2 follows below.
				if (bufferInfo.size < 0 || bufferInfo.presentationTimeUs > time2) {
					bufferInfo.size = 0;
					break;
				} else if (extractor.getSampleTime() < time
						|| extractor.getSampleTime() < beginTime) {
					// While track 0 skips samples before time, beginTime follows the next sample's
					// time, so it ends at the first kept sample. With samples every 40,000 µs and
					// time 100,000, samples at 0, 40,000 and 80,000 are skipped, and the sample at
					// 120,000 is written at 0. Other tracks skip samples before beginTime.
					extractor.advance();
					if (i == 0)
						beginTime = extractor.getSampleTime();
					continue;
				}

				bufferInfo.flags = extractor.getSampleFlags();
				bufferInfo.presentationTimeUs = extractor.getSampleTime()
						- beginTime;
				// A sample past time2 ends the track without being written.
				if (extractor.getSampleTime() > time2) {
					bufferInfo.size = 0;
					bufferInfo.presentationTimeUs = 0;
					break;
				}
				muxer.writeSampleData(i, inputBuf, bufferInfo);
				extractor.advance();
			}
			extractor.release();
		}

		muxer.release();
	}

	public static void addLogo(String videoPath, String output){
		
	}
	
	public static void cutVideoFromKeyFrame(String path, String output,
			long time, long time2) throws IOException {
		cutVideo(path, output, getKeyFrameTime(path, time), time2);
	}

	/**
	 * Returns the time of the last sample at or before time whose flags equal exactly
	 * BUFFER_FLAG_KEY_FRAME, or 0 if there is none. Key frames at 0, 2 s and 4 s with time 3.5 s
	 * give 2 s.
	 */
	public static long getKeyFrameTime(String path, long time)
			throws IOException {

		MediaExtractor extractor = new MediaExtractor();
		extractor.setDataSource(path);
		for (int i = 0; i < extractor.getTrackCount(); i++) {
			MediaFormat fmt = extractor.getTrackFormat(i);
			String mime = fmt.getString(MediaFormat.KEY_MIME);
			if (mime.contains("video")) {
				extractor.selectTrack(i);
				VIDEO_FORMAT = fmt;
				break;
			}

		}
		long pre = 0;
		ByteBuffer inputBuf = ByteBuffer.allocate(1024 * 100 * 24);
		while (true) {
			int size = extractor.readSampleData(inputBuf, 0);
			if (size <= 0) {
				break;
			} else {
				VideoInfo info = new VideoInfo();
				extractor.getSampleCryptoInfo(info.info);
				info.set(0, size, extractor.getSampleTime(),
						extractor.getSampleFlags(), inputBuf);
				if (info.presentationTimeUs > time)
					break;
				if (info.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME)
					pre = info.presentationTimeUs;

				extractor.advance();
			}
		}
		extractor.release();
		return pre;
	}

	/**
	 * 获取视频轨道中所有关键帧的信息
	 */

	public static List<VideoInfo> getFrames(String path) throws IOException {

		MediaExtractor extractor = new MediaExtractor();
		extractor.setDataSource(path);
		for (int i = 0; i < extractor.getTrackCount(); i++) {
			MediaFormat fmt = extractor.getTrackFormat(i);
			String mime = fmt.getString(MediaFormat.KEY_MIME);
			if (mime.contains("video")) {
				extractor.selectTrack(i);
				VIDEO_FORMAT = fmt;
				break;
			}

		}
		// Only samples whose flags equal BUFFER_FLAG_KEY_FRAME are kept, in file order.
		List<VideoInfo> result = new ArrayList<VideoInfo>();
		ByteBuffer inputBuf = ByteBuffer.allocate(1024 * 100 * 24);
		while (true) {
			int size = extractor.readSampleData(inputBuf, 0);
			if (size <= 0) {
				break;
			} else {
				VideoInfo info = new VideoInfo();
				extractor.getSampleCryptoInfo(info.info);
				info.set(0, size, extractor.getSampleTime(),
						extractor.getSampleFlags(), inputBuf);
				if (info.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME)
					result.add(info);
				extractor.advance();
			}
		}
		extractor.release();
		return result;
	}

	/**
	 * 获取指定微秒的视频帧
	 */
	public static Bitmap getFrameBitmap(String path, long time) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(path);
		Bitmap bitmap = retriever.getFrameAtTime(time);
		// Scales the frame to 128 by 96; OPTIONS_RECYCLE_INPUT recycles the full-size frame.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, 128, 96,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		release(retriever);
		return bitmap;
	}

	public static Bitmap getFrameBitmapBig(String path, long time) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(path);
		// Returns the frame at full size, without scaling.
		Bitmap bitmap = retriever.getFrameAtTime(time);
		release(retriever);
		return bitmap;
	}

	/**
	 * release() declares IOException on newer SDKs; a failed release leaves the frame valid.
	 */
	private static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param videoPath
	 *            : 输入的视频路径
	 * @param audioPath
	 *            ：输入的音频路径
	 * @param output
	 *            ：导出的视频路径
	 * @throws IOException
	 */
	public static void addVoice(String videoPath, String audioPath,
			String output) throws IOException {
		Log.e("mixer", "videoPath=" + videoPath);
		Log.e("mixer", "audioPath=" + audioPath);
		Log.e("mixer", "output=" + output);
		MediaMuxer mMuxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

		ByteBuffer inputBuffer = ByteBuffer.allocate(1024 * 100 * 24);// Buffer长度（一帧的最大长度）
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();// 用于描述读取到的byte[]数据的相关信息

		List<MediaExtractor> extrs = new ArrayList<MediaExtractor>();
		// 选择第一个视频轨道
		MediaExtractor extrVideo = new MediaExtractor();
		extrVideo.setDataSource(videoPath);
		int videoTrackIndex = -1;
		for (int i = 0; i < extrVideo.getTrackCount(); i++) {
			MediaFormat fmt = extrVideo.getTrackFormat(i);
			String mime = fmt.getString(MediaFormat.KEY_MIME);
			if (mime.contains("video")) {
				videoTrackIndex = i;
				break;
			}
		}
		if (videoTrackIndex >= 0) {
			extrVideo.selectTrack(videoTrackIndex);
			// The track number returned by the muxer is used as the list position, so list index
			// index_id matches the muxer track written below.
			extrs.add(mMuxer.addTrack(extrVideo.getTrackFormat(videoTrackIndex)), extrVideo);
		} else {
			extrVideo.release();
		}
		// 选择第一个音频
		MediaExtractor extrAudio = new MediaExtractor();
		extrAudio.setDataSource(audioPath);
		int audioTrackIndex = -1;
		for (int i = 0; i < extrAudio.getTrackCount(); i++) {
			MediaFormat fmt = extrAudio.getTrackFormat(i);
			String mime = fmt.getString(MediaFormat.KEY_MIME);
			if (mime.contains("audio")) {
				audioTrackIndex = i;
				break;
			}
		}
		if (audioTrackIndex >= 0) {
			extrAudio.selectTrack(audioTrackIndex);
			extrs.add(mMuxer.addTrack(extrAudio.getTrackFormat(audioTrackIndex)), extrAudio);
		} else {
			extrAudio.release();
		}

		long offset = 0;
		boolean sawEOS = false;
		mMuxer.start();

		// Tracks are copied one after another with their original timestamps. sawEOS is reset
		// after each track so the next one is read, and each extractor is released at its end.
		for (int index_id = 0; index_id < extrs.size(); index_id++) {
			MediaExtractor original = extrs.get(index_id);
			while (!sawEOS) {
				bufferInfo.offset = (int) offset;
				bufferInfo.size = original.readSampleData(inputBuffer,
						(int) offset);
				if (bufferInfo.size < 0) {
					sawEOS = true;
					bufferInfo.size = 0;
					original.release();
					continue;
				}
				bufferInfo.flags = original.getSampleFlags();
				bufferInfo.presentationTimeUs = original.getSampleTime();
				mMuxer.writeSampleData(index_id, inputBuffer, bufferInfo);
				original.advance();
			}
			sawEOS = false;
		}
		mMuxer.stop();
		mMuxer.release();
	}
}
