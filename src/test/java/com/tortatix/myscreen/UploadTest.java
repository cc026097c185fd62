package com.tortatix.myscreen;

import static com.tortatix.myscreen.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tortatix.myscreen.ui.file.FileExploreActivity;
import com.tortatix.myscreen.ui.file.FileUpdateConfigActivity;
import com.tortatix.myscreen.ui.file.FileUpdateGameActivity;
import com.tortatix.myscreen.ui.file.FileUpdateProcessActivity;
import com.tortatix.myscreen.ui.file.FileUploadSuccessActivity;
import com.tortatix.myscreen.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private HttpServer server;
    private volatile String received;
    private int status = 200;
    private File clip;

    /**
     * The upload address is reached through the JVM's HTTP proxy setting, which points at this
     * server on the loopback address.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        clip = new File(FileUtil.getFilePath(), "clip.mp4");
        Files.write(clip.toPath(), new byte[20000]);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private FileUpdateConfigActivity details() {
        return Robolectric.buildActivity(FileUpdateConfigActivity.class, FileUpdateConfigActivity.newIntent(app(), clip.getPath())).setup().get();
    }

    private FileUpdateProcessActivity upload(String name) {
        FileUpdateConfigActivity details = details();
        ((EditText) details.findViewById(R.id.et_video_name)).setText(name);
        details.findViewById(R.id.tv_upload).performClick();
        return Robolectric.buildActivity(FileUpdateProcessActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aVideoIsUploadedFromItsRowWithProgress() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FileExploreActivity videos = TestSupport.myVideos();
        TestSupport.rowOption(videos, 0, R.id.tv_file_upload);
        Intent details = shadowOf(videos).getNextStartedActivity();
        assertEquals(FileUpdateConfigActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(clip.getPath(), details.getStringExtra("path"));

        FileUpdateProcessActivity process = upload("my clip");
        TestSupport.await(() -> shadowOf(process).peekNextStartedActivity() != null);

        assertEquals(FileUploadSuccessActivity.class.getName(), shadowOf(process).getNextStartedActivity().getComponent().getClassName());
        assertEquals("100%", ((TextView) process.findViewById(R.id.tv_upload_process)).getText().toString());
        assertTrue(received.contains("name=\"bucket\"\r\n\r\nupload-video\r\n"));
        assertTrue(received.contains("filename=\"clip.mp4\"\r\nContent-Type: application/octet-stream\r\n\r\n" + new String(new byte[20000], StandardCharsets.ISO_8859_1) + "\r\n"));
    }

    @Test
    public void aFailingAnswerShowsWhyAndTheScreenStays() throws Exception {
        status = 500;
        FileUpdateProcessActivity process = upload("my clip");
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("500"));
        assertFalse(process.isFinishing());
        assertNull(shadowOf(process).getNextStartedActivity());
    }

    @Test
    public void detailsNeedANameAndCountTheDescription() {
        FileUpdateConfigActivity details = details();
        details.findViewById(R.id.tv_upload).performClick();
        assertEquals("name不全", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(details).getNextStartedActivity());

        TextView count = details.findViewById(R.id.tv_video_info_count);
        ((EditText) details.findViewById(R.id.et_video_info)).setText("a".repeat(301));
        assertEquals("301/300", count.getText().toString());
        assertEquals(app().getResources().getColor(android.R.color.holo_red_light), count.getCurrentTextColor());
        ((EditText) details.findViewById(R.id.et_video_info)).setText("abc");
        assertEquals(Color.BLACK, count.getCurrentTextColor());
    }

    @Test
    public void theGamePickerReturnsATypedNameAndKeepsItInTheHistory() {
        FileUpdateConfigActivity details = details();
        details.findViewById(R.id.et_video_game).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(details).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(FileUpdateGameActivity.class, pick.intent).setup().get();
        EditText typed = picker.findViewById(R.id.top_title);
        typed.setText("Go");
        typed.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(picker.isFinishing());
        shadowOf(details).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Go", ((TextView) details.findViewById(R.id.et_video_game)).getText().toString());

        Activity again = Robolectric.buildActivity(FileUpdateGameActivity.class).setup().get();
        ListView history = again.findViewById(R.id.list_name_history);
        assertEquals(1, history.getCount());
        shadowOf(history).performItemClick(0);
        assertEquals("Go", shadowOf(again).getResultIntent().getStringExtra("game"));
    }
}
