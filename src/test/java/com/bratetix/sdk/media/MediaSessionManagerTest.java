/*
 * Robolectric tests for MediaSessionManager against a local TestServer: playlist sessions,
 * preloading of the next item, reads through StorageManagerDataSource driven by Media3 DataSpecs,
 * and the paths for failure, cancel and stop. setUp serves three items of 30000, 30001 and 30002
 * bytes, starts the manager and loads the items as a JSON playlist of URLs; tearDown stops the
 * manager and shuts down the server. Tests learn which items were fetched from the requests the
 * server recorded. A manager that was never started is checked for its fallback return values.
 */
package com.bratetix.sdk.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;

import com.bratetix.sdk.media.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MediaSessionManagerTest {
    /**
     * bytes(n) is a prefix of any longer bytes(m), so ITEM equals the body of item0, and item1 and
     * item2 differ from it only by extra trailing bytes.
     */
    private static final byte[] ITEM = TestServer.bytes(30000);

    private TestServer server;
    private MediaSessionManager manager;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Sizes of 30000 + i give each item a distinct length, which the getData check in
        // preloadStopsAtTheLastItemAndGetSessionLoadsOne depends on.
        for (int i = 0; i < 3; i++) server.serve("/item" + i + ".mp4", TestServer.bytes(30000 + i));
        manager = new MediaSessionManager(RuntimeEnvironment.getApplication(), null, 0);
        assertTrue(manager.start());
        assertEquals(3, manager.loadPlayList("[\"" + server.url("/item0.mp4") + "\",\"" + server.url("/item1.mp4")
                + "\",\"" + server.url("/item2.mp4") + "\"]"));
    }

    @After
    public void tearDown() throws Exception {
        manager.stop();
        server.server.shutdown();
    }

    private Set<String> requestedPaths() throws InterruptedException {
        Set<String> paths = new HashSet<>();
        // Takes recorded requests until none arrives within 500 ms; each call sees only requests
        // not taken before, and the set ignores order and repeats.
        for (RecordedRequest request; (request = server.server.takeRequest(500, TimeUnit.MILLISECONDS)) != null; ) {
            paths.add(request.getPath());
        }
        return paths;
    }

    @Test
    public void dataSourceReadsThePlaylistItemThroughMedia3() throws Exception {
        // Getting session 0 this way also preloads item 1, which is why the server sees both
        // paths.
        MediaSessionManager.ItemSession session = manager.getSessionAndPreloadNext(0, "");
        StorageManagerDataSource source = new StorageManagerDataSource(manager, session, ITEM.length);

        source.open(new DataSpec(Uri.parse("bratetix://item0")));
        assertArrayEquals(ITEM, DataSourceUtil.readToEnd(source));
        source.close();
        assertEquals(Set.of("/item0.mp4", "/item1.mp4"), requestedPaths());

        DataSource fromFactory = new StorageManagerDataSource.Factory(manager, session, ITEM.length).createDataSource();
        // The DataSpec position and length pick the byte range: first from 1000 to the end, then
        // 100 bytes starting at 500.
        fromFactory.open(new DataSpec.Builder().setUri("bratetix://item0").setPosition(1000).build());
        assertArrayEquals(Arrays.copyOfRange(ITEM, 1000, ITEM.length), DataSourceUtil.readToEnd(fromFactory));
        fromFactory.open(new DataSpec.Builder().setUri("bratetix://item0").setPosition(500).setLength(100).build());
        assertArrayEquals(Arrays.copyOfRange(ITEM, 500, 600), DataSourceUtil.readToEnd(fromFactory));

        // A declared length 10 bytes past the item's 30000 bytes ends in an EOFException once the
        // data runs out.
        StorageManagerDataSource tooLong = new StorageManagerDataSource(manager, session, ITEM.length + 10);
        tooLong.open(new DataSpec(Uri.parse("bratetix://item0")));
        assertThrows(EOFException.class, () -> DataSourceUtil.readToEnd(tooLong));
    }

    @Test
    public void preloadStopsAtTheLastItemAndGetSessionLoadsOne() throws Exception {
        // Item 2 is the last, so there is nothing after it to preload and only its path is
        // requested.
        manager.getSessionAndPreloadNext(2, "").prepare();
        assertEquals(Set.of("/item2.mp4"), requestedPaths());

        MediaSessionManager.ItemSession session = manager.getSession(1, "");
        session.prepare();
        assertTrue(session.isLoaded());
        byte[] buffer = new byte[4];
        // item1 has 30001 bytes, so asking for 4 bytes at offset 30000 returns the 1 byte that is
        // left.
        assertEquals(1, manager.getData(session.getMediaIndex(), 30000, 4, buffer));
        assertEquals(Set.of("/item1.mp4"), requestedPaths());
    }

    @Test
    public void failedCanceledAndStoppedSessions() throws Exception {
        manager.loadPlayList("[\"" + server.url("/missing.mp4") + "\"]");
        MediaSessionManager.ItemSession failed = manager.getSession(0, "");
        IOException error = assertThrows(IOException.class, failed::prepare);
        // The dispatcher's 404 for /missing.mp4 appears as code -1001 in the exception and in
        // getErrorCode, and the error string names the 404.
        assertTrue(error.getMessage().endsWith("Error Code: -1001"));
        assertEquals(-1001, manager.getErrorCode());
        assertTrue(manager.getErrorString().contains("404"));

        // At 2000 bytes per 100 ms the 30000-byte body takes about 1.5 s, and takeRequest waits
        // for the request to start, so release cancels a download in progress.
        server.serve("/slow.mp4", new MockResponse().setBody(new okio.Buffer().write(ITEM)).throttleBody(2000, 100, TimeUnit.MILLISECONDS));
        manager.loadPlayList("[\"" + server.url("/slow.mp4") + "\"]");
        MediaSessionManager.ItemSession canceled = manager.getSession(0, "");
        server.server.takeRequest(5, TimeUnit.SECONDS);
        canceled.release();
        assertFalse(canceled.isLoaded());
        assertThrows(IOException.class, canceled::prepare);
        StorageManagerDataSource source = new StorageManagerDataSource(manager, canceled, C.LENGTH_UNSET);
        // Reading through a released session fails as well, even with an unset length.
        assertThrows(IOException.class, () -> source.read(new byte[10], 0, 10));

        // At 100 bytes per 100 ms the body would take about 30 s, so prepare on item 0 blocks
        // until stop cancels it.
        server.serve("/stalled.mp4", new MockResponse().setBody(new okio.Buffer().write(ITEM)).throttleBody(100, 100, TimeUnit.MILLISECONDS));
        manager.loadPlayList("[\"" + server.url("/stalled.mp4") + "\",\"" + server.url("/item0.mp4") + "\"]");
        MediaSessionManager.ItemSession loaded = manager.getSession(1, "");
        loaded.prepare();
        MediaSessionManager.ItemSession stalled = manager.getSession(0, "");
        Throwable[] prepareError = new Throwable[1];
        Thread preparing = new Thread(() -> prepareError[0] = assertThrows(IOException.class, stalled::prepare));
        preparing.start();
        while (preparing.getState() != Thread.State.WAITING) Thread.sleep(10);
        // stop runs on its own thread, so a hang shows up as a thread still alive after 3 s
        // instead of blocking the test.
        Thread stopping = new Thread(manager::stop);
        stopping.start();
        stopping.join(3000);
        assertFalse(stopping.isAlive());
        preparing.join(3000);
        // stop makes the blocked prepare fail with a canceled message, unloads the already loaded
        // item 1, and clears the -1001 error code set earlier in this test.
        assertTrue(prepareError[0].getMessage().contains("canceled"));
        assertFalse(loaded.isLoaded());
        assertEquals(0, manager.getErrorCode());
    }

    @Test
    public void managerThatWasNeverStartedAnswersFallbacks() {
        // Before start is called, startHls returns -1000, invoke returns -1010, loadPlayList
        // returns -1, no error is set, and setCurrentTime has no effect on getPlayAt.
        MediaSessionManager idle = new MediaSessionManager(RuntimeEnvironment.getApplication(), null, 0);
        assertEquals(-1000, idle.startHls(server.url("/master.m3u8")));
        assertEquals(-1010, idle.invoke(Parcel.obtain(), Parcel.obtain()));
        assertEquals(-1, idle.loadPlayList("[]"));
        assertEquals(0, idle.getErrorCode());
        assertNull(idle.getErrorString());
        idle.setCurrentTime(5000);
        assertEquals(0, idle.getPlayAt());
    }

    @Test
    public void playerStateAndHls() {
        // getPlayAt gives the last value set, which is the seek time after setSeekedTime.
        manager.setCurrentTime(5000);
        assertEquals(5000, manager.getPlayAt());
        manager.setSeekedTime(7000);
        assertEquals(7000, manager.getPlayAt());

        manager.sendError(-5001, 3);
        assertEquals(-5001, manager.getErrorCode());
        assertTrue(manager.getErrorString().contains("-5001"));

        // A minimal master playlist with one variant is enough for startHls to return 0; a
        // playlist that answers 404 gives a negative code.
        server.serve("/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow.m3u8\n");
        assertEquals(0, manager.startHls(server.url("/master.m3u8")));
        assertTrue(manager.startHls(server.url("/missing.m3u8")) < 0);
    }
}
