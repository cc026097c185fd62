/*
 * Robolectric tests of the video editing screens: cutting a span, dubbing a recorded voice onto a
 * clip, choosing a thumbnail from My Videos, and VideoEditor's key-frame lookups. setUp resets the
 * app before every test and registers a six-sample clip with DeviceMediaExtractor. AsyncTask work
 * runs inline, so background steps finish within the click that starts them. Video views are
 * driven by hand through their shadows: a duration is set and the prepared or completion listener
 * is fired. The main looper is then idled so posted results land before the asserts.
 */
package com.tortatix.myscreen;

import static com.tortatix.myscreen.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.edmodo.rangebar.RangeBar;
import com.tortatix.myscreen.recorder.MediaRecordFunc;
import com.tortatix.myscreen.ui.edit.SelectThumbActivity;
import com.tortatix.myscreen.ui.edit.SelectThumbShowBigActivity;
import com.tortatix.myscreen.ui.edit.VideoCutActivity;
import com.tortatix.myscreen.ui.edit.VideoEditor;
import com.tortatix.myscreen.ui.edit.VideoInfo;
import com.tortatix.myscreen.ui.edit.VideoViewActivity;
import com.tortatix.myscreen.ui.file.FileExploreActivity;
import com.tortatix.myscreen.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceMediaExtractor.class)
public class EditingTest {
    /**
     * Empty file on disk; the extractor serves the six samples only for its exact path.
     */
    private File clip;

    /**
     * A six-second recording as the device's demuxer shows it: a sample a second, holding its
     * second's number, with key frames at 0 s and 3 s.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        // Runs AsyncTask work on the calling thread, so only the main looper has to be idled for
        // results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        clip = new File(FileUtil.getFilePath(), "clip.mp4");
        clip.createNewFile();
        DeviceMediaExtractor.Track video = DeviceMediaExtractor.addTrack(clip.getPath(), MediaFormat.createVideoFormat("video/avc", 720, 1280));
        for (int second = 0; second < 6; second++) {
            // Flag 1 is the sync (key frame) flag, and second % 3 == 0 sets it at 0 s and 3 s.
            // Each sample's single byte is its second, so output bytes show which seconds were
            // copied.
            video.sample(second * 1000000L, second % 3 == 0 ? 1 : 0, (byte) second);
        }
    }

    /**
     * Sets the duration the shadow reports and fires the view's prepared listener; the listener
     * receives null for the player.
     */
    private static void prepare(VideoView video, int durationMs) {
        ShadowVideoView shadow = shadowOf(video);
        shadow.setDuration(durationMs);
        shadow.getOnPreparedListener().onPrepared(null);
    }

    /**
     * The cut screen for the file, its video prepared and the span chosen.
     */
    private static VideoCutActivity cut(String path, int left, int right) {
        // setup takes the activity through create, start and resume before the video is prepared.
        VideoCutActivity cut = Robolectric.buildActivity(VideoCutActivity.class, VideoCutActivity.newIntent(app(), path)).setup().get();
        prepare(cut.findViewById(R.id.video), 6000);
        ((RangeBar) cut.findViewById(R.id.range)).setThumbIndices(left, right);
        return cut;
    }

    /**
     * The dubbing screen for the clip, its video prepared.
     */
    private ActivityController<VideoViewActivity> dubbing() {
        ActivityController<VideoViewActivity> dubbing = Robolectric.buildActivity(VideoViewActivity.class, VideoViewActivity.newIntent(app(), clip.getPath())).setup();
        prepare(dubbing.get().findViewById(R.id.video), 6000);
        return dubbing;
    }

