/*
 * Stand-in for the SDK's native storage engine (libBratetixMedia_CacheManager and the libraries it
 * loads), as a Robolectric shadow of BratetixStorage. native_initialize is the licence check: it
 * refuses every key, so a test that works behind it sets BratetixStorage.mInstance itself. Behind
 * it the engine works for real from its input: the media-info JSON it is given, what it fetches,
 * and the root folder, where an index file keeps what was loaded and downloaded.
 */
package com.bratetix.standin;

import com.bratetix.sdk.media.BratetixStorage;
import com.bratetix.sdk.media.os.Parcel;
import com.bratetix.sdk.media.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@Implements(BratetixStorage.class)
public class ShadowBratetixStorage {
    private static final int LICENSE_REFUSED = -2103;
    private static final int NOT_FOUND = -8613;
    private static final int BAD_MEDIA_INFO = -8650;
    private static final int FETCH_FAILED = -8602;
    private static final int FOLDER_FAILED = -8463;
    private static final String VERSION = "3.1.1_r7";
    private static final String INDEX_FILE = "storage_index.json";

    private static final int SMCC_ERROR = 0;
    private static final int SMCC_PROGRESS = 1;
    private static final int SMCC_COMPLETE = 2;
    private static final int SMCC_CACHE_THUMBNAIL = 3;
    private static final int SMCC_DRM_CALLBACK_KIND = 4;
    private static final int SMCC_DRM_CALLBACK_INFO = 5;
    private static final int SMCC_DRM_CALLBACK_REFRESH = 6;
    private static final int SMCC_PLAY_CALLBACK_KIND = 7;
    private static final int SMCC_LMS_CALLBACK_INFO = 8;

    /**
     * One registered content: its media-info JSON and its download state.
     */
    private static class Item {
        int index;
        JSONObject info;
        String path = "";
        String thumbnail = "";
        volatile long received;
        long fileSize;
        volatile boolean completed;
        boolean expired;
        volatile Thread worker;

        JSONObject item() throws JSONException {
            return info.getJSONObject("result").getJSONArray("items").getJSONObject(0);
        }

        JSONObject attr() throws JSONException {
            return item().getJSONObject("attr");
        }

        JSONObject env() throws JSONException {
            return info.getJSONObject("result").getJSONObject("common").getJSONObject("env");
        }

        String mck() throws JSONException {
            return attr().getString("media_content_key");
        }

        long expirationDate() throws JSONException {
            return attr().optJSONObject("expiration_info") == null ? 0 : attr().getJSONObject("expiration_info").optLong("expiration_date");
        }
    }

    private final List<Item> items = new ArrayList<>();
    private final List<String[]> storedLms = new ArrayList<>();
    private File root;
    private Object managerRef;
    private String playerId = "";
    private int nextIndex;
    private int networkTimeout = 30;
    private int retryCount;
    private int cacheSizeMB;
    private volatile String lastError = "";

    @Implementation
    protected long native_initialize(Object context, String key, String expireDate, String packageName) {
        return LICENSE_REFUSED;
    }

    @Implementation
    protected String native_getVersion(long instance) {
        return VERSION;
    }

    @Implementation
    protected String native_checkVersion() {
        return VERSION;
    }

    /**
     * Opens the root folder and reopens what an earlier engine registered there.
     */
    @Implementation
    protected synchronized int native_setDevice(Object storageManager, long instance, String storagePath, String playerId,
            String playerIdSha1, String playerIdMd5, boolean isTablet) {
        root = new File(storagePath);
        if (!Utils.makeDirectory(storagePath)) {
            lastError = "cannot make " + storagePath;
            return FOLDER_FAILED;
        }
        managerRef = storageManager;
        this.playerId = playerId;
        items.clear();
        File index = new File(root, INDEX_FILE);
        try {
            if (index.exists()) {
                JSONObject saved = new JSONObject(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
                nextIndex = saved.getInt("next_index");
                JSONArray list = saved.getJSONArray("items");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject entry = list.getJSONObject(i);
                    Item item = new Item();
                    item.index = entry.getInt("index");
                    item.info = entry.getJSONObject("info");
                    item.path = entry.getString("path");
                    item.thumbnail = entry.getString("thumbnail");
                    item.received = entry.getLong("received");
                    item.fileSize = entry.getLong("file_size");
                    item.completed = entry.getBoolean("completed");
                    item.expired = entry.getBoolean("expired");
                    items.add(item);
                }
            }
        } catch (IOException | JSONException e) {
            lastError = "unreadable index: " + e;
        }
        return 0;
    }

