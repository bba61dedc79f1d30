/*
 * Tests PallyconDownloader with the Widevine SDK, against a local server serving a DASH manifest
 * and segments. Callback events are recorded as strings in order. The tests cover completion and
 * delete, an init failure, cancellation, mapping of track-info errors, and mapping of download
 * failures to error codes. Static SDK state is reset before each test so listeners from earlier
 * tests receive no events.
 */
package com.bratetix.sdk.media.content;

import static com.bratetix.sdk.media.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bratetix.sdk.media.TestServer;
import com.bratetix.sdk.media.util.Utils;
import com.doverunner.widevine.exception.WvException;
import com.doverunner.widevine.exception.WvLicenseServerException;
import com.doverunner.widevine.model.ContentData;
import com.doverunner.widevine.model.WvEventListener;
import com.doverunner.widevine.sdk.DrWvSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
public class PallyconDownloaderTest {
    private Context context;
    private TestServer server;
    private String root;
    private BratetixContent content;
    /**
     * Each callback appends one string here, so the tests compare exact order and count.
     */
    private final List<String> events = new ArrayList<>();

    private final PallyconDownloader.Callback callback = new PallyconDownloader.Callback() {
        @Override
        public void onProgress(BratetixContent content) {
            events.add("progress");
        }

        @Override
        public void onError(BratetixContent content, int errorCode) {
            events.add("error " + errorCode);
        }

        @Override
        public void onComplete(BratetixContent content) {
            events.add("complete");
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The static settings flag and the SDK's static listener list are reset so that each test
        // starts from the same state.
        ReflectionHelpers.setStaticField(PallyconDownloader.class, "mWvSettings", false);
        ((List<?>) ReflectionHelpers.getStaticField(DrWvSDK.class, "listeners")).clear();
        server = new TestServer();
        server.serveDash();
        JSONObject json = new JSONObject(server.resource("media_info.json"));
        // Points the content's media URL at the local manifest so the download hits the test
        // server.
        json.getJSONObject("result").getJSONArray("items").getJSONObject(0).getJSONObject("file")
                .put("media_url", server.url("/dash/manifest.mpd"));
        content = new BratetixContent();
        content.setByJson(json.toString());
        root = new File(context.getFilesDir(), "storage").getPath();
    }

    @After
    public void tearDown() throws Exception {
        server.server.shutdown();
    }

    private PallyconDownloader downloader() {
        PallyconDownloader downloader = new PallyconDownloader(context, content, callback);
        // init returns 0 on success; a failure stops the test here.
        assertEquals(0, downloader.init(root));
        return downloader;
    }

    @Test
    public void downloadCompletesAndDeleteRemovesIt() throws Exception {
        PallyconDownloader downloader = downloader();
        assertFalse(downloader.isCompleted());

        downloader.download();
        waitFor(() -> events.contains("complete"));
        assertTrue(downloader.isCompleted());
        assertTrue(content.isCompleted());
        // On completion the local media URL becomes the media content key and the percent reaches
        // 100.
        assertEquals("mck-0001", content.getLocalMediaUrl());
        assertEquals(100, content.getDownloadPercent());
        // Starting a download for content that is already complete leaves the SDK's listener list
        // empty.
        downloader().download();
        assertTrue(((List<?>) ReflectionHelpers.getStaticField(DrWvSDK.class, "listeners")).isEmpty());

        downloader.delete();
        // delete removes the ufk-0001 file under the non-Bratetix download path and clears the
        // completed state.
        assertFalse(new File(Utils.getNoBratetixDownloadMediaPath(root), "ufk-0001").exists());
        assertFalse(downloader.isCompleted());
    }

    @Test
    public void initFailsWhenTheFolderCannotBeMade() throws Exception {
        File notAFolder = new File(context.getFilesDir(), "file");
        Files.write(notAFolder.toPath(), new byte[1]);
        // An existing regular file where the folder should go makes init return -8600.
        assertEquals(-8600, new PallyconDownloader(context, content, callback).init(notAFolder.getPath()));
    }

    @Test
    public void cancelStopsTheEvents() throws Exception {
        PallyconDownloader early = downloader();
        // The loop below waits until the download has posted a main-looper task, and cancel runs
        // before that task; afterwards only the manifest request has reached the server.
        early.download();
        while (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) Thread.sleep(10);
        early.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(300);
        assertEquals(1, server.server.getRequestCount());

        // The 5000-byte segment is throttled to 500 bytes per 100 ms, so the download lasts about
        // a second and can be cancelled mid-way.
        server.serve("/dash/video_1500.mp4", new MockResponse().setBody(new okio.Buffer().write(TestServer.bytes(5000)))
                .throttleBody(500, 100, TimeUnit.MILLISECONDS));
        PallyconDownloader downloader = downloader();
        downloader.download();
        waitFor(() -> !events.isEmpty());

        downloader.cancel();
        // After cancel the event count must stay the same through the wait, and the content must
        // stay incomplete.
        int count = events.size();
        Thread.sleep(1200);
        waitFor(() -> true);
        assertEquals(count, events.size());
        assertFalse(downloader.isCompleted());
    }

    @Test
    public void trackInfoFailuresAreMapped() throws Exception {
        server.serve("/dash/manifest.mpd", new MockResponse().setResponseCode(404));
        downloader().download();
        waitFor(() -> !events.isEmpty());
        server.serve("/dash/manifest.mpd", "not an mpd");
        downloader().download();
        waitFor(() -> events.size() == 2);
        // A 404 manifest maps to -8028, and an unparseable manifest maps to -8602.
        assertEquals(List.of("error -8028", "error -8602"), events);
    }

    @Test
    public void downloadFailuresAreReportedAsOneCode() throws Exception {
        // The private listener is read directly so that failures can be fed in without a real
        // download.
        WvEventListener listener = ReflectionHelpers.getField(downloader(), "mWvEventListener");
        ContentData data = new ContentData("ufk-0001", server.url("/dash/manifest.mpd"), null, null, null, null);
        listener.onFailed(data, new WvException.DrmException("drm"));
        listener.onFailed(data, new WvException.DetectedDeviceTimeModifiedException("time"));
        listener.onFailed(data, new WvException.WvLicenseCipherException("cipher"));
        listener.onFailed(data, new WvException("other"));
        listener.onFailed(data, new WvLicenseServerException(4012, "licence"));
        listener.onFailed(data, (WvException) null);
        listener.onFailed(data, (WvLicenseServerException) null);
        ContentData other = new ContentData("ufk-0002", server.url("/dash/other.mpd"), null, null, null, null);
        listener.onFailed(other, new WvException("other"));
        listener.onProgress(other, 50f, 10);
        listener.onCompleted(other);
        // Seven failures for ufk-0001 yield six events: three -7001, the license server's own
        // 4012, then two -7001. Events for ufk-0002 add nothing and leave the content incomplete.
        assertEquals(List.of("error -7001", "error -7001", "error -7001", "error 4012", "error -7001", "error -7001"), events);
        assertFalse(content.isCompleted());
    }
}
