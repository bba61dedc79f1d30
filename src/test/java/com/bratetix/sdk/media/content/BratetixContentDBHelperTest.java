/*
 * Tests the singleton content database helper against the media-info fixture. The tests cover
 * stripping keys on insert, keeping the first row for a repeated key, writing playback progress
 * back with set, listing by user, and deleting. Each test gets a fresh helper because setUp clears
 * the static instance before calling getInstance, and tearDown closes it.
 */
package com.bratetix.sdk.media.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bratetix.sdk.media.TestServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BratetixContentDBHelperTest {
    private BratetixContentDBHelper db;
    private String mediaInfo;

    @Before
    public void setUp() throws Exception {
        // Clearing the cached singleton makes getInstance build a new helper on this test's
        // Robolectric application, so rows from an earlier test do not leak in.
        ReflectionHelpers.setStaticField(BratetixContentDBHelper.class, "mInstance", null);
        db = BratetixContentDBHelper.getInstance(RuntimeEnvironment.getApplication());
        TestServer server = new TestServer();
        mediaInfo = server.resource("media_info.json");
        // Only the fixture text is needed, so the server is shut down as soon as it is read.
        server.server.shutdown();
    }

    @After
    public void tearDown() {
        db.close();
    }

    private JSONObject row(String user, String mck) throws Exception {
        // getJsonString returns null for a missing row (see the delete test), so this helper only
        // suits rows that exist.
        return new JSONObject(db.getJsonString(user, mck)).getJSONObject("result");
    }

    @Test
    public void insertStripsThePlayerKeysAndKeepsTheFirstRow() throws Exception {
        // insert drops version, html5player, common.mobile and common.apis.capture before storing,
        // as the assertions below check.
        db.insert("user-01", "mck-0001", new JSONObject(mediaInfo));
        JSONObject result = row("user-01", "mck-0001");
        assertFalse(result.has("version"));
        assertFalse(result.has("html5player"));
        assertFalse(result.getJSONObject("common").has("mobile"));
        assertFalse(result.getJSONObject("common").getJSONObject("apis").has("capture"));

        JSONObject second = new JSONObject(mediaInfo);
        second.getJSONObject("result").getJSONArray("items").getJSONObject(0).getJSONObject("attr").put("title", "Second");
        // The same user and key are inserted again with a new title, but get still reads "Sample
        // Lecture", so the first stored row wins.
        db.insert("user-01", "mck-0001", second);
        BratetixContent content = new BratetixContent();
        db.get("user-01", "mck-0001", content);
        assertEquals("Sample Lecture", content.getSubCourse());
    }

    @Test
    public void setStoresProgressAndCreatesExpirationInfo() throws Exception {
        JSONObject json = new JSONObject(mediaInfo);
        // Without expiration_info in the stored row, the expired flag can only come from set
        // creating that object.
        json.getJSONObject("result").getJSONArray("items").getJSONObject(0).getJSONObject("attr").remove("expiration_info");
        db.insert("user-01", "mck-0001", json);
        BratetixContent content = new BratetixContent();
        content.setByJson(mediaInfo);
        content.setDownloadPercent(40);
        content.setReceivingSize(400);
        content.setFileSize(1000);
        content.setPlaytime(90500);
        content.setContentExpired(true);
        content.setLocalMediaUrl("local");

        // set converts playtime 90500 ms to play_at 90 whole seconds, and stores is_completed
        // false at 40 percent.
        db.set("user-01", content);

        JSONObject item = row("user-01", "mck-0001").getJSONArray("items").getJSONObject(0);
        JSONObject attr = item.getJSONObject("attr");
        assertEquals(40, attr.getInt("download_percent"));
        assertEquals(400, attr.getLong("receive_size"));
        assertEquals(1000, attr.getLong("file_size"));
        assertFalse(attr.getBoolean("is_completed"));
        assertEquals(90, attr.getInt("play_at"));
        assertTrue(attr.getJSONObject("expiration_info").getBoolean("expired"));
        assertEquals("local", item.getJSONObject("file").getString("local_media_url"));
    }

    @Test
    public void listMatchesTheUserPrefixAndDeleteRemovesTheRow() throws Exception {
        db.insert("user-01", "mck-0001", new JSONObject(mediaInfo));
        db.insert("user-01", "mck-0002", new JSONObject(mediaInfo));
        db.insert("user-02", "mck-0003", new JSONObject(mediaInfo));

        assertEquals(2, db.list("user-01").size());
        // The key read back is the fixture's mck-0001, not the row key mck-0003, because list
        // builds content from the stored JSON.
        assertEquals("mck-0001", db.list("user-02").get(0).getMediaContentKey());

        // Deleting one row leaves the other row of the same user in place.
        db.delete("user-01", "mck-0002");
        assertNull(db.getJsonString("user-01", "mck-0002"));
        assertEquals(1, db.list("user-01").size());
    }
}
