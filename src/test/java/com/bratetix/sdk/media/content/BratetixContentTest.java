/*
 * Tests the ways BratetixContent is filled. setByJson reads the media-info fixture; the parcel
 * constructor, setForDownload and setForPlay read a Parcel in a fixed order. The tests also cover
 * copy and BratetixBookmark parsing. The helper edited changes one fixture value so that a single
 * parsing rule can be checked, and parcel builds a Parcel whose values must match the reader's
 * order exactly.
 */
package com.bratetix.sdk.media.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.bratetix.sdk.media.TestServer;
import com.bratetix.sdk.media.os.Parcel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class BratetixContentTest {
    private String mediaInfo;
    private String server;

    @Before
    public void setUp() throws Exception {
        TestServer testServer = new TestServer();
        mediaInfo = testServer.resource("media_info.json");
        // The URLs expected from the fixture are built on this base, for example server +
        // "media/poster.png".
        server = testServer.url("/");
        testServer.server.shutdown();
    }

    private BratetixContent fromJson(String json) {
        BratetixContent content = new BratetixContent();
        content.setByJson(json);
        return content;
    }

    /**
     * The fixture with one value changed: path is a dotted path below the item, or below common.
     */
    private String edited(String path, Object value) throws Exception {
        JSONObject json = new JSONObject(mediaInfo);
        // A path such as "common.env.client_user_id" walks from result through common and env. Any
        // other path, such as "attr.title", walks from items[0] and ends at key title.
        JSONObject node = path.startsWith("common.") ? json.getJSONObject("result")
                : json.getJSONObject("result").getJSONArray("items").getJSONObject(0);
        String[] keys = path.split("\\.");
        // Only the keys before the last are walked, and a missing intermediate object throws
        // JSONException.
        for (int i = 0; i < keys.length - 1; i++) node = node.getJSONObject(keys[i]);
        // A null value removes the key, which is how a missing required field is produced.
        if (value == null) node.remove(keys[keys.length - 1]);
        else node.put(keys[keys.length - 1], value);
        return json.toString();
    }

    /**
     * Writes strings as byte arrays, Integers as ints and Longs as longs, in order.
     */
    private static Parcel parcel(Object... values) {
        Parcel parcel = Parcel.obtain();
        for (Object value : values) {
            // Any value that is not a String or Long is cast to Integer, so flags must be passed
            // as 1 or 0; a Boolean would throw ClassCastException.
            if (value instanceof String) parcel.writeByteArray(((String) value).getBytes(StandardCharsets.UTF_8));
            else if (value instanceof Long) parcel.writeLong((Long) value);
            else parcel.writeInt((Integer) value);
        }
        // The Parcel is rewound so the reader starts at the first written value.
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void setByJsonReadsTheMediaInfo() throws Exception {
        BratetixContent content = fromJson(mediaInfo);

        assertEquals(BratetixContent.ContentType.EXT_DRM_CONTENT, content.getContentType());
        assertEquals("Sample Lecture", content.getSubCourse());
        assertEquals("mck-0001", content.getMediaContentKey());
        // The expected value is the MD5 of the key as 32 lowercase hex digits; %032x keeps the
        // leading zeros that BigInteger would drop.
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("mck-0001".getBytes()))),
                content.getMediaContentKeyMD5());
        assertEquals("mpk-0001", content.getChannelKey());
        assertEquals(server + "media/poster.png", content.getOriginThumbnailPath());
        assertEquals(server + "media/thumb.png", content.getScreenShotPath());
        assertEquals(12000, content.getPlaytime());
        assertEquals(5, content.getStartAt());
        assertEquals(100, content.getPlaySectionEnd());
        assertEquals(50, content.getRepeatPlaySectionEnd());
        assertEquals(360, content.getVideoHeight());
        assertTrue(content.getForceNScreen());
        assertEquals(3, content.getMaxPlaybackRate());
        assertTrue(content.getDisableTvOut());
        assertEquals(server + "ual/report/error", content.getUalErrorReportUrl());
        assertEquals(server + "report/error", content.getErrorReportUrl());
        assertEquals(server + "qoe/session", content.getQoeSessionUrl());
        assertEquals(server + "qoe/network", content.getQoeNetworkUrl());
        assertEquals("qoe-secret", content.getQoeSecretKey());
        assertEquals(server + "stats/android", content.getActionStatsUrl());
        // The pairs come out in this fixed order, with the device model inserted between the m and
        // sdk pairs.
        assertEquals("msi=7&cpk=cpk-01&mck=mck-0001&mci=42&pfkey=epk-01&m=node-01&model=" + Build.MODEL
                + "&sdk=3.1.1_r7&st=vod&uid=user-01", content.getErrorAdditionalInfo());
        assertEquals(10, content.getSkipSec());
        assertTrue(content.isThumbnailDownloadSync());
        assertEquals("user-01", content.getVideoWaterMarkCode());
        assertEquals(0xFF0000, content.getVideoWaterMarkFontColor());
        assertEquals(9, content.getVideoWaterMarkSpace());
        assertEquals("#336699", new JSONObject(content.getSkinString()).getString("color"));
        assertEquals("room-1", content.getChattingInfo().roomId);
        assertTrue(content.getChattingInfo().isAnonymous);
        assertEquals(server + "chat/main", content.getChattingInfo().mainUrl);
        assertEquals(server + "media/ko.vtt", content.getSubtitleInfo().get(0).url);
        assertTrue(content.getSubtitleSubInfo().get(0).ai);
        assertEquals("SITE-01", content.getCencSiteId());
        assertEquals("pallycon-customdata-v2", content.getLicenseKey());
        assertEquals("token-01", content.getLicenseToken());
        assertEquals(server + "next", content.getNextEpisodeCallbackUrl());
        assertEquals("uid=user-01&mck=mck-0001&epk=epk-01&v=alpha&season=2", content.getNextEpisodeCallbackData());
        assertEquals(15, content.getNextEpisodeShowTime());
        assertFalse(content.hasForensicWaterMark());
        // Even with type EXT_DRM_CONTENT, isDrm is false for this fixture.
        assertFalse(content.isDrm());
    }

    @Test
    public void setByJsonRules() throws Exception {
        // With an empty protocol, the UAL URL is still the server-based one.
        assertEquals(server + "ual/report/error", fromJson(edited("common.apis.domains.protocol", "")).getUalErrorReportUrl());
        // code_kind "vwm" switches the watermark code from the user id to "vwm-code".
        assertEquals("vwm-code", fromJson(edited("attr.video_watermarking_code_policy.code_kind", "vwm")).getVideoWaterMarkCode());
        assertNull(fromJson(edited("attr.chatting.is_visible", false)).getChattingInfo());
        // An empty client_user_id drops the uid pair entirely.
        assertFalse(fromJson(edited("common.env.client_user_id", "")).getErrorAdditionalInfo().contains("uid="));
        assertTrue(fromJson(edited("xhttp.fm", "1f")).hasForensicWaterMark());
        // The literal string "NULL" counts as no forensic watermark, while "1f" turns it on.
        assertFalse(fromJson(edited("xhttp.fm", "NULL")).hasForensicWaterMark());

        BratetixContent content = fromJson(mediaInfo);
        String before = content.toString();
        // A response carrying an error leaves every field unchanged, which is checked by comparing
        // toString before and after.
        content.setByJson("{\"error\":true}");
        assertEquals(before, content.toString());
        // A missing attr.title makes setByJson throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> fromJson(edited("attr.title", null)));
    }

    @Test
    public void parcelConstructorAndDownloadLayoutsReadInWriterOrder() {
        // The constructor layout is 11 strings, then ints and two longs (500L receiving size,
        // 1000L file size), then 5 strings. A value of the wrong width would shift every field
        // after it.
        BratetixContent listed = new BratetixContent(parcel("Co", "Course", "Title", "T", "th", "ss", "md5", "mck-9", "ufk-9", "syn", "det",
                4, 1000, 2, 300, 500L, 1000L, 50, 1, 1700000000, 5, 3, 100, 60, 1, 0, 1, 640, 360, 900,
                "cpk", "name", "ual", "err", "a=1"));
        assertEquals("Co", listed.getCompany());
        assertEquals("mck-9", listed.getMediaContentKey());
        assertEquals(500, listed.getReceivingSize());
        assertEquals(1000, listed.getFileSize());
        assertTrue(listed.isCompleted());
        assertTrue(listed.isAudioFile());
        assertEquals(900, listed.getBitrate());
        // The parcel constructor appends the device model to the error info, unlike setForPlay
        // below.
        assertEquals("a=1&model=" + Build.MODEL, listed.getErrorAdditionalInfo());
        assertTrue(listed.isDrm());

        BratetixContent content = fromJson(mediaInfo);
        // setForDownload reads the same prefix and then six more values, ending with the forensic
        // watermark "0x1f". The media URL is not in this layout, so it keeps the value from the
        // earlier setByJson.
        content.setForDownload(parcel("Co", "Course", "Title", "T", "th", "ss", "md5", "mck-9", "ufk-9", "syn", "det",
                4, 1000, 2, 300, 500L, 1000L, 50, 0, 0, 0, 0, 0, 0, 0, 1, 640, 360, 900,
                "cpk", "name", "ual", "err", "a=1", 0, 1, 1, 0, "", "0x1f"));
        assertEquals(BratetixContent.ContentType.BRATETIX_CONTENT, content.getContentType());
        // After setForDownload the content type is BRATETIX_CONTENT, and the sub course becomes
        // the parcel's "Title".
        assertEquals("Title", content.getSubCourse());
        assertTrue(content.isContentExpirated());
        assertTrue(content.isIntro());
        assertTrue(content.isLive());
        assertEquals("0x1f", content.getForensicWaterMark());
        assertEquals(server + "media/lecture.mp4", content.getMediaUrl());
        assertFalse(content.isDrm());
    }

    @Test
    public void setForPlayReadsChaptersSubtitlesAndChatting() throws Exception {
        File chapters = new File(RuntimeEnvironment.getApplication().getFilesDir(), "chapters.json");
        Files.write(chapters.toPath(), ("{\"error\":0,\"default_language_code\":\"ko\",\n\"result\":{\"ko\":["
                + "{\"position\":0,\"value\":\"Intro\"},{\"position\":60,\"value\":\"Body\"}]}}").getBytes(StandardCharsets.UTF_8));
        BratetixContent content = new BratetixContent();
        Parcel played;
        // The Parcel is kept so the same bytes can be read again later with a broken chapter file.
        content.setForPlay(played = parcel("Co", "Course", "Title", "T", "th", "ss", "ai", "file://" + chapters.getPath(), "md5", "mck-9", "ufk-9", "syn",
                1000, 300, 50, 1, "http://media", 1, 2, 3, 4, 5, "limit", 1, 90, "style", "http://next", "a=1", 10, 1,
                1, 2, 1, 0, 1, 0, 1, "cpk", "name", "ual", "err", "a=1", "http://stats", "secret", 1, 0, 1, 10, 1, 0,
                "", "1f", 1, 0, "code", 50, 12, 255, 3, 5, 9, 1, "{}",
                1, "Korean", "http://ko.vtt", "ko", 0, 1, "English", "http://en.vtt", "en", 1,
                1, "live", "right", 1, 0, 1, 0, "room", "http://chat", "hello", "Kim", "kim01", "http://photo", "http://main"));

        assertEquals("ko", content.getDefaultChapterLanguage());
        BratetixContent.ChapterInfo.Chapter body = content.getChapterInfos().get(0).getChapters().get(1);
        assertEquals(60, body.getPosition());
        assertEquals("Body", body.getValue());
        assertTrue(content.isVmCheck());
        assertEquals("http://media", content.getMediaUrl());
        assertEquals("limit", content.getPlaybackLimitMessage());
        // Here the error info stays "a=1" without the model appended.
        assertEquals("a=1", content.getErrorAdditionalInfo());
        // "/android" is appended to the stats base URL.
        assertEquals("http://stats/android", content.getActionStatsUrl());
        assertEquals("1f", content.getForensicWaterMark());
        assertTrue(content.isVideoWaterMarkRandom());
        assertEquals("http://en.vtt", content.getSubtitleSubInfo().get(0).url);
        assertEquals("http://main", content.getChattingInfo().mainUrl);

        BratetixContent copy = new BratetixContent();
        // copy gives equal toString output. Chapter infos are new objects, but chatting info is
        // the same reference, so a change to it through either content shows in both.
        content.copy(copy);
        assertEquals(content.toString(), copy.toString());
        assertNotSame(content.getChapterInfos().get(0), copy.getChapterInfos().get(0));
        assertSame(content.getChattingInfo(), copy.getChattingInfo());

        // The chapter file is rewritten without a position, and the parcel is rewound to replay
        // the same data.
        Files.write(chapters.toPath(), "{\"error\":0,\"default_language_code\":\"ko\",\"result\":{\"ko\":[{\"value\":\"Intro\"}]}}"
                .getBytes(StandardCharsets.UTF_8));
        played.setDataPosition(0);
        BratetixContent malformed = new BratetixContent();
        malformed.setForPlay(played);
        // Later fields are still read after the malformed chapter file, so chapter errors do not
        // abort the rest of the parse.
        assertEquals("http://media", malformed.getMediaUrl());
        assertEquals("http://main", malformed.getChattingInfo().mainUrl);
    }

    @Test
    public void bookmarksFromJson() {
        // kind 1 maps to PROVIDER_LEVEL and kind -1 to NO_LEVEL. Positions are seconds and become
        // milliseconds, so 12 becomes 12000. A missing label stays null.
        java.util.ArrayList<BratetixBookmark> bookmarks = BratetixBookmark.getBookmarkInfo("{\"error\":0,\"result\":{\"bookmark_positions\":["
                + "{\"kind\":1,\"label\":\"Chapter\",\"value\":\"Intro\",\"position\":12},{\"kind\":-1,\"value\":\"Mine\",\"position\":3}]}}");
        assertEquals(BratetixBookmark.PROVIDER_LEVEL, bookmarks.get(0).getLevel());
        assertEquals("Chapter", bookmarks.get(0).getLabel());
        assertEquals(12000, bookmarks.get(0).getTime());
        assertEquals(BratetixBookmark.NO_LEVEL, bookmarks.get(1).getLevel());
        assertEquals(3000, bookmarks.get(1).getTime());
        assertNull(bookmarks.get(1).getLabel());
        // An entry without a kind gets USER_LEVEL.
        assertEquals(BratetixBookmark.USER_LEVEL,
                BratetixBookmark.getBookmarkInfo("{\"error\":0,\"result\":{\"bookmark_positions\":[{\"value\":\"a\",\"position\":1}]}}").get(0).getLevel());

        // A nonzero error gives null, and so does any entry missing its value, even if the
        // position is present.
        assertNull(BratetixBookmark.getBookmarkInfo("{\"error\":3}"));
        assertNull(BratetixBookmark.getBookmarkInfo("{\"error\":0,\"result\":{\"bookmark_positions\":[{\"position\":1}]}}"));
    }
}
