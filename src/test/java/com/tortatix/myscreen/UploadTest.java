/*
 * Runs the video upload against a local HTTPS server: setUp starts it with a certificate made for
 * the upload host, points the JVM's HTTPS proxy at a loopback tunnel to it and makes connections
 * trust that certificate, and tearDown undoes each step. The server's handler saves the request
 * body in received and answers with status, so tests read what the app sent and choose the answer.
 * The tests go from a row of my videos through the details screen to the progress screen, and also
 * check the details form and the game picker's history.
 */
package com.tortatix.myscreen;

import static com.tortatix.myscreen.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.QueuedWork;
import android.content.Intent;
import android.graphics.Color;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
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
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The JDK's own TLS serves both ends of the upload; with Robolectric's Conscrypt provider in front
 * it cannot start.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UploadTest {
    /**
     * Guards both the generated key store and the key inside it.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * Static so keytool runs once per run; later tests load the same file.
     */
    private static File keystore;
    private HttpsServer server;
    private ServerSocket proxy;
    private SSLSocketFactory systemFactory;
    /**
     * Written by the server's thread and read by the test thread, hence volatile.
     */
    private volatile String received;
    /**
     * JUnit makes a new instance per test, so each test starts at 200 unless it sets another code
     * before uploading.
     */
    private int status = 200;
    private File clip;

    /**
     * The upload address is reached through the JVM's HTTPS proxy setting: a tunnel on the loopback
     * address to this server, which holds a certificate for the upload host made for the run and
     * trusted by the run's connections.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        SSLContext tls = tls();
        // Port 0 takes a free port on the loopback address; the tunnel reads the chosen one back.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // ISO-8859-1 maps each byte to one char, so the file's zero bytes in the multipart
            // body survive for the string comparisons in the tests.
            received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        proxy = tunnel(server.getAddress().getPort());
        // Kept so tearDown can restore this JVM-wide default, which would otherwise reach later
        // test classes.
        systemFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // With these properties set, HttpsURLConnection sends each request as a CONNECT to the
        // tunnel rather than to the host's own address.
        System.setProperty("https.proxyHost", proxy.getInetAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        clip = new File(FileUtil.getFilePath(), "clip.mp4");
        // A 20000-byte file of zeros in the recording folder; it is the row the first test picks
        // and the file part the server should receive.
        Files.write(clip.toPath(), new byte[20000]);
    }

    @After
    public void tearDown() throws IOException {
        server.stop(0);
        proxy.close();
        HttpsURLConnection.setDefaultSSLSocketFactory(systemFactory);
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private static SSLContext tls() throws Exception {
        if (keystore == null) {
            // The key store lives in a new temp directory, made on the first call only.
            keystore = Files.createTempDirectory("upload").resolve("host.p12").toFile();
            // keytool makes an RSA key pair with a self-signed certificate whose name and DNS
            // alternative name are the upload host, so hostname checks pass, valid for one day;
            // inheritIO shows its output in the build log.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "host",
                    "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=bj.bcebos.com", "-ext", "san=dns:bj.bcebos.com", "-validity", "1",
                    "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
            // A non-zero exit means no usable key store, so the test fails here.
            assertEquals(0, keytool.waitFor());
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        // The same store serves as trust store, so the client side trusts this self-signed
        // certificate.
        trustManagers.init(keys);
        // SunJSSE is asked for by name so the JDK's TLS backs both the server and the app's
        // connections.
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return tls;
    }

    /**
     * A proxy that answers CONNECT and then joins the connection to the local port.
     */
    private static ServerSocket tunnel(int port) throws IOException {
        // Backlog 50, bound to the loopback address.
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    InputStream in = client.getInputStream();
                    // Reads the CONNECT request one byte at a time, shifting each into an int that
                    // holds the last four bytes; the loop ends once they are CR LF CR LF,
                    // 0x0d0a0d0a, the end of the headers. The target named in the request is not
                    // read: every tunnel goes to the given port.
                    for (int last = 0; last != 0x0d0a0d0a; ) {
                        int c = in.read();
                        if (c < 0) {
                            // End of stream in the middle of a request throws out to the catch
                            // below, which ends the accept loop.
                            throw new EOFException();
                        }
                        last = last << 8 | c;
                    }
                    Socket host = new Socket(InetAddress.getLoopbackAddress(), port);
                    // The 200 reply goes out before the pipes start, since the client begins its
                    // TLS handshake only after reading it.
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    // One pipe per direction; each closes both sockets when its side ends, which
                    // tears down the whole tunnel.
                    pipe(client, host);
                    pipe(host, client);
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        // A daemon thread, so a blocked accept cannot keep the JVM alive; closing proxy in
        // tearDown makes accept throw and ends the loop.
        accept.setDaemon(true);
        accept.start();
        return proxy;
    }

    private static void pipe(Socket from, Socket to) {
        Thread pipe = new Thread(() -> {
            // Both sockets close when the copy ends, whichever side hung up.
            try (Socket in = from; Socket out = to) {
                in.getInputStream().transferTo(out.getOutputStream());
            } catch (IOException closed) {
                // either side hung up
            }
        });
        pipe.setDaemon(true);
        pipe.start();
    }

    private FileUpdateConfigActivity details() {
        // The details screen is opened on the clip through its own intent factory.
        return Robolectric.buildActivity(FileUpdateConfigActivity.class, FileUpdateConfigActivity.newIntent(app(), clip.getPath())).setup().get();
    }

    private FileUpdateProcessActivity upload(String name) {
        // Fills in the name the details screen requires, taps upload and builds the progress
        // screen from the intent that tap records.
        FileUpdateConfigActivity details = details();
        ((EditText) details.findViewById(R.id.et_video_name)).setText(name);
        details.findViewById(R.id.tv_upload).performClick();
        return Robolectric.buildActivity(FileUpdateProcessActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aVideoIsUploadedFromItsRowWithProgress() throws Exception {
        // The app's AsyncTask work then runs at once on the calling thread instead of waiting in
        // Robolectric's paused queue.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FileExploreActivity videos = TestSupport.myVideos();
        // Row 0 is the clip written in setUp; its upload option opens the details screen with the
        // file's path.
        TestSupport.rowOption(videos, 0, R.id.tv_file_upload);
        Intent details = shadowOf(videos).getNextStartedActivity();
        assertEquals(FileUpdateConfigActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(clip.getPath(), details.getStringExtra("path"));

        FileUpdateProcessActivity process = upload("my clip");
        // The upload runs in the background; the test pumps the looper until the progress screen
        // starts its next screen.
        TestSupport.await(() -> shadowOf(process).peekNextStartedActivity() != null);

        assertEquals(FileUploadSuccessActivity.class.getName(), shadowOf(process).getNextStartedActivity().getComponent().getClassName());
        assertEquals("100%", ((TextView) process.findViewById(R.id.tv_upload_process)).getText().toString());
        // The body is multipart form data: a bucket field with its value, then the file part named
        // after the clip, carrying all 20000 zero bytes.
        assertTrue(received.contains("name=\"bucket\"\r\n\r\nupload-video\r\n"));
        assertTrue(received.contains("filename=\"clip.mp4\"\r\nContent-Type: application/octet-stream\r\n\r\n" + new String(new byte[20000], StandardCharsets.ISO_8859_1) + "\r\n"));
    }

    @Test
    public void aFailingAnswerShowsWhyAndTheScreenStays() throws Exception {
        // Read by the handler when the request arrives, so setting it here before the upload is
        // enough.
        status = 500;
        FileUpdateProcessActivity process = upload("my clip");
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);

        // The toast starts with the status code, and the progress screen stays open without moving
        // on.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("500"));
        assertFalse(process.isFinishing());
        assertNull(shadowOf(process).getNextStartedActivity());
    }

    @Test
    public void detailsNeedANameAndCountTheDescription() {
        FileUpdateConfigActivity details = details();
        details.findViewById(R.id.tv_upload).performClick();
        // Upload with an empty name only shows a toast and starts nothing.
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
    public void theGamePickerReturnsATypedNameAndKeepsItInTheHistory() throws IOException {
        FileUpdateConfigActivity details = details();
        details.findViewById(R.id.et_video_game).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(details).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(FileUpdateGameActivity.class, pick.intent).setup().get();
        EditText typed = picker.findViewById(R.id.top_title);
        typed.setText("Go");
        // The done action on the typed title returns it as the picker's result and closes the
        // picker.
        typed.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(picker.isFinishing());
        shadowOf(details).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Go", ((TextView) details.findViewById(R.id.et_video_game)).getText().toString());

        // A fresh picker lists the earlier name as its only history entry, and tapping it returns
        // it under the game extra.
        Activity again = Robolectric.buildActivity(FileUpdateGameActivity.class).setup().get();
        ListView history = again.findViewById(R.id.list_name_history);
        assertEquals(1, history.getCount());
        shadowOf(history).performItemClick(0);
        assertEquals("Go", shadowOf(again).getResultIntent().getStringExtra("game"));

        EditText next = Robolectric.buildActivity(FileUpdateGameActivity.class).setup().get().findViewById(R.id.top_title);
        next.setText("Chess");
        next.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Waits for pending apply() writes so the preferences file on disk holds both names.
        QueuedWork.waitToFinish();
        String stored = new String(Files.readAllBytes(new File(app().getDataDir(), "shared_prefs/myscreen.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(stored.contains(">Go<") && stored.contains(">Chess<"));
    }
}