    @Implementation
    protected String native_getMediaInfoJson(long instance, String path) {
        try {
            return new String(fetch(path, null, null), StandardCharsets.UTF_8);
        } catch (IOException e) {
            lastError = e.toString();
            return null;
        }
    }

    /**
     * Registers the "media_info_d://" JSON that load() passes and returns its index; a key that is
     * registered already keeps its index.
     */
    @Implementation
    protected synchronized int native_load(long instance, String path, String extra) {
        try {
            JSONObject info = new JSONObject(path.substring("media_info_d://".length()));
            Item loaded = new Item();
            loaded.info = info;
            Item item = find(loaded.mck());
            if (item == null) {
                item = loaded;
                item.index = nextIndex++;
                String mediaUrl = item.item().getJSONObject("file").getString("media_url");
                item.fileSize = item.attr().has("file_size") ? item.attr().getLong("file_size") : contentLength(mediaUrl);
                item.expired = item.attr().optJSONObject("expiration_info") != null
                        && item.attr().getJSONObject("expiration_info").optBoolean("expired");
                items.add(item);
            } else {
                item.info = info;
            }
            save();
            return item.index;
        } catch (JSONException | RuntimeException e) {
            lastError = "bad media info: " + e;
            return BAD_MEDIA_INFO;
        }
    }

    @Implementation
    protected int native_invoke(long instance, Parcel request, Parcel reply) {
        try {
            switch (request.readInt()) {
                case 1: {
                    Item item = find(request.readInt());
                    reply.writeInt(item == null ? 0 : 1);
                    if (item != null) writeContent(item, reply, true);
                    return 0;
                }
                case 2: {
                    List<Item> list = snapshot();
                    reply.writeInt(list.size());
                    for (Item item : list) writeContent(item, reply, false);
                    return 0;
                }
                case 3: {
                    int key = request.readInt();
                    if (key == 1) {
                        networkTimeout = request.readInt();
                        retryCount = request.readInt();
                    } else if (key == 2) {
                        cacheSizeMB = request.readInt();
                    } else {
                        return -1;
                    }
                    return 0;
                }
                default:
                    return -1;
            }
        } catch (JSONException e) {
            lastError = e.toString();
            return BAD_MEDIA_INFO;
        }
    }

