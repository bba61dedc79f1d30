package com.bratetix.sdk.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A server on 127.0.0.1 that answers each path as the test sets it (404 otherwise), with the
 * media-info fixture whose SERVER stands for this server's host and port.
 */
public class TestServer extends Dispatcher {
    public final MockWebServer server = new MockWebServer();
    /**
     * The map is concurrent because dispatch runs on the server's threads while tests call serve;
     * serving a path again replaces its earlier response.
     */
    private final Map<String, MockResponse> responses = new ConcurrentHashMap<>();

    public TestServer() throws IOException {
        server.setDispatcher(this);
        // Port 0 lets the system pick a free port, which is read back through getPort.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    public void serve(String path, MockResponse response) {
        responses.put(path, response);
    }

    public void serve(String path, String body) {
        serve(path, new MockResponse().setBody(body));
    }

    public void serve(String path, byte[] body) {
        serve(path, new MockResponse().setBody(new okio.Buffer().write(body)));
    }

    public String resource(String name) throws IOException {
        try (InputStream in = TestServer.class.getResourceAsStream("/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("SERVER", "127.0.0.1:" + server.getPort());
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // encodedPath leaves out the query, so a request for /a?x=1 gets the response set for /a.
        String path = request.getRequestUrl().encodedPath();
        MockResponse response = responses.get(path);
        return response != null ? response : new MockResponse().setResponseCode(404);
    }

    /**
     * Runs the main looper, its clock moving on, until done or ten seconds have passed.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Both clocks must move: idleFor advances virtual time for posted tasks, and the short
            // real sleep gives background threads time to make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * The DASH fixture at /dash/manifest.mpd: two video, two audio and two text tracks, each of its
     * own size.
     */
    public void serveDash() throws IOException {
        serve("/dash/manifest.mpd", resource("manifest.mpd"));
        String[] names = {"video_800.mp4", "video_1500.mp4", "audio_64.mp4", "audio_128.mp4", "sub_ko.vtt", "sub_en.vtt"};
        int[] sizes = {3000, 5000, 700, 1100, 50, 60};
        for (int i = 0; i < names.length; i++) serve("/dash/" + names[i], bytes(sizes[i]));
    }

    public static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        // Because 31 is odd, i * 31 + 7 mod 256 runs through all 256 byte values in every 256
        // bytes; for example, i = 9 gives 286, which is stored as 30.
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31 + 7);
        return bytes;
    }
}
