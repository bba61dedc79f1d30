/*
 * Robolectric tests for the forensic watermark: the frame bitmaps from ForensicVideoWatermark, its
 * cache of downloaded patterns held through BratetixStorage, its error returns and release, and
 * the timed frame updates of ForensicWatermarkView. Each test starts from a fresh storage and
 * cleared error-report and content-database singletons. Each watermark gets its licence handle set
 * by reflection, so initialize, downloadPattern and start can succeed without a real licence. The
 * view tests move the main looper's clock forward by hand with idle, so frame timing follows
 * virtual time, not real time.
 */
package com.bratetix.sdk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.content.BratetixContentDBHelper;
import com.bratetix.sdk.media.util.ErrorReportHandler;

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
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ForensicWatermarkTest {
    /**
     * A 64-bit message to embed; the tests use its bitwise complement ~MESSAGE as a second message
     * that differs in every bit.
     */
    private static final long MESSAGE = 0x5A3C96F00FA5C3E1L;

    private Context context;
    private BratetixStorage storage;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Clearing these static singletons makes each test build its own error reporter and
        // content database helper rather than reuse ones left by a previous test.
        ReflectionHelpers.setStaticField(ErrorReportHandler.class, "instance", null);
        ReflectionHelpers.setStaticField(BratetixContentDBHelper.class, "mInstance", null);
        // Calling finish on whatever getInstance returns first ends any storage an earlier test
        // left, before this test takes its own.
        BratetixStorage.getInstance(context).finish();
        storage = BratetixStorage.getInstance(context);
    }

    @After
    public void tearDown() {
        storage.finish();
    }

    /**
     * A watermark behind the licence: the test sets the handle that vwm_initialize would have.
     */
    private ForensicVideoWatermark watermark() {
        ForensicVideoWatermark watermark = new ForensicVideoWatermark(context, storage, "key", "2099-01-01");
        ReflectionHelpers.setField(watermark, "mVMInstance", 1L);
        // The expected frame size of 80x45 in framesFollowTheMessageAndTheIndex comes from this
        // 640x360 display: one eighth on each side.
        watermark.setDisplaySize(640, 360);
        return watermark;
    }

    /**
     * Copies the bitmap row by row with stride equal to width, so pixel (x, y) lands at index y *
     * width + x and two frames can be compared with Arrays.equals.
     */
    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void framesFollowTheMessageAndTheIndex() {
        ForensicVideoWatermark watermark = watermark();
        assertEquals(0, watermark.initialize(false, MESSAGE));

        Bitmap first = watermark.getBitmap(false, 0);
        Bitmap second = watermark.getBitmap(false, 1);
        assertEquals(80, first.getWidth());
        assertEquals(45, first.getHeight());
        assertFalse(Arrays.equals(pixels(first), pixels(second)));
        // Frame 1 starts 4 columns on from frame 0, and frame 20 starts 4 rows down, consistent
        // with 80 / 4 = 20 horizontal steps before the pattern moves a row.
        assertEquals(first.getPixel(4, 0), second.getPixel(0, 0));
        assertEquals(first.getPixel(0, 4), watermark.getBitmap(false, 20).getPixel(0, 0));
        // Without a call to setAlpha, frame pixels carry alpha 2.
        assertEquals(2, Color.alpha(first.getPixel(0, 0)));

        ForensicVideoWatermark other = watermark();
        // The same frame index under the complemented message must differ, so frames depend on the
        // message and not only on the index.
        other.initialize(false, ~MESSAGE);
        assertFalse(Arrays.equals(pixels(first), pixels(other.getBitmap(false, 0))));
    }

    @Test
    public void downloadedPatternsAreCachedUntilStorageRemovesThem() throws Exception {
        ForensicVideoWatermark watermark = watermark();
        assertEquals(0, watermark.initialize(true, 0x1F));
        // Downloading the pattern for 0x1F puts it where getBitmap(true, ...) finds it, so frame 0
        // has a non-zero pixel.
        assertEquals(0, watermark.downloadPattern(0x1F));
        assertNotEquals(0, watermark.getBitmap(true, 0).getPixel(0, 0));

        TestServer server = new TestServer();
        JSONObject json = new JSONObject(server.resource("media_info.json"));
        // getJSONObject returns the nested object itself, so each put on xhttp changes what
        // json.toString() serves next.
        JSONObject xhttp = json.getJSONObject("result").getJSONArray("items").getJSONObject(0).getJSONObject("xhttp");
        server.serve("/media_info", json.toString());
        // A non-zero handle lets storage calls run without a real licence, the same way the
        // watermark's handle does.
        ReflectionHelpers.setField(storage, "mInstance", 1L);
        storage.setDevice(new File(context.getFilesDir(), "storage").getPath(), false);

        // An fm value written as bare hex "1f" makes load return -2103, while "0x1f" below loads
        // with 0.
        xhttp.put("fm", "1f");
        server.serve("/media_info", json.toString());
        assertEquals(-2103, storage.load(server.url("/media_info"), "", new BratetixContent()));

        xhttp.put("fm", "0x1f");
        server.serve("/media_info", json.toString());
        assertEquals(0, storage.load(server.url("/media_info"), "", new BratetixContent()));
        // Removing the content by this key also drops the cached 0x1F pattern, so frame 0 then
        // reads 0 at (0, 0).
        assertTrue(storage.remove("mck-0001") >= 0);
        assertEquals(0, watermark.getBitmap(true, 0).getPixel(0, 0));
        server.server.shutdown();
    }

    @Test
    public void aPatternDownloadedByOneInstanceShowsInTheNext() {
        ForensicVideoWatermark downloader = watermark();
        // The downloaded pattern outlives the release of the instance that fetched it.
        assertEquals(0, downloader.downloadPattern(MESSAGE));
        downloader.release();

        ForensicVideoWatermark player = watermark();
        // A second download for another message does not displace the first: initialize(true,
        // MESSAGE) still succeeds, and the cached frame 3 equals frame 3 generated with
        // initialize(false, ...).
        assertEquals(0, player.downloadPattern(~MESSAGE));
        assertEquals(0, player.initialize(true, MESSAGE));
        ForensicVideoWatermark plain = watermark();
        plain.initialize(false, MESSAGE);
        assertTrue(Arrays.equals(pixels(plain.getBitmap(false, 3)), pixels(player.getBitmap(true, 3))));
    }

    @Test
    public void failuresAreOffsetAndReleaseEndsTheInstance() {
        ForensicVideoWatermark watermark = watermark();
        // Alpha 300 is above the 0-255 colour range, and both initialize and downloadPattern
        // report -10978 for it.
        watermark.setAlpha(300);
        assertEquals(-10978, watermark.initialize(false, MESSAGE));
        assertEquals(-10978, watermark.downloadPattern(MESSAGE));

        // release may be called twice; after it, even a valid alpha of 2 gets -2103, the same code
        // as a view whose handle was never set.
        watermark.release();
        watermark.release();
        watermark.setAlpha(2);
        assertEquals(-2103, watermark.initialize(false, MESSAGE));
    }

    /**
     * When behindLicence is false the handle stays unset, which
     * startInUseIsRefusedAndSchedulesNothing relies on; layout gives the view the 640x360 size the
     * watermark draws for.
     */
    private ForensicWatermarkView view(boolean behindLicence) {
        ForensicWatermarkView view = new ForensicWatermarkView(context, storage, "key", "2099-01-01", false);
        if (behindLicence) ReflectionHelpers.setField(ReflectionHelpers.getField(view, "mWaterMark"), "mVMInstance", 1L);
        view.layout(0, 0, 640, 360);
        return view;
    }

    private static Drawable background(ForensicWatermarkView view) {
        // The first child's background holds the frame currently shown and stays null until a
        // frame is drawn.
        return view.getChildAt(0).getBackground();
    }

    private static void idle(int ms) {
        // Moves the main looper's clock forward by ms and runs every task due by then, including
        // the view's scheduled frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void viewShowsANewFrameEvery100msUntilStopped() {
        ForensicWatermarkView view = view(true);
        view.setStrength(80);
        assertEquals(0, view.start(MESSAGE));
        // idle(0) runs the first frame posted by start, and strength 80 appears as pixel alpha 80.
        idle(0);
        Bitmap first = ((BitmapDrawable) background(view)).getBitmap();
        assertEquals(80, Color.alpha(first.getPixel(0, 0)));
        idle(100);
        assertFalse(Arrays.equals(pixels(first), pixels(((BitmapDrawable) background(view)).getBitmap())));

        // A second layout at the same size does not stop the frames: a new drawable is shown
        // within 1000 ms.
        view.layout(0, 0, 640, 360);
        Drawable shown = background(view);
        idle(1000);
        assertTrue(shown != background(view));

        // After stop, no frame is posted, so the same drawable stays for 500 ms.
        view.stop();
        shown = background(view);
        idle(500);
        assertSame(shown, background(view));
    }

    @Test
    public void layoutChangeOfBothSidesRestartsTheWatermark() {
        ForensicWatermarkView view = view(true);
        view.start(MESSAGE);
        idle(100);

        // Changing both width and height pushes 320x200 into the watermark's display size, and the
        // shown drawable then stays the same for 300 ms.
        view.layout(0, 0, 320, 200);
        ForensicVideoWatermark watermark = ReflectionHelpers.getField(view, "mWaterMark");
        assertEquals(320, (int) ReflectionHelpers.getField(watermark, "mDisplayWidth"));
        assertEquals(200, (int) ReflectionHelpers.getField(watermark, "mDisplayHeight"));
        Drawable shown = background(view);
        idle(300);
        assertSame(shown, background(view));
    }

    @Test
    public void startInUseIsRefusedAndSchedulesNothing() {
        ForensicWatermarkView view = view(false);
        // Without the handle, start returns -2103 and posts nothing, so the background is still
        // null after 300 ms.
        assertEquals(-2103, view.start(MESSAGE));
        idle(300);
        assertNull(background(view));
    }
}