    /**
     * Caches the thumbnail, then fetches the media into the root on a worker thread, posting
     * progress, completion or an error.
     */
    @Implementation
    protected int native_download(long instance, int index) {
        Item item = find(index);
        if (item == null) return NOT_FOUND;
        if (item.worker != null) return 0;
        Thread worker = new Thread(() -> {
            try {
                JSONObject file = item.item().getJSONObject("file");
                String thumbnailUrl = file.getJSONObject("thumbnail_url").getString("big");
                File thumbnail = new File(root, "cache/" + index + "_" + new File(new URL(thumbnailUrl).getPath()).getName());
                int thumbnailCode = native_downloadFile(instance, thumbnailUrl, thumbnail.getPath());
                item.thumbnail = thumbnailCode == 0 ? thumbnail.getPath() : "";
                Parcel cached = Parcel.obtain();
                cached.writeInt(index);
                cached.writeInt(thumbnailCode);
                cached.writeByteArray(thumbnail.getPath().getBytes(StandardCharsets.UTF_8));
                post(SMCC_CACHE_THUMBNAIL, index, 0, cached);

                String mediaUrl = file.getString("media_url");
                File target = new File(root, "download/" + Utils.makeMD5(item.mck()) + "/" + new File(new URL(mediaUrl).getPath()).getName());
                target.getParentFile().mkdirs();
                item.path = target.getPath();
                item.received = 0;
                HttpURLConnection connection = open(mediaUrl, null, null);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[16 * 1024];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        if (item.worker != Thread.currentThread()) return;
                        out.write(buffer, 0, n);
                        item.received += n;
                        post(SMCC_PROGRESS, index, item.received, null);
                    }
                }
                synchronized (this) {
                    item.fileSize = item.received;
                    item.completed = true;
                    save();
                }
                post(SMCC_COMPLETE, index, 0, null);
            } catch (IOException | JSONException e) {
                lastError = e.toString();
                post(SMCC_ERROR, index, FETCH_FAILED, null);
            } finally {
                if (item.worker == Thread.currentThread()) item.worker = null;
            }
        });
        item.worker = worker;
        worker.start();
        return 0;
    }

    @Implementation
    protected void native_cancelLoading(long instance) {
        for (Item item : snapshot()) item.worker = null;
    }

    @Implementation
    protected int native_unload(long instance, int index) {
        Item item = find(index);
        if (item == null) return NOT_FOUND;
        item.worker = null;
        return 0;
    }

    /**
     * Deletes the content's files and forgets it.
     */
    @Implementation
    protected synchronized int native_remove(long instance, int index) {
        Item item = find(index);
        if (item == null) return NOT_FOUND;
        item.worker = null;
        if (!item.path.isEmpty()) Utils.deleteDirectory(new File(item.path).getParent());
        if (!item.thumbnail.isEmpty()) new File(item.thumbnail).delete();
        items.remove(item);
        save();
        return 0;
    }

    @Implementation
    protected int native_getDownloadedContentByPath(long instance, String path) {
        for (Item item : snapshot()) {
            if (item.path.equals(path)) return item.index;
        }
        return -1;
    }

    /**
     * Bytes in the cache folder (type 0), the download folder (type 1) or both (type 2).
     */
    @Implementation
    protected long native_getUsedSize(long instance, int type) {
        long cache = size(new File(root, "cache"));
        long download = size(new File(root, "download"));
        return type == 0 ? cache : type == 1 ? download : cache + download;
    }

    @Implementation
    protected void native_clearCache(long instance) {
        Utils.deleteDirectory(new File(root, "cache").getPath());
    }

    @Implementation
    protected int native_downloadFile(long instance, String path, String savePath) {
        try {
            byte[] body = fetch(path, null, null);
            new File(savePath).getParentFile().mkdirs();
            Files.write(new File(savePath).toPath(), body);
            return 0;
        } catch (IOException e) {
            lastError = e.toString();
            return FETCH_FAILED;
        }
    }

    /**
     * 1 for a live HLS playlist (no #EXT-X-ENDLIST), 0 for a finished one, negative on failure.
     */
    @Implementation
    protected int native_checkLiveStream(String url) {
        try {
            String playlist = new String(fetch(url, null, null), StandardCharsets.UTF_8);
            if (!playlist.startsWith("#EXTM3U")) return FETCH_FAILED;
            return playlist.contains("#EXT-X-ENDLIST") ? 0 : 1;
        } catch (IOException e) {
            lastError = e.toString();
            return FETCH_FAILED;
        }
    }

    /**
     * GETs the URL with the given "User-Agent: ..." line on a worker thread, then posts the URL and
     * the answer. Without an engine (instance 0) it sends and posts nothing.
     */
    @Implementation
    protected void native_sendCallback(long instance, String userAgent, String url) {
        if (instance == 0) return;
        new Thread(() -> {
            long start = System.currentTimeMillis();
            String response = "";
            try {
                response = new String(fetch(url, userAgent.replaceFirst("^User-Agent:", "").trim(), null), StandardCharsets.UTF_8);
            } catch (IOException e) {
                lastError = e.toString();
            }
            post(SMCC_PLAY_CALLBACK_KIND, 0, 0, exchange(0, "", "", url, "callback", response, start));
        }).start();
    }

    /**
     * POSTs the data and returns the answer; a failed POST is kept for native_sendStoredLMS and
     * answers null, as does a call without an engine, which sends and keeps nothing.
     */
    @Implementation
    protected String native_getCallback(long instance, String customer, String callbackUrl, String sendData) {
        if (instance == 0) return null;
        try {
            String response = new String(fetch(callbackUrl, null, sendData), StandardCharsets.UTF_8);
            Parcel parcel = Parcel.obtain();
            parcel.writeByteArray(sendData.getBytes(StandardCharsets.UTF_8));
            parcel.writeByteArray(response.getBytes(StandardCharsets.UTF_8));
            post(SMCC_LMS_CALLBACK_INFO, 0, 0, parcel);
            return response;
        } catch (IOException e) {
            lastError = e.toString();
            synchronized (storedLms) {
                storedLms.add(new String[] {callbackUrl, sendData});
            }
            return null;
        }
    }

    /**
     * Sends the kept POSTs again: the sent count in the high 16 bits, the failed count in the low;
     * without an engine it sends nothing and answers 0.
     */
    @Implementation
    protected int native_sendStoredLMS(long instance, String playerId, String model, String osVersion) {
        if (instance == 0) return 0;
        int sent = 0;
        int failed = 0;
        synchronized (storedLms) {
            for (String[] stored : new ArrayList<>(storedLms)) {
                try {
                    fetch(stored[0], null, stored[1]);
                    storedLms.remove(stored);
                    sent++;
                } catch (IOException e) {
                    lastError = e.toString();
                    failed++;
                }
            }
        }
        return sent << 16 | failed;
    }

    /**
     * Per key: a content past its expiration date is reported with info 0; any other is made
     * unexpired and its request and answer are posted.
     */
    @Implementation
    protected synchronized int native_refreshDrm(long instance, Parcel request) {
        try {
            int count = request.readInt();
            for (int i = 0; i < count; i++) {
                long start = System.currentTimeMillis();
                Item item = find(request.readString());
                if (item == null) continue;
                long date = item.expirationDate();
                if (date > 0 && System.currentTimeMillis() / 1000 > date) {
                    Parcel info = Parcel.obtain();
                    info.writeInt(item.index);
                    info.writeInt(0);
                    info.writeByteArray(("expired at " + date).getBytes(StandardCharsets.UTF_8));
                    post(SMCC_DRM_CALLBACK_INFO, item.index, 0, info);
                    continue;
                }
                item.expired = false;
                save();
                String drmRequest = new JSONObject().put("media_content_key", item.mck()).put("player_id", playerId).toString();
                String drmResponse = new JSONObject().put("media_content_key", item.mck()).put("expired", false)
                        .put("expiration_date", date).toString();
                String cpk = item.env().getString("content_provider_key");
                post(SMCC_DRM_CALLBACK_KIND, item.index, 0, exchange(item.index, item.mck(), cpk, drmRequest, "refresh", drmResponse, start));
                post(SMCC_DRM_CALLBACK_REFRESH, item.index, 0, exchange(item.index, item.mck(), cpk, drmRequest, "refresh", drmResponse, start));
            }
            return 0;
        } catch (JSONException e) {
            lastError = e.toString();
            return BAD_MEDIA_INFO;
        }
    }

    @Implementation
    protected String native_getLastError(long instance) {
        return lastError;
    }

    /**
     * The stand-in holds no key.
     */
    @Implementation
    protected String native_decrypt(long instance, String encData) {
        return "";
    }

    @Implementation
    protected void native_removeEncryptPatterns(long instance, long pattern) {
        ShadowForensicVideoWatermark.removePatterns(pattern);
    }

    @Implementation
    protected void native_finalize(long instance) {
        native_cancelLoading(instance);
        synchronized (this) {
            items.clear();
            managerRef = null;
        }
    }

    /**
     * The content as BratetixContent reads it: the setForDownload layout, or the constructor layout.
     */
    private void writeContent(Item item, Parcel out, boolean forDownload) throws JSONException {
        JSONObject attr = item.attr();
        JSONObject env = item.env();
        JSONObject file = item.item().getJSONObject("file");
        JSONObject apis = item.info.getJSONObject("result").getJSONObject("common").getJSONObject("apis");
        JSONObject expiration = attr.optJSONObject("expiration_info") == null ? new JSONObject() : attr.getJSONObject("expiration_info");
        JSONObject video = attr.getJSONObject("video_info");
        for (String value : new String[] {env.getString("content_provider_name"), "", attr.getString("title"), "",
                file.getString("poster_url"), item.thumbnail.isEmpty() ? file.getJSONObject("thumbnail_url").getString("big") : item.thumbnail,
                Utils.makeMD5(item.mck()), item.mck(), attr.getString("upload_file_key"), attr.optString("synopsis"),
                attr.getString("detail_information_url")}) {
            out.writeByteArray(value.getBytes(StandardCharsets.UTF_8));
        }
        out.writeInt(item.index);
        out.writeInt(attr.getInt("play_at") * 1000);
        out.writeInt(env.getInt("started_at"));
        out.writeInt(attr.getInt("duration"));
        out.writeLong(item.received);
        out.writeLong(item.fileSize);
        out.writeInt(item.fileSize > 0 ? (int) (item.received * 100 / item.fileSize) : 0);
        out.writeInt(item.completed ? 1 : 0);
        out.writeInt((int) item.expirationDate());
        out.writeInt(expiration.optInt("total_expiration_count"));
        out.writeInt(expiration.optInt("expiration_count"));
        out.writeInt(expiration.optInt("total_expiration_playtime"));
        out.writeInt(expiration.optInt("expiration_playtime"));
        out.writeInt(expiration.optBoolean("refresh_popup") ? 1 : 0);
        out.writeInt(item.expired ? 1 : 0);
        if (!forDownload) out.writeInt(attr.optBoolean("is_audio_file") ? 1 : 0);
        out.writeInt(video.getInt("width"));
        out.writeInt(video.getInt("height"));
        out.writeInt(video.getInt("bitrate"));
        JSONObject domains = apis.getJSONObject("domains");
        for (String value : new String[] {env.getString("content_provider_key"), env.getString("content_provider_name"),
                domains.getString("protocol") + domains.getString("ual_report") + "/report/error", apis.getString("error_report"),
                "cpk=" + env.getString("content_provider_key") + "&mck=" + item.mck()}) {
            out.writeByteArray(value.getBytes(StandardCharsets.UTF_8));
        }
        if (forDownload) {
            out.writeInt(attr.optBoolean("is_audio_file") ? 1 : 0);
            out.writeInt(attr.getBoolean("is_intro") ? 1 : 0);
            out.writeInt(attr.getBoolean("is_live") ? 1 : 0);
            out.writeInt(attr.getBoolean("is_vr") ? 1 : 0);
            out.writeByteArray(new byte[0]);
            JSONObject xhttp = item.item().optJSONObject("xhttp");
            out.writeByteArray((xhttp == null ? "" : xhttp.optString("fm")).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The layout of the DRM and play callback events: an index, five byte arrays and the time taken.
     */
    private static Parcel exchange(int index, String mck, String organization, String request, String service, String response, long start) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(index);
        for (String value : new String[] {mck, organization, request, service, response}) {
            parcel.writeByteArray(value.getBytes(StandardCharsets.UTF_8));
        }
        parcel.writeInt((int) (System.currentTimeMillis() - start));
        return parcel;
    }

    private void post(int what, int arg1, long arg2, Object obj) {
        ReflectionHelpers.callStaticMethod(BratetixStorage.class, "postEventFromNative",
                ClassParameter.from(Object.class, managerRef), ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, arg1), ClassParameter.from(long.class, arg2), ClassParameter.from(Object.class, obj));
    }

    private synchronized List<Item> snapshot() {
        return new ArrayList<>(items);
    }

    private Item find(int index) {
        for (Item item : snapshot()) {
            if (item.index == index) return item;
        }
        return null;
    }

    private Item find(String mck) throws JSONException {
        for (Item item : snapshot()) {
            if (item.mck().equals(mck)) return item;
        }
        return null;
    }

    private synchronized void save() {
        try {
            JSONArray list = new JSONArray();
            for (Item item : items) {
                list.put(new JSONObject().put("index", item.index).put("info", item.info).put("path", item.path)
                        .put("thumbnail", item.thumbnail).put("received", item.received).put("file_size", item.fileSize)
                        .put("completed", item.completed).put("expired", item.expired));
            }
            String index = new JSONObject().put("next_index", nextIndex).put("items", list).toString();
            Files.write(new File(root, INDEX_FILE).toPath(), index.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            lastError = "cannot save the index: " + e;
        }
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) return file.isFile() ? file.length() : 0;
        long total = 0;
        for (File child : children) total += size(child);
        return total;
    }

    private HttpURLConnection open(String url, String userAgent, String postData) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(networkTimeout * 1000);
        connection.setReadTimeout(networkTimeout * 1000);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        if (postData != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(postData.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (connection.getResponseCode() / 100 != 2) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        return connection;
    }

    private byte[] fetch(String url, String userAgent, String postData) throws IOException {
        try (InputStream in = open(url, userAgent, postData).getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /**
     * The media's size from the headers of a GET whose body is left unread, or -1 when the server
     * does not tell it.
     */
    private long contentLength(String url) {
        try {
            HttpURLConnection connection = open(url, null, null);
            long length = connection.getContentLengthLong();
            connection.disconnect();
            return length;
        } catch (IOException e) {
            return -1;
        }
    }
}
