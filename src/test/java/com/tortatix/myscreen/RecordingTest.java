/*
 * Drives screen recording end to end under Robolectric: a tap on the main screen starts
 * StartRecordActivity, whose capture request is answered with a granted or refused result, and a
 * grant makes the app start RecorderService with a RecorderMessage that the test then runs by
 * hand. The checks follow what that service produces: the video file, an extra display, the
 * floating timer's start time, notifications and the main screen's state. Every test relies on
 * setUp storing the settings before the main activity is built, and on askToRecord running before
 * record looks up the last started service.
 */
package com.tortatix.myscreen;

import static com.tortatix.myscreen.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.MediaFormat;
import android.view.View;
import android.widget.TextView;

import com.tortatix.myscreen.common.DefinitionUtil;
import com.tortatix.myscreen.eventbus.RecorderMessage;
import com.tortatix.myscreen.service.RecorderService;
import com.tortatix.myscreen.storage.SharedPreferencesUtil;
import com.tortatix.myscreen.ui.MainActivity;
import com.tortatix.myscreen.ui.file.FileExploreActivity;
import com.tortatix.myscreen.ui.record.StartRecordActivity;
import com.tortatix.myscreen.util.FileUtil;
import com.tortatix.myscreen.window.RecorderHudHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = DeviceMediaExtractor.class)
public class RecordingTest {
    private MainActivity main;
    /**
     * Captured when the test instance is made, before setUp changes the default zone, so tearDown
     * can put it back for later test classes.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * The device is in a half-hour time zone, where the app's clock formatter is made.
     */
    @Before
    public void setUp() {
        TestSupport.resetApp();
        // The zone must be set before the formatter below is built, since a SimpleDateFormat takes
        // the default zone when it is constructed; a formatter left in the static field by an
        // earlier test would keep that test's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        ReflectionHelpers.setStaticField(RecorderHudHelper.class, "formatter", new SimpleDateFormat("mm:ss"));
        SharedPreferencesUtil settings = SharedPreferencesUtil.getInstance(app());
        // These stored values are what the first test reads back from the RecorderMessage: level 0
        // gives 480 by 852 on this screen and the bitrate passes through as 800000; the mic stays
        // off unless a test turns it on.
        settings.saveDefinition(0);
        settings.saveBitrate(800000);
        settings.saveMacState(false);
        // Built only after the settings are saved, so the activity starts with them.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Portrait on the main screen, then the system's answer to the capture request.
     */
    private StartRecordActivity askToRecord(int resultCode, Intent result) {
        // The portrait choice starts StartRecordActivity; the test builds it from the intent the
        // main activity recorded, since Robolectric does not launch it by itself.
        main.findViewById(R.id.layout_portrait).performClick();
        StartRecordActivity start = Robolectric.buildActivity(StartRecordActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // StartRecordActivity asks the system for capture permission with a result request;
        // handing that same intent back with the given code plays the user's answer to the system
        // dialog.
        Intent ask = shadowOf(start).getNextStartedActivityForResult().intent;
        shadowOf(start).receiveResult(ask, resultCode, result);
        return start;
    }

    private ServiceController<RecorderService> record() throws InterruptedException {
        askToRecord(Activity.RESULT_OK, TestSupport.grant());
        // The service is built from the intent the app sent, and startId 1 marks this as the first
        // start command it receives.
        ServiceController<RecorderService> service = Robolectric.buildService(RecorderService.class,
                TestSupport.lastStartedService(RecorderService.class)).create().startCommand(0, 1);
        // Runs work the service posted to the main thread, such as the main screen's updates.
        ShadowLooper.idleMainLooper();
        return service;
    }

    @Test
    public void aGrantRecordsTheScreenWithTheStoredSettings() throws InterruptedException {
        ServiceController<RecorderService> service = record();

        RecorderMessage message = (RecorderMessage) service.getIntent().getSerializableExtra("recorderMessage");
        // The screen is 1080 by 1920 pixels (360 by 640 dp at xxhdpi's factor of 3); level 0
        // scales the width to 480 and the height to 1920 × 480 / 1080 ≈ 853.3, which comes out as
        // the even 852.
        assertEquals(480, message.screenWidth);
        assertEquals(852, message.screenHeight);
        assertEquals(800000, message.bitrate);
        assertTrue(message.filename.startsWith("录屏"));
        File video = new File(FileUtil.getFilePath(), message.filename + ".mp4");
        // The file is created off the main thread, so the test polls while pumping the looper.
        TestSupport.await(video::exists);
        DisplayManager displays = (DisplayManager) app().getSystemService(Context.DISPLAY_SERVICE);
        // A second display appears beside the built-in one once the recorder has set up its
        // capture display.
        TestSupport.await(() -> displays.getDisplays().length == 2);
        assertTrue(RecorderHudHelper.getRecordStartTime(app()) > 0);
        Notification counting = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue(counting.extras.getString(Notification.EXTRA_TEXT).endsWith("点击停止录制"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_stop).getVisibility());
        // Right after the start no time has passed, so the timer shows zero minutes and seconds.
        assertEquals("00:00", ((TextView) main.findViewById(R.id.text_time)).getText().toString());
        service.destroy();
    }

    @Test
    public void aRefusalRecordsNothing() {
        // With a cancelled result and no data, the activity finishes and never asks for
        // RecorderService.
        StartRecordActivity start = askToRecord(Activity.RESULT_CANCELED, null);
        assertTrue(start.isFinishing());
        assertNull(TestSupport.lastStartedService(RecorderService.class));
    }

    @Test
    public void stopOnTheMainScreenEndsTheRecording() throws InterruptedException {
        ServiceController<RecorderService> service = record();

        // The stop button does not stop the service directly: it sends a start command with the
        // stopRecord action, which the test delivers as start 2 so the service can stop itself.
        main.findViewById(R.id.text_stop).performClick();
        Intent stop = TestSupport.lastStartedService(RecorderService.class);
        assertEquals("stopRecord", stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        // Stopping clears the stored start time to 0, and the main screen switches back to showing
        // its my-videos entry.
        assertEquals(0, RecorderHudHelper.getRecordStartTime(app()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_my_video).getVisibility());
        assertEquals("录制结束", ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The completion notification is posted under id 1 and opens the file list when tapped.
        Notification done = shadowOf(notifications).getNotification(1);
        assertEquals("录制完成，点击分享", done.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(FileExploreActivity.class.getName(), shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Records with the mic on; the microphone's file is the device's part, written here when given.
     */
    private File[] recordWithVoice(byte[] voice) throws Exception {
        // With the mic on, the recorder is paired with a voice file of the same name and the .amr
        // extension beside the video.
        SharedPreferencesUtil.getInstance(app()).saveMacState(true);
        // AsyncTasks then run on the calling thread, so the merge that follows the service's end
        // finishes before the idle below returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ServiceController<RecorderService> service = record();
        RecorderMessage message = (RecorderMessage) service.getIntent().getSerializableExtra("recorderMessage");
        File video = new File(FileUtil.getFilePath(), message.filename + ".mp4");
        File audio = new File(FileUtil.getFilePath(), message.filename + ".amr");
        TestSupport.await(video::exists);
        // The video path gets one track whose single sample is the bytes 1, 2, 3, served through
        // the DeviceMediaExtractor shadow named in the class's Config.
        DeviceMediaExtractor.addTrack(video.getPath(), MediaFormat.createVideoFormat("video/avc", 480, 852)).sample(0, 1, (byte) 1, (byte) 2, (byte) 3);
        // With null, neither the audio file nor its track exists, which is the case the test
        // without voice checks.
        if (voice != null) {
            Files.write(audio.toPath(), voice);
            DeviceMediaExtractor.addTrack(audio.getPath(), MediaFormat.createAudioFormat("audio/amr-wb", 16000, 1)).sample(0, 1, voice);
        }
        service.destroy();
        // Lets main-thread work queued around the service's end, up to one second ahead, run.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return new File[] {video, audio};
    }

    private static File[] mergedFiles() {
        // Merged videos are told apart from the recordings by their MyRecord name prefix in the
        // recording folder.
        return new File(FileUtil.getFilePath()).listFiles((dir, name) -> name.startsWith("MyRecord"));
    }

    @Test
    public void theVoiceIsMergedIntoANewVideoAndTheSourcesDeleted() throws Exception {
        File[] sources = recordWithVoice(new byte[] {7, 8});

        File[] merged = mergedFiles();
        assertEquals(1, merged.length);
        assertTrue(merged[0].getName().endsWith(".mp4"));
        // The merged file holds the video sample 1, 2, 3 followed by the voice sample 7, 8, so
        // both tracks went into it in that order.
        assertArrayEquals(new byte[] {1, 2, 3, 7, 8}, Files.readAllBytes(merged[0].toPath()));
        assertFalse(sources[0].exists());
        assertFalse(sources[1].exists());
    }

    @Test
    public void withoutTheVoiceFileNothingIsMerged() throws Exception {
        File[] sources = recordWithVoice(null);

        // With no voice file nothing is merged and the recorded video is kept.
        assertEquals(0, mergedFiles().length);
        assertTrue(sources[0].exists());
    }

    @Test
    public void definitionLevelsKeepTheScreenProportions() {
        Point screen = new Point(1080, 1920);
        // Level 0 in portrait turns 1080 by 1920 into 480 by 852, level 1 in landscape gives 1280
        // by 720 with the sides swapped, level 2 with no orientation keeps the screen size, and
        // level 3 in landscape gives 1920 by 1080.
        assertEquals(new Point(480, 852), DefinitionUtil.getDefinitionSize(screen, 0, "port"));
        assertEquals(new Point(1280, 720), DefinitionUtil.getDefinitionSize(screen, 1, "land"));
        assertEquals(new Point(1080, 1920), DefinitionUtil.getDefinitionSize(screen, 2, null));
        assertEquals(new Point(1920, 1080), DefinitionUtil.getDefinitionSize(new Point(1920, 1080), 3, "land"));
        // a screen smaller than the level keeps its own size, both sides even
        assertEquals(new Point(400, 710), DefinitionUtil.getDefinitionSize(new Point(401, 711), 1, "port"));
        assertEquals("流畅", DefinitionUtil.getDefinition(0));
        assertEquals("超清", DefinitionUtil.getDefinition(3));
    }
}
