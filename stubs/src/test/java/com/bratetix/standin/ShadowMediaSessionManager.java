/*
 * Stand-in for the SDK's native session library (libBratetixMedia_Session and the libraries it
 * loads), as a Robolectric shadow of MediaSessionManager. It keeps a playlist of media URLs, loads
 * an item by fetching it into memory, hands out its bytes, and keeps what the player sets.
 */
package com.bratetix.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

@Implements(className = "com.bratetix.sdk.media.MediaSessionManager")
public class ShadowMediaSessionManager {
    private static final String VERSION = "3.1.1_r7";
    private static final int CANCELED = -999;
    private static final int LOAD_FAILED = -1001;
    private static final int NO_ITEM = -1002;
    private static final AtomicLong handles = new AtomicLong();

    private volatile List<String> playlist = new ArrayList<>();
    private final Map<Integer, byte[]> loaded = new ConcurrentHashMap<>();
    private final AtomicInteger nextMediaIndex = new AtomicInteger();
    private final AtomicInteger cancelGeneration = new AtomicInteger();
    private volatile int playAt;
    private volatile int errorCode;
    private volatile String errorString = "";
    private volatile int playType;
    private volatile int playStatus;
    private volatile String mediaInfo;
    private volatile long storageManager;

    @Implementation
    protected String native_getVersion() {
        return VERSION;
    }

    @Implementation
    protected long native_start(Object weakThis) {
        return handles.incrementAndGet();
    }

    @Implementation
    protected void native_stop(long sessionManager) {
        loaded.clear();
        playlist = new ArrayList<>();
    }

    /**
     * Fetches the master playlist: 0 when it is an HLS playlist, a negative code otherwise.
     */
    @Implementation
    protected int native_startHls(long sessionManager, String masterUrl) {
        try {
            if (new String(fetch(masterUrl, -1), StandardCharsets.UTF_8).startsWith("#EXTM3U")) return 0;
            return fail(LOAD_FAILED, "not an HLS playlist: " + masterUrl);
        } catch (IOException e) {
            return fail(LOAD_FAILED, e.toString());
        }
    }

    @Implementation
    protected void native_setStorageManager(long sessionManager, Object context, long storageManager) {
        this.storageManager = storageManager;
    }

    /**
     * Takes a JSON array of media URLs and answers their count, or -1 for anything else.
     */
    @Implementation
    protected int native_loadPlayList(long sessionManager, String playList) {
        try {
            JSONArray urls = new JSONArray(playList);
            List<String> list = new ArrayList<>();
            for (int i = 0; i < urls.length(); i++) list.add(urls.getString(i));
            playlist = list;
            return list.size();
        } catch (JSONException e) {
            return fail(-1, e.toString());
        }
    }

    /**
     * Fetches the playlist item on the calling thread and answers its media index; -999 when
     * native_cancelLoading is called meanwhile.
     */
    @Implementation
    protected int native_load(long sessionManager, int type, int index, String extraDrm) {
        int generation = cancelGeneration.get();
        List<String> list = playlist;
        if (index < 0 || index >= list.size()) return fail(NO_ITEM, "no playlist item " + index);
        try {
            byte[] data = fetch(list.get(index), generation);
            if (data == null) return CANCELED;
            int mediaIndex = nextMediaIndex.getAndIncrement();
            loaded.put(mediaIndex, data);
            return mediaIndex;
        } catch (IOException e) {
            return fail(LOAD_FAILED, e.toString());
        }
    }

    @Implementation
    protected void native_unload(long sessionManager, int mediaIndex) {
        loaded.remove(mediaIndex);
    }

    /**
     * Copies up to size bytes from position; 0 at the end, -1 for an item that is not loaded.
     */
    @Implementation
    protected int native_getData(long sessionManager, int mediaIndex, long position, int size, byte[] buffer) {
        byte[] data = loaded.get(mediaIndex);
        if (data == null) return -1;
        int count = (int) Math.max(0, Math.min(size, data.length - position));
        System.arraycopy(data, (int) Math.min(position, data.length), buffer, 0, count);
        return count;
    }

    @Implementation
    protected void native_cancelLoading(long sessionManager) {
        cancelGeneration.incrementAndGet();
    }

    @Implementation
    protected int native_getErrorCode(long sessionManager) {
        return errorCode;
    }

    @Implementation
    protected String native_getErrorString(long sessionManager) {
        return errorString;
    }

    @Implementation
    protected int native_getPlayAt(long sessionManager) {
        return playAt;
    }

    @Implementation
    protected void native_setCurrentTime(long sessionManager, int time) {
        playAt = time;
    }

    @Implementation
    protected void native_setSeekedTime(long sessionManager, int time) {
        playAt = time;
    }

    @Implementation
    protected void native_setPlayType(long sessionManager, int type) {
        playType = type;
    }

    @Implementation
    protected void native_setPlayStatus(long sessionManager, int status) {
        playStatus = status;
    }

    @Implementation
    protected void native_setMediaInfo(long sessionManager, String mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    @Implementation
    protected void native_sendError(long sessionManager, int what, int extra) {
        fail(what, "player error " + what + " extra " + extra);
    }

    private int fail(int code, String message) {
        errorCode = code;
        errorString = message;
        return code;
    }

    /**
     * The body of a GET, or null once the cancel generation moved away from the given one (-1
     * never cancels).
     */
    private byte[] fetch(String url, int generation) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection.getResponseCode() / 100 != 2) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (generation >= 0 && generation != cancelGeneration.get()) return null;
                out.write(buffer, 0, n);
            }
            return generation >= 0 && generation != cancelGeneration.get() ? null : out.toByteArray();
        }
    }
}
