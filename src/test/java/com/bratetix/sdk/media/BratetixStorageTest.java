/*
 * Robolectric tests of BratetixStorage for ordinary content, run against a mock server that serves
 * a media-info JSON, a 40000-byte media file and a 300-byte thumbnail. Each test starts from
 * cleared singletons and a storage opened with a nonzero native handle and a device root. Load,
 * download, unload, cancel and remove are checked through recorded listener events, files on disk
 * and returned codes. Further tests cover DRM refresh, live-stream detection, callbacks and LMS
 * resend, single-file downloads, the short-path media-info request, and releasing the shared
 * instance.
 */
package com.bratetix.sdk.media;

import static com.bratetix.sdk.media.TestServer.bytes;
import static com.bratetix.sdk.media.TestServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.content.BratetixContentDBHelper;
import com.bratetix.sdk.media.util.ErrorReportHandler;

import org.json.JSONArray;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class BratetixStorageTest {
    /**
     * Byte arrays of known length, so sizes in events and used-size checks can be compared with
     * them.
     */
    private static final byte[] MEDIA = bytes(40000);
    private static final byte[] THUMB = bytes(300);

    private Context context;
    private TestServer server;
    private String root;
    private BratetixStorage storage;
    /**
     * Listener events, added from background work and polled by waitFor.
     */
    private final List<String> events = new ArrayList<>();

    private final BratetixStorage.OnBratetixStorageListener listener = new BratetixStorage.OnBratetixStorageListener() {
        @Override
        public void onComplete(BratetixContent content) {
            // Records the key, completion flag and received size, for example complete mck-0001
            // true 40000.
            events.add("complete " + content.getMediaContentKey() + " " + content.isCompleted() + " " + content.getReceivedSize());
        }

        @Override
        public void onProgress(BratetixContent content) {
            events.add("progress " + content.getReceivingSize());
        }

        @Override
        public void onError(BratetixContent content, int errorCode) {
            events.add("error " + errorCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The error reporter and database helper are singletons; nulling them and finishing the
        // storage give each test a fresh start.
        ReflectionHelpers.setStaticField(ErrorReportHandler.class, "instance", null);
        ReflectionHelpers.setStaticField(BratetixContentDBHelper.class, "mInstance", null);
        BratetixStorage.getInstance(context).finish();

        server = new TestServer();
        server.serve("/media_info", server.resource("media_info.json"));
        server.serve("/media/lecture.mp4", MEDIA);
        server.serve("/media/thumb.png", THUMB);
        server.serve("/report/error", "");
        root = new File(context.getFilesDir(), "storage").getPath();
        storage = open();
    }

    @After
    public void tearDown() throws Exception {
        storage.finish();
        BratetixContentDBHelper.getInstance(context).close();
        server.server.shutdown();
    }

    /**
     * A storage behind the licence: the test sets the native handle that initialize would have.
     */
    private BratetixStorage open() {
        BratetixStorage opened = BratetixStorage.getInstance(context);
        ReflectionHelpers.setField(opened, "mInstance", 1L);
        // Opening with the same root reads back whatever an earlier storage left there.
        assertEquals(0, opened.setDevice(root, false));
        return opened;
    }

    private BratetixContent load() {
        BratetixContent content = new BratetixContent();
        assertEquals(0, storage.load(server.url("/media_info"), "", content));
        return content;
    }

    /**
     * Registers the recording listener, starts the download and waits until the last event is no
     * longer a progress event, which means a completion or an error.
     */
    private void download(String mck) throws InterruptedException {
        storage.registerBratetixStorageListener(listener);
        assertEquals(0, storage.download(mck));
        waitFor(() -> !events.isEmpty() && !events.get(events.size() - 1).startsWith("progress"));
    }

    /**
     * Serves the media-info JSON edited according to a keyword: expired flag set, expiration date
     * in the past, a second empty item, no items, or the error flag with error_code 1234. Any
     * other word serves it unchanged.
     */
    private void serveMediaInfo(String edit) throws Exception {
        JSONObject json = new JSONObject(server.resource("media_info.json"));
        JSONObject attr = json.getJSONObject("result").getJSONArray("items").getJSONObject(0).getJSONObject("attr");
        if (edit.equals("expired")) attr.getJSONObject("expiration_info").put("expired", true);
        if (edit.equals("past date")) attr.getJSONObject("expiration_info").put("expiration_date", 1000);
        if (edit.equals("two items")) json.getJSONObject("result").getJSONArray("items").put(new JSONObject());
        if (edit.equals("no items")) json.getJSONObject("result").put("items", new JSONArray());
        if (edit.equals("error")) json.put("error", true).getJSONObject("result").put("error_code", 1234);
        server.serve("/media_info", json.toString());
    }

    @Test
    public void setDeviceListsWhatAnEarlierStorageDownloaded() throws Exception {
        load();
        download("mck-0001");
        // After finish, a new open over the same root lists the earlier download with its
        // completion and file size.
        storage.finish();

        storage = open();
        assertTrue(storage.isReady());
        assertEquals(1, storage.getDownloadContentList().size());
        BratetixContent listed = storage.getDownloadContentList().get(0);
        assertEquals("mck-0001", listed.getMediaContentKey());
        assertTrue(listed.isCompleted());
        assertEquals(MEDIA.length, listed.getFileSize());
    }

    @Test
    public void setDeviceASyncTellsStartEndOrError() throws Exception {
        storage.finish();
        storage = BratetixStorage.getInstance(context);
        ReflectionHelpers.setField(storage, "mInstance", 1L);
        List<String> calls = new ArrayList<>();
        BratetixStorage.OnBratetixStorageDeviceListener deviceListener = new BratetixStorage.OnBratetixStorageDeviceListener() {
            @Override
            public void onDeviceSettingStart() {
                calls.add("start");
            }

            @Override
            public void onDeviceSettingEnd() {
                calls.add("end");
            }

            @Override
            public void onDeviceSettingError(int errorCode) {
                calls.add("error " + errorCode);
            }
        };
        // On success setDeviceASync calls start and then end, and the storage is ready afterwards.
        storage.setDeviceASync(root, false, deviceListener);
        waitFor(() -> calls.size() == 2);
        assertEquals(List.of("start", "end"), calls);
        assertTrue(storage.isReady());

        // A plain file in place of a parent folder keeps the root from being created, which is
        // reported as start then error -8463.
        File notAFolder = new File(context.getFilesDir(), "file");
        Files.write(notAFolder.toPath(), THUMB);
        calls.clear();
        storage.setDeviceASync(notAFolder.getPath() + "/root", false, deviceListener);
        waitFor(() -> calls.size() == 2);
        assertEquals(List.of("start", "error -8463"), calls);
    }

    @Test
    public void loadFillsAndListsTheContent() throws Exception {
        BratetixContent content = load();

        assertEquals("mck-0001", content.getMediaContentKey());
        assertEquals("Sample Lecture", content.getSubCourse());
        assertEquals(MEDIA.length, content.getFileSize());
        assertEquals(0, content.getUriIndex());
        assertTrue(content.isLoaded());
        // This resource's content loads as BRATETIX_CONTENT, and as the first entry it gets uri
        // index 0.
        assertEquals(BratetixContent.ContentType.BRATETIX_CONTENT, content.getContentType());
        // Load requests the media info with a download query added to the given URL.
        assertEquals("/media_info?download", server.server.takeRequest().getPath());
        assertEquals("mck-0001", storage.getDownloadContentList().get(0).getMediaContentKey());
    }

    @Test
    public void loadErrorCodes() throws Exception {
        BratetixContent content = new BratetixContent();
        // An HTTP 404 gives -8802, and getLastError carries the status.
        assertEquals(-8802, storage.load(server.url("/missing"), "", content));
        assertTrue(storage.getLastError().contains("404"));

        serveMediaInfo("two items");
        // Exactly one item is required: two items or none both give -8650.
        assertEquals(-8650, storage.load(server.url("/media_info"), "", content));
        serveMediaInfo("no items");
        assertEquals(-8650, storage.load(server.url("/media_info"), "", content));
        serveMediaInfo("error");
        // When the JSON's error flag is set, load returns the server's error_code itself.
        assertEquals(1234, storage.load(server.url("/media_info"), "", content));

        serveMediaInfo("");
        load();
        download("mck-0001");
        // Loading content that is already downloaded gives -1631.
        assertEquals(-1631, storage.load(server.url("/media_info"), "", content));

        ReflectionHelpers.setField(storage, "mInstance", 0L);
        // With no native handle, load is refused with -8613.
        assertEquals(-8613, storage.load(server.url("/media_info"), "", content));
    }

    @Test
    public void downloadTellsRegisteredListenersAndCachesTheThumbnail() throws Exception {
        List<String> others = new ArrayList<>();
        BratetixStorage.OnBratetixStorageListener unregistered = new BratetixStorage.OnBratetixStorageListener() {
            public void onComplete(BratetixContent content) { others.add("complete"); }
            public void onProgress(BratetixContent content) { others.add("progress"); }
            public void onError(BratetixContent content, int errorCode) { others.add("error"); }
        };
        storage.registerBratetixStorageListener(unregistered);
        // Registering and then unregistering a listener leaves it out of every later event.
        storage.unregisterBratetixStorageListener(unregistered);
        List<String> thumbnails = new ArrayList<>();
        storage.registerBratetixPlayerThumbnailListener((index, errorCode, path) -> thumbnails.add(index + " " + errorCode + " " + path));

        load();
        download("mck-0001");

        // Progress reaches the full 40000 bytes, and the last event is the completion.
        assertTrue(events.contains("progress " + MEDIA.length));
        assertEquals("complete mck-0001 true " + MEDIA.length, events.get(events.size() - 1));
        assertTrue(others.isEmpty());
        File downloaded = new File(storage.getDownloadContentList().get(0).getScreenShotPath());
        assertArrayEquals(THUMB, Files.readAllBytes(downloaded.toPath()));
        // The screenshot is cached along with the download and reported once to the thumbnail
        // listener, with index 0, error 0 and its path.
        assertEquals(List.of("0 0 " + downloaded.getPath()), thumbnails);
        // Used sizes count the media under TYPE_DOWNLOAD and the thumbnail under TYPE_CACHE, with
        // TYPE_ALL their sum of 40300; clearCache brings the cache part to 0.
        assertEquals(MEDIA.length, storage.getUsedSize(BratetixStorage.TYPE_DOWNLOAD));
        assertEquals(THUMB.length, storage.getUsedSize(BratetixStorage.TYPE_CACHE));
        assertEquals(MEDIA.length + THUMB.length, storage.getUsedSize(BratetixStorage.TYPE_ALL));

        storage.clearCache();
        assertEquals(0, storage.getUsedSize(BratetixStorage.TYPE_CACHE));
    }

    @Test
    public void downloadErrors() throws Exception {
        // An unknown key is refused at once with -8638.
        assertEquals(-8638, storage.download("unknown"));

        server.serve("/media/lecture.mp4", new MockResponse().setResponseCode(500));
        load();
        download("mck-0001");
        // A 500 on the media file gives a single error -8602 with no progress or completion, and
        // the listed content is marked with a download error.
        assertEquals(List.of("error -8602"), events);
        assertTrue(storage.getDownloadContentList().get(0).getDownloadError());
    }

    @Test
    public void unloadCancelAndRemove() throws Exception {
        load();
        // Throttled to 4000 bytes every 100 ms, so the 40000 bytes take about a second and
        // cancelLoad arrives mid-download.
        server.serve("/media/lecture.mp4", new MockResponse().setBody(new okio.Buffer().write(MEDIA)).throttleBody(4000, 100, TimeUnit.MILLISECONDS));
        storage.registerBratetixStorageListener(listener);
        storage.download("mck-0001");
        waitFor(() -> !events.isEmpty());
        storage.cancelLoad();
        // The event count is taken after one pause and compared after another: no event arrives
        // once the cancel settles, and the last event is not a completion.
        Thread.sleep(300);
        waitFor(() -> true);
        int afterCancel = events.size();
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals(afterCancel, events.size());
        assertFalse(events.get(events.size() - 1).startsWith("complete"));

        // Unloading the cancelled content returns its uri index 0 and marks it not loaded; an
        // unknown key gives -8613.
        assertEquals(0, storage.unload("mck-0001"));
        assertFalse(storage.getDownloadContentList().get(0).isLoaded());
        assertEquals(-8613, storage.unload("unknown"));

        server.serve("/media/lecture.mp4", MEDIA);
        events.clear();
        download("mck-0001");
        // The downloaded file sits one folder below root/download; getDownloadBratetixContent
        // finds the content by that exact path and returns null for any other path.
        String path = new File(root, "download").listFiles()[0].listFiles()[0].getPath();
        assertTrue(new File(path).exists());
        assertEquals("mck-0001", storage.getDownloadBratetixContent(path).getMediaContentKey());
        assertNull(storage.getDownloadBratetixContent(path + ".other"));

        // Remove deletes the file and the list entry; a second remove of the same key gives -8613.
        assertEquals(0, storage.remove("mck-0001"));
        assertFalse(new File(path).exists());
        assertTrue(storage.getDownloadContentList().isEmpty());
        assertEquals(-8613, storage.remove("mck-0001"));
    }

    @Test
    public void getBratetixContentCopiesTheListedContent() throws Exception {
        load();
        BratetixContent content = new BratetixContent();
        // getBratetixContent fills the given object from the listed content with that key, and
        // returns false for an unknown key.
        assertTrue(storage.getBratetixContent(content, "mck-0001"));
        assertEquals("Sample Lecture", content.getSubCourse());
        assertTrue(content.isLoaded());
        assertFalse(storage.getBratetixContent(content, "unknown"));
    }

    @Test
    public void networkTimeoutReachesTheEngine() throws Exception {
        // The headers are held back for 2 seconds. With the timeout set by setNetworkTimeout(1,
        // 0), the load fails with -8802 and the last error mentions a timeout; imeout matches
        // either capitalization.
        server.serve("/slow", new MockResponse().setBody("{}").setHeadersDelay(2, TimeUnit.SECONDS));
        storage.setNetworkTimeout(1, 0);
        assertEquals(-8802, storage.load(server.url("/slow"), "", new BratetixContent()));
        assertTrue(storage.getLastError().contains("imeout"));
    }

    @Test
    public void updateDownloadDRMInfoRefreshesExpiredContent() throws Exception {
        List<String> calls = new ArrayList<>();
        BratetixPlayerDRMUpdateListener updateListener = new BratetixPlayerDRMUpdateListener() {
            public void onDRMUpdateStart() { calls.add("start"); }
            public void onDRMUpdateProcess(String request, String response) { calls.add("process " + response); }
            public void onDRMUpdateComplete() { calls.add("complete"); }
        };
        List<String> drm = new ArrayList<>();
        storage.registerBratetixPlayerDRMListener(new BratetixPlayerDRMListener() {
            public void onDRM(String request, String response) { drm.add(request + " -> " + response); }
            public void onDRMInfo(BratetixContent content, int info) { drm.add("info " + content.getMediaContentKey() + " " + info); }
        });

        // With nothing listed, only onDRMUpdateComplete is called, and before the call returns.
        storage.updateDownloadDRMInfo(updateListener, false);
        assertEquals(List.of("complete"), calls);

        // Expired content is refreshed in the background. start comes first, then complete and one
        // process event in either order. The single onDRM call's text includes the key and expired
        // false, and the listed content is no longer expired.
        serveMediaInfo("expired");
        load();
        assertTrue(storage.getDownloadContentList().get(0).isContentExpirated());
        calls.clear();
        storage.updateDownloadDRMInfo(updateListener, false);
        waitFor(() -> calls.size() == 3);
        assertEquals("start", calls.get(0));
        assertTrue(calls.contains("complete"));
        assertTrue(calls.get(1).startsWith("process ") || calls.get(2).startsWith("process "));
        assertEquals(1, drm.size());
        assertTrue(drm.get(0).contains("\"media_content_key\":\"mck-0001\"") && drm.get(0).contains("\"expired\":false"));
        assertFalse(storage.getDownloadContentList().get(0).isContentExpirated());

        calls.clear();
        // A key list that matches no listed content again gives only complete, before the call
        // returns.
        storage.updateDownloadDRMInfo(updateListener, new ArrayList<>(List.of("other")));
        assertEquals(List.of("complete"), calls);

        // Content whose expiration date has passed is reported through onDRMInfo with info 0 and
        // dropped from the list.
        serveMediaInfo("past date");
        load();
        calls.clear();
        drm.clear();
        storage.updateDownloadDRMInfo(updateListener, new ArrayList<>(List.of("mck-0001")));
        waitFor(() -> calls.contains("complete") && !drm.isEmpty());
        assertEquals(List.of("info mck-0001 0"), drm);
        assertTrue(storage.getDownloadContentList().isEmpty());
    }

    @Test
    public void checkLiveStreamTellsLiveFromVod() throws Exception {
        server.serve("/live.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6,\na.ts\n");
        server.serve("/vod.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6,\na.ts\n#EXT-X-ENDLIST\n");
        // A playlist without EXT-X-ENDLIST counts as live (1) and one with it as VOD (0); a 404
        // gives a negative code.
        assertEquals(1, storage.checkLiveStream(server.url("/live.m3u8")));
        assertEquals(0, storage.checkLiveStream(server.url("/vod.m3u8")));
        assertTrue(storage.checkLiveStream(server.url("/missing.m3u8")) < 0);
    }

    @Test
    public void sendCallbackSendsTheUserAgentAndTellsTheAnswer() throws Exception {
        server.serve("/callback", "ok");
        List<String> calls = new ArrayList<>();
        storage.registerBratetixPlayerCallbackListener((request, response) -> calls.add(request + " " + response));

        storage.sendCallback("customer-1", server.url("/callback?k=1"));

        RecordedRequest request = server.server.takeRequest(5, TimeUnit.SECONDS);
        // The User-Agent starts with BratetixPlayer Android/ and ends with the version, the
        // customer id passed in and kp-mobile/-. The callback listener then gets the URL and the
        // body ok.
        assertTrue(request.getHeader("User-Agent").startsWith("BratetixPlayer Android/"));
        assertTrue(request.getHeader("User-Agent").endsWith(" 3.1.1_r7/customer-1 kp-mobile/-"));
        waitFor(() -> !calls.isEmpty());
        assertEquals(List.of(server.url("/callback?k=1") + " ok"), calls);
    }

    @Test
    public void getCallbackAnswersAndKeepsFailedPostsForSendStoredLMS() throws Exception {
        server.serve("/lms", "saved");
        List<String> lms = new ArrayList<>();
        storage.registerBratetixPlayerLMSListener((request, response) -> lms.add(request + " " + response));

        // A successful getCallback returns the response body and tells the LMS listener both the
        // posted data and the answer.
        assertEquals("saved", storage.getCallback("customer-1", server.url("/lms"), "progress=10"));
        waitFor(() -> !lms.isEmpty());
        assertEquals(List.of("progress=10 saved"), lms);

        server.serve("/lms", new MockResponse().setResponseCode(503));
        // A 503 makes getCallback return null, and the posted data is kept for a later resend.
        assertNull(storage.getCallback("customer-1", server.url("/lms"), "progress=20"));

        server.serve("/lms", "saved");
        List<String> results = new ArrayList<>();
        // sendStoredLMS resends what was kept and reports status 1 with error 0.
        storage.sendStoredLMS((status, errorCode) -> results.add(status + " " + errorCode));
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of("1 0"), results);
        // The first two recorded requests are the earlier posts; the third is the resend of
        // progress=20.
        server.server.takeRequest();
        server.server.takeRequest();
        assertEquals("progress=20", server.server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void downloadFileAndThumbnail() throws Exception {
        File saved = new File(context.getFilesDir(), "thumb.png");
        List<String> thumbnails = new ArrayList<>();
        storage.registerBratetixPlayerThumbnailListener((index, errorCode, path) -> thumbnails.add(index + " " + errorCode + " " + path));

        // downloadThumbnail returns 0, writes the bytes to the path and tells the thumbnail
        // listener index 0. A failed downloadFile returns a negative code and adds nothing to that
        // listener's list.
        assertEquals(0, storage.downloadThumbnail(server.url("/media/thumb.png"), saved.getPath()));
        assertArrayEquals(THUMB, Files.readAllBytes(saved.toPath()));
        assertTrue(storage.downloadFile(server.url("/missing.png"), saved.getPath() + "2") < 0);
        assertEquals(List.of("0 0 " + saved.getPath()), thumbnails);

        ReflectionHelpers.setField(storage, "mInstance", 0L);
        // Without a native handle, downloadFile returns -1000.
        assertEquals(-1000, storage.downloadFile(server.url("/media/thumb.png"), saved.getPath()));
    }

    @Test
    public void getMediaInfoJsonRewritesTheShortPath() throws Exception {
        server.serve("/si", "{\"error\":false}");
        // A request to /s goes out as /si with the same query, and the body comes back unchanged.
        assertEquals("{\"error\":false}", storage.getMediaInfoJson(Uri.parse(server.url("/s?key=abc"))));
        assertEquals("/si?key=abc", server.server.takeRequest().getPath());

        // Any other path throws InvalidParamError; decrypt of this input gives an empty string;
        // without a handle, NotInitializedError is thrown.
        assertThrows(BratetixStorage.InvalidParamError.class, () -> storage.getMediaInfoJson(Uri.parse(server.url("/other?key=abc"))));
        assertEquals("", storage.decrypt("encrypted"));
        ReflectionHelpers.setField(storage, "mInstance", 0L);
        assertThrows(BratetixStorage.NotInitializedError.class, () -> storage.getMediaInfoJson(Uri.parse(server.url("/s?key=abc"))));
    }

    @Test
    public void releaseInstanceFinishesWithTheLastHolder() throws Exception {
        BratetixStorage second = BratetixStorage.getInstance(context);
        // getInstance hands back the same object to every caller.
        assertTrue(second == storage);
        Thread release = new Thread(second::releaseInstance);
        // The release thread stays blocked for 300 ms while this test holds the BratetixStorage
        // class lock, and finishes once the lock is let go.
        synchronized (BratetixStorage.class) {
            // as a getInstance in progress holds it: the count waits for it
            release.start();
            release.join(300);
            assertTrue(release.isAlive());
        }
        release.join(5000);
        // One release leaves the storage ready because another holder remains. The next release
        // finishes it and clears the native handle, so the next getInstance creates a new object.
        assertTrue(storage.isReady());
        storage.releaseInstance();
        assertFalse(storage.isReady());
        assertEquals(0, storage.getNativeInstance());
        assertTrue(BratetixStorage.getInstance(context) != storage);
    }
}