    @Test
    public void cutWritesTheChosenSpanBesideTheSource() throws Exception {
        // Cuts the same source twice to check naming: the first output takes the suffixed name,
        // and the second adds (1) rather than overwriting it.
        for (String expected : new String[] {"clip_改.mp4", "clip_改(1).mp4"}) {
            VideoCutActivity cut = cut(clip.getPath(), 1, 3);
            cut.findViewById(R.id.right_btn).performClick();
            ShadowLooper.idleMainLooper();

            // Bytes 1, 2 and 3 are the samples of seconds 1 to 3, copied in order.
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(clip.getParent(), expected).toPath()));
            assertTrue(cut.isFinishing());
        }
    }

    @Test
    public void aCutThatCannotReadItsSourceSaysSoAndStays() {
        // broken.mp4 is never registered with DeviceMediaExtractor, so setDataSource throws
        // IOException and the cut fails.
        VideoCutActivity cut = cut(new File(FileUtil.getFilePath(), "broken.mp4").getPath(), 1, 3);
        cut.findViewById(R.id.right_btn).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("视频剪辑出错了！", ShadowToast.getTextOfLatestToast());
        // After the error toast the screen stays open, so the user can try again.
        assertFalse(cut.isFinishing());
    }

    @Test
    public void backAfterAChangeAsksToSave() {
        // Back with a span chosen leaves the screen open and shows a dialog instead of closing.
        VideoCutActivity cut = cut(clip.getPath(), 2, 5);
        cut.onBackPressed();
        assertFalse(cut.isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void dubbingMergesTheRecordedVoiceIntoACopy() throws Exception {
        VideoViewActivity dubbing = dubbing().get();
        ShadowLooper.idleMainLooper();
        assertEquals(2, ((RecyclerView) dubbing.findViewById(R.id.recycler)).getAdapter().getItemCount());
        VideoView video = dubbing.findViewById(R.id.video);

        dubbing.findViewById(R.id.image_add_voice).performClick();
        // Tapping the add-voice button starts the video playing.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // the microphone's part: the voice it recorded while the video played
        File voice = new File(FileUtil.getFilePath(), "clip.aac");
        Files.write(voice.toPath(), new byte[] {9, 9});
        // The voice is registered as a one-sample audio track holding 9, 9, so the merge can read
        // it through the extractor.
        DeviceMediaExtractor.addTrack(voice.getPath(), MediaFormat.createAudioFormat("audio/amr-wb", 16000, 1)).sample(0, 1, (byte) 9, (byte) 9);
        // Firing completion by hand ends playback; the merge follows once the looper is idled.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        ShadowLooper.idleMainLooper();

        // Expected output is the six video bytes followed by the two voice bytes, in a file named
        // with a -dubbing suffix beside the clip.
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 9, 9}, Files.readAllBytes(new File(clip.getParent(), "clip-dubbing.mp4").toPath()));
        assertEquals("生成完毕，请进入我的视频查看", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dubbingWithoutAVoiceSaysItFailed() {
        VideoViewActivity dubbing = dubbing().get();
        VideoView video = dubbing.findViewById(R.id.video);
        dubbing.findViewById(R.id.image_add_voice).performClick();
        // No voice file was written or registered here, so the merge has no source to read.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        ShadowLooper.idleMainLooper();

        assertEquals("视频生成出错了！", ShadowToast.getTextOfLatestToast());
        // The failed merge must leave no output file behind.
        assertFalse(new File(clip.getParent(), "clip-dubbing.mp4").exists());
    }

    @Test
    public void leavingDubbingWhileRecordingFreesTheMicrophone() {
        ActivityController<VideoViewActivity> dubbing = dubbing();
        dubbing.get().findViewById(R.id.image_add_voice).performClick();
        // Tears the screen down while it is still recording; the next line starts a new recording
        // to show the microphone was let go.
        dubbing.pause().stop().destroy();

        assertEquals(MediaRecordFunc.SUCCESS, MediaRecordFunc.getInstance().startRecordAndFile(new File(clip.getParent(), "next.aac").getPath()));
    }

    @Test
    public void aChosenThumbnailIsStoredAndShownInMyVideos() {
        // Two frames of different widths, so the stored thumbnail can be told apart by its width.
        Bitmap first = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        Bitmap second = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        // Frame times are in microseconds: 0 and 3 s.
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 0, first);
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 3000000, second);
        FileExploreActivity videos = TestSupport.myVideos();
        TestSupport.rowOption(videos, 0, R.id.tv_file_thumb);

        ShadowActivity.IntentForResult select = shadowOf(videos).getNextStartedActivityForResult();
        // Request code the thumbnail picker is started with from My Videos.
        assertEquals(1000, select.requestCode);
        SelectThumbActivity thumbs = Robolectric.buildActivity(SelectThumbActivity.class, select.intent).setup().get();
        ShadowLooper.idleMainLooper();
        GridView grid = thumbs.findViewById(R.id.grid_thumb);
        // Two cells are expected, matching the clip's key frames at 0 s and 3 s.
        assertEquals(2, grid.getCount());
        shadowOf(grid).performItemClick(1);
        ShadowActivity.IntentForResult big = shadowOf(thumbs).getNextStartedActivityForResult();
        Activity show = Robolectric.buildActivity(SelectThumbShowBigActivity.class, big.intent).setup().get();
        show.findViewById(R.id.tv_set_thumb).performClick();
        // Results are passed on by hand: the big view's result goes to the picker, then the
        // picker's result goes to My Videos.
        shadowOf(thumbs).receiveResult(big.intent, Activity.RESULT_OK, shadowOf(show).getResultIntent());
        assertTrue(thumbs.isFinishing());
        shadowOf(videos).receiveResult(select.intent, shadowOf(thumbs).getResultCode(), shadowOf(thumbs).getResultIntent());

        // The row is fetched before idling so the thumbnail loaded for it arrives; a width of 32
        // shows the second frame was stored.
        View icon = TestSupport.row(videos, 0).findViewById(R.id.file_icon);
        ShadowLooper.idleMainLooper();
        assertEquals(second.getWidth(), ((BitmapDrawable) icon.getBackground()).getBitmap().getWidth());
        // Reopening the big view for the same frame shows it as already set, with its button
        // disabled.
        Activity again = Robolectric.buildActivity(SelectThumbShowBigActivity.class, big.intent).setup().get();
        TextView set = again.findViewById(R.id.tv_set_thumb);
        assertEquals(app().getString(R.string.set_thumb_ed), set.getText().toString());
        assertFalse(set.isEnabled());

        // Started without extras, the button stays enabled.
        Activity bare = Robolectric.buildActivity(SelectThumbShowBigActivity.class).setup().get();
        assertTrue(bare.findViewById(R.id.tv_set_thumb).isEnabled());
    }

    @Test
    public void keyFrameRules() throws Exception {
        // getFrames returns only the key-frame samples, in time order.
        List<VideoInfo> frames = VideoEditor.getFrames(clip.getPath());
        assertEquals(2, frames.size());
        assertEquals(0, frames.get(0).presentationTimeUs);
        assertEquals(3000000, frames.get(1).presentationTimeUs);
        // getKeyFrameTime gives the latest key frame at or before the given time: 2999999 µs falls
        // back to 0, while 3000000 and 5500000 both give 3000000.
        assertEquals(0, VideoEditor.getKeyFrameTime(clip.getPath(), 2999999));
        assertEquals(3000000, VideoEditor.getKeyFrameTime(clip.getPath(), 3000000));
        assertEquals(3000000, VideoEditor.getKeyFrameTime(clip.getPath(), 5500000));
    }
}
