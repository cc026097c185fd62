/*
 * Shadows android.media.MediaExtractor under Robolectric with a demuxer over in-memory tracks.
 * Tests register tracks per path with addTrack and chain sample calls onto them. setDataSource
 * then picks that path's track list, and selectTrack points at one track and rewinds.
 * readSampleData, getSampleTime and getSampleFlags report the sample at the cursor until advance
 * moves past the last one, after which they return -1. The path table is static and shared by all
 * instances; the Resetter empties it between tests.
 */
package com.tortatix.myscreen;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's demuxer, which Robolectric lacks: the files a test registers, each track a list of
 * samples with their times and flags, read one sample at a time into the buffer at the offset
 * given, as MediaExtractor does on a device.
 */
@Implements(MediaExtractor.class)
public class DeviceMediaExtractor {
    /**
     * Tracks by path, in the order added; adding a track for a known path appends a second track
     * rather than replacing the first.
     */
    private static final Map<String, List<Track>> FILES = new HashMap<>();

    private List<Track> tracks;
    private Track selected;
    /**
     * Index of the current sample within the selected track.
     */
    private int position;

    public static final class Track {
        final MediaFormat format;
        /**
         * Each entry is {Long time in microseconds, Integer flags, byte[] data}; the getters below
         * cast by these positions.
         */
        final List<Object[]> samples = new ArrayList<>();

        Track(MediaFormat format) {
            this.format = format;
        }

        /**
         * Returns the track so a test can chain samples in time order.
         */
        public Track sample(long timeUs, int flags, byte... data) {
            samples.add(new Object[] {timeUs, flags, data});
            return this;
        }
    }

    public static Track addTrack(String path, MediaFormat format) {
        Track track = new Track(format);
        FILES.computeIfAbsent(path, p -> new ArrayList<>()).add(track);
        return track;
    }

    @Resetter
    public static void reset() {
        FILES.clear();
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        // A path never registered fails here with IOException, which tests use to drive error
        // paths.
        tracks = FILES.get(path);
        if (tracks == null) {
            throw new IOException("no media at " + path);
        }
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return tracks.get(index).format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected = tracks.get(index);
        position = 0;
    }

    private Object[] current() {
        // Null when no track is selected or the cursor is past the end; every reader below turns
        // that into -1.
        return selected != null && position < selected.samples.size() ? selected.samples.get(position) : null;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        Object[] sample = current();
        if (sample == null) {
            return -1;
        }
        byte[] data = (byte[]) sample[2];
        // Writing starts at offset and leaves the buffer's position just past the data; the limit
        // is left as the caller set it.
        buffer.position(offset);
        buffer.put(data);
        return data.length;
    }

    @Implementation
    protected boolean advance() {
        // The cursor moves even past the end; the result says whether a sample is still there.
        position++;
        return current() != null;
    }

    @Implementation
    protected long getSampleTime() {
        Object[] sample = current();
        return sample == null ? -1 : (Long) sample[0];
    }

    @Implementation
    protected int getSampleFlags() {
        Object[] sample = current();
        return sample == null ? -1 : (Integer) sample[1];
    }

    @Implementation
    protected void release() {
    }
}
