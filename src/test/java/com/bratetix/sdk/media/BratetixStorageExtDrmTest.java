/*
 * Robolectric tests of BratetixStorage with EXT_DRM_CONTENT, run against a mock server whose
 * media-info JSON points at a DASH manifest. setUp clears the singletons by reflection, opens the
 * storage with a nonzero native handle and records listener events as strings. The tests then load
 * the media info, download through the DASH path and check the files on disk, the database row and
 * the event order. They also cover failures, unload, and remove while a download is running.
 */
package com.bratetix.sdk.media;

import static com.bratetix.sdk.media.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.content.BratetixContentDBHelper;
import com.bratetix.sdk.media.content.PallyconDownloader;
import com.bratetix.sdk.media.util.ErrorReportHandler;
import com.bratetix.sdk.media.util.Utils;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
public class BratetixStorageExtDrmTest {
    private Context context;
    private TestServer server;
    private String root;
    private BratetixStorage storage;
    /**
     * Filled by background download callbacks and polled by waitFor; each entry is the callback
     * name followed by one value.
     */
    private final List<String> events = new ArrayList<>();

    private final BratetixStorage.OnBratetixStorageListener listener = new BratetixStorage.OnBratetixStorageListener() {
        @Override
        public void onComplete(BratetixContent content) {
            events.add("complete " + content.isCompleted());
        }

        @Override
        public void onProgress(BratetixContent content) {
            events.add("progress " + content.getDownloadPercent());
        }

        @Override
        public void onError(BratetixContent content, int errorCode) {
            events.add("error " + errorCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The storage, error reporter and database helper are process singletons. Nulling them,
        // setting the Widevine settings flag to false, clearing the DrWvSDK listeners and
        // finishing the storage keep one test's state out of the next.
        ReflectionHelpers.setStaticField(ErrorReportHandler.class, "instance", null);
        ReflectionHelpers.setStaticField(BratetixContentDBHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PallyconDownloader.class, "mWvSettings", false);
        ((List<?>) ReflectionHelpers.getStaticField(DrWvSDK.class, "listeners")).clear();
        BratetixStorage.getInstance(context).finish();

        server = new TestServer();
        // The media URL in the resource is replaced with the mock server's manifest URL, whose
        // port changes on every run.
        JSONObject json = new JSONObject(server.resource("media_info.json"));
        json.getJSONObject("result").getJSONArray("items").getJSONObject(0).getJSONObject("file")
                .put("media_url", server.url("/dash/manifest.mpd"));
        server.serve("/media_info", json.toString());
        server.serve("/media/poster.png", "poster");
        server.serve("/media/thumb.png", "thumb");
        server.serve("/media/ko.vtt", "WEBVTT ko");
        server.serve("/media/en.vtt", "WEBVTT en");
        server.serve("/report/error", "");
        server.serveDash();
        // The root lies under the app's files dir, so the download folders live in Robolectric's
        // sandbox.
        root = new File(context.getFilesDir(), "storage").getPath();
        storage = open();
    }

    @After
    public void tearDown() throws Exception {
        storage.finish();
        BratetixContentDBHelper.getInstance(context).close();
        server.server.shutdown();
    }

    private BratetixStorage open() {
        BratetixStorage opened = BratetixStorage.getInstance(context);
        // A nonzero mInstance lets calls get past the instance check without initialize; the
        // licence test shows that with 0 they are refused.
        ReflectionHelpers.setField(opened, "mInstance", 1L);
        // setDevice must return 0 before the listener is registered and the storage is used.
        assertEquals(0, opened.setDevice(root, false));
        opened.registerBratetixStorageListener(listener);
        return opened;
    }

    private BratetixContent load() {
        BratetixContent content = new BratetixContent();
        assertEquals(0, storage.load(server.url("/media_info"), "", content));
        return content;
    }

    /**
     * DASH downloads land in the ufk-0001 folder under the media path, while the posters and
     * subtitles fetched by load go to the no-media folder named mck-0001.
     */
    private File mediaFolder() {
        return new File(Utils.getNoBratetixDownloadMediaPath(root), "ufk-0001");
    }

    @Test
    public void loadFetchesTheAssetsAndStoresTheRow() throws Exception {
        BratetixContent content = load();

        String folder = Utils.getNoBratetixDownloadNoMediaPath(root, "mck-0001");
        assertEquals(BratetixContent.ContentType.EXT_DRM_CONTENT, content.getContentType());
        assertTrue(content.isLoaded());
        assertEquals(folder + "/poster.png", content.getThumbnailPath());
        assertEquals(folder + "/thumb.png", content.getScreenShotPath());
        assertEquals("file://" + folder + "/ko.vtt", content.getSubtitleInfo().get(0).url);
        assertEquals("file://" + folder + "/en.vtt", content.getSubtitleSubInfo().get(0).url);
        assertTrue(new File(folder, "en.vtt").exists());
        assertEquals(0, content.getPlaytime());
        assertTrue(BratetixContentDBHelper.getInstance(context).getJsonString(root, "mck-0001").contains("poster.png"));

        // Loading the same content again makes exactly one request, keeps the same uri index and
        // adds no second list entry.
        int requests = server.server.getRequestCount();
        BratetixContent again = load();
        assertEquals(content.getUriIndex(), again.getUriIndex());
        assertEquals(1, storage.getDownloadContentList().size());
        assertEquals(requests + 1, server.server.getRequestCount());
    }

    @Test
    public void downloadTakesTheBestTracksAndStoresCompletion() throws Exception {
        load();
        // The download runs in the background; completion is awaited through the listener.
        assertEquals(0, storage.download("mck-0001"));
        waitFor(() -> events.contains("complete true"));

        assertTrue(events.contains("progress 100"));
        String[] files = mediaFolder().list();
        Arrays.sort(files);
        // The folder holds exactly one video, one audio and one subtitle file next to the
        // manifest, each name prefixed by its order.
        assertEquals(List.of("0_video_1500.mp4", "1_audio_128.mp4", "2_sub_ko.vtt", "manifest.mpd"), Arrays.asList(files));
        JSONObject row = new JSONObject(BratetixContentDBHelper.getInstance(context).getJsonString(root, "mck-0001"));
        JSONObject item = row.getJSONObject("result").getJSONArray("items").getJSONObject(0);
        // Completion is written back into the stored JSON: is_completed is set and local_media_url
        // holds the content key.
        assertTrue(item.getJSONObject("attr").getBoolean("is_completed"));
        assertEquals("mck-0001", item.getJSONObject("file").getString("local_media_url"));

        events.clear();
        // Downloading completed content again reports completion only later: no event within 400
        // ms of main-looper time, then exactly one complete within the next 200 ms.
        assertEquals(0, storage.download("mck-0001"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("complete true"), events);

        // Reopening reads the list back from the database with the key, completion and type
        // intact.
        storage.finish();
        storage = open();
        BratetixContent listed = storage.getDownloadContentList().get(0);
        assertEquals("mck-0001", listed.getMediaContentKey());
        assertTrue(listed.isCompleted());
        assertEquals(BratetixContent.ContentType.EXT_DRM_CONTENT, listed.getContentType());
    }

    @Test
    public void downloadFailuresReachOnErrorWithTheMappedCode() throws Exception {
        // A 500 on the audio segment is reported as -7001 and leaves the listed content marked
        // with a download error; a 404 on the manifest itself gives -8028.
        server.serve("/dash/audio_128.mp4", new MockResponse().setResponseCode(500));
        load();
        storage.download("mck-0001");
        waitFor(() -> events.contains("error -7001"));
        assertTrue(storage.getDownloadContentList().get(0).getDownloadError());

        server.serve("/dash/manifest.mpd", new MockResponse().setResponseCode(404));
        events.clear();
        storage.download("mck-0001");
        waitFor(() -> events.contains("error -8028"));
    }

    @Test
    public void unloadDeletesTheRunningDownloadAndRemoveDeletesEverything() throws Exception {
        // The video body is throttled to 500 bytes every 100 ms, so its 5000 bytes take about a
        // second and the download is still running when unload is called.
        server.serve("/dash/video_1500.mp4", new MockResponse().setBody(new okio.Buffer().write(TestServer.bytes(5000)))
                .throttleBody(500, 100, TimeUnit.MILLISECONDS));
        BratetixContent content = load();
        storage.download("mck-0001");
        waitFor(() -> !events.isEmpty());

        // Unload returns the content's uri index and deletes the media folder of the running
        // download.
        assertEquals(content.getUriIndex(), storage.unload("mck-0001"));
        waitFor(() -> !mediaFolder().exists());
        // The pause gives a stopped download time to post a late completion, which the check below
        // must not find.
        Thread.sleep(300);
        waitFor(() -> true);
        assertFalse(events.contains("complete true"));

        // Restores the unthrottled DASH responses so the next download can finish.
        server.serveDash();
        events.clear();
        storage.download("mck-0001");
        waitFor(() -> events.contains("complete true"));
        // Removing completed content deletes the media folder, the no-media folder, the database
        // row and the list entry.
        assertEquals(content.getUriIndex(), storage.remove("mck-0001"));
        waitFor(() -> !mediaFolder().exists());
        assertFalse(new File(Utils.getNoBratetixDownloadNoMediaPath(root, "mck-0001")).exists());
        assertNull(BratetixContentDBHelper.getInstance(context).getJsonString(root, "mck-0001"));
        assertTrue(storage.getDownloadContentList().isEmpty());

        server.serve("/dash/video_1500.mp4", new MockResponse().setBody(new okio.Buffer().write(TestServer.bytes(5000)))
                .throttleBody(500, 100, TimeUnit.MILLISECONDS));
        BratetixContent running = load();
        events.clear();
        storage.download("mck-0001");
        waitFor(() -> !events.isEmpty());
        // Removing content while its download is still running clears the row and the no-media
        // folder by the time remove returns.
        assertEquals(running.getUriIndex(), storage.remove("mck-0001"));
        assertNull(BratetixContentDBHelper.getInstance(context).getJsonString(root, "mck-0001"));
        assertFalse(new File(Utils.getNoBratetixDownloadNoMediaPath(root, "mck-0001")).exists());
    }
}
