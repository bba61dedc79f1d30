/*
 * Stand-in for the DoveRunner Widevine SDK, which no registry here serves: only the members that
 * the SDK's PallyconDownloader and BratetixContentDBHelper call. It downloads plain DASH and
 * fetches no licence.
 */
package com.doverunner.widevine.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.doverunner.widevine.exception.WvException;
import com.doverunner.widevine.model.ContentData;
import com.doverunner.widevine.model.DownloadState;
import com.doverunner.widevine.model.WvEventListener;
import com.doverunner.widevine.track.AudioTrackInfo;
import com.doverunner.widevine.track.DownloaderTracks;
import com.doverunner.widevine.track.TextTrackInfo;
import com.doverunner.widevine.track.TrackInfo;
import com.doverunner.widevine.track.VideoTrackInfo;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One content of the download directory, under its content id. getContentTrackInfo and download
 * work on their own threads; listeners hear of progress, completion, failure, pause and removal on
 * the main looper. The MPD is saved last, so its presence in the folder means COMPLETED.
 */
public class DrWvSDK {
    private static final String MANIFEST = "manifest.mpd";
    private static final List<WvEventListener> listeners = new CopyOnWriteArrayList<>();
    private static File downloadDirectory;

    private final ContentData contentData;
    private final File folder;
    private volatile Thread worker;

    private DrWvSDK(Context context, ContentData contentData) {
        this.contentData = contentData;
        File directory = downloadDirectory != null ? downloadDirectory : new File(context.getFilesDir(), "wv_downloads");
        this.folder = new File(directory, contentData.getContentId());
    }

    public static void setDownloadDirectory(Context context, String directory) {
        downloadDirectory = new File(directory);
    }

    public static DrWvSDK createWvSDK(Context context, ContentData contentData) {
        return new DrWvSDK(context, contentData);
    }

    public static void addWvEventListener(WvEventListener listener) {
        listeners.add(listener);
    }

    public static void removeWvEventListener(WvEventListener listener) {
        listeners.remove(listener);
    }

    public DownloadState getDownloadState() {
        if (new File(folder, MANIFEST).exists()) return DownloadState.COMPLETED;
        if (worker != null) return DownloadState.DOWNLOADING;
        return folder.exists() ? DownloadState.PAUSED : DownloadState.NOT;
    }

    /**
     * Fetches the MPD and lists its Representations, on a worker thread that also runs the
     * callbacks. A failed fetch is a NetworkConnectedException, an unreadable MPD a
     * DownloadException.
     */
    public void getContentTrackInfo(Function1<DownloaderTracks, Unit> onSuccess, Function1<WvException, Unit> onError) {
        new Thread(() -> {
            DownloaderTracks tracks;
            try {
                tracks = parse(fetch(contentData.getUrl()));
            } catch (IOException e) {
                onError.invoke(new WvException.NetworkConnectedException(e.toString()));
                return;
            } catch (Exception e) {
                onError.invoke(new WvException.DownloadException("Unreadable MPD: " + e));
                return;
            }
            onSuccess.invoke(tracks);
        }).start();
    }

    /**
     * Fetches each selected track's BaseURL into the folder, then the MPD.
     */
    public void download(DownloaderTracks downloaderTracks) {
        List<TrackInfo> tracks = new ArrayList<>();
        for (List<? extends TrackInfo> list : List.of(downloaderTracks.getVideo(), downloaderTracks.getAudio(), downloaderTracks.getText())) {
            for (TrackInfo track : list) {
                if (track.isDownload()) tracks.add(track);
            }
        }
        Thread thread = new Thread(() -> {
            try {
                folder.mkdirs();
                long received = 0;
                for (int i = 0; i < tracks.size(); i++) {
                    URL url = new URL(new URL(contentData.getUrl()), tracks.get(i).getUrl());
                    HttpURLConnection connection = open(url.toString());
                    long length = connection.getContentLengthLong();
                    long done = 0;
                    String name = i + "_" + new File(url.getPath()).getName();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(new File(folder, name))) {
                        byte[] buffer = new byte[64 * 1024];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            if (worker != Thread.currentThread()) return;
                            out.write(buffer, 0, n);
                            done += n;
                            received += n;
                            float percent = (i + (length > 0 ? (float) done / length : 0f)) * 100f / tracks.size();
                            long total = received;
                            post(listener -> listener.onProgress(contentData, percent, total));
                        }
                    }
                }
                byte[] manifest = fetch(contentData.getUrl());
                try (OutputStream out = new FileOutputStream(new File(folder, MANIFEST))) {
                    out.write(manifest);
                }
                post(listener -> listener.onCompleted(contentData));
            } catch (IOException e) {
                post(listener -> listener.onFailed(contentData, new WvException.DownloadException(e.toString())));
            } finally {
                if (worker == Thread.currentThread()) worker = null;
            }
        });
        worker = thread;
        thread.start();
    }

    /**
     * Stops the running download; what was fetched stays.
     */
    public void pauseAll() {
        worker = null;
        post(listener -> listener.onPaused(contentData));
    }

    public void remove() {
        worker = null;
        delete(folder);
        post(listener -> listener.onRemoved(contentData));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }

    private static void post(Consumer<WvEventListener> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (WvEventListener listener : listeners) event.accept(listener);
        });
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection.getResponseCode() / 100 != 2) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        return connection;
    }

    private static byte[] fetch(String url) throws IOException {
        try (InputStream in = open(url).getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static DownloaderTracks parse(byte[] mpd) throws Exception {
        DownloaderTracks tracks = new DownloaderTracks();
        NodeList sets = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(mpd)).getElementsByTagName("AdaptationSet");
        for (int i = 0; i < sets.getLength(); i++) {
            Element set = (Element) sets.item(i);
            NodeList representations = set.getElementsByTagName("Representation");
            for (int j = 0; j < representations.getLength(); j++) {
                Element rep = (Element) representations.item(j);
                NodeList baseUrls = rep.getElementsByTagName("BaseURL");
                if (baseUrls.getLength() == 0) continue;
                String url = baseUrls.item(0).getTextContent().trim();
                String mimeType = attribute(rep, set, "mimeType");
                String kind = set.hasAttribute("contentType") ? set.getAttribute("contentType") : mimeType.split("/")[0];
                int bitrate = number(rep.getAttribute("bandwidth"));
                if (kind.equals("video")) {
                    String[] rate = attribute(rep, set, "frameRate").split("/");
                    float frameRate = rate.length == 2 ? (float) number(rate[0]) / number(rate[1]) : number(rate[0]);
                    tracks.getVideo().add(new VideoTrackInfo(url, bitrate, number(attribute(rep, set, "width")),
                            number(attribute(rep, set, "height")), frameRate));
                } else if (kind.equals("audio")) {
                    NodeList channels = rep.getElementsByTagName("AudioChannelConfiguration");
                    if (channels.getLength() == 0) channels = set.getElementsByTagName("AudioChannelConfiguration");
                    int channelCount = channels.getLength() > 0 ? number(((Element) channels.item(0)).getAttribute("value")) : 0;
                    tracks.getAudio().add(new AudioTrackInfo(url, bitrate, channelCount, number(attribute(rep, set, "audioSamplingRate"))));
                } else {
                    tracks.getText().add(new TextTrackInfo(url, attribute(rep, set, "lang"), mimeType));
                }
            }
        }
        return tracks;
    }

    private static String attribute(Element rep, Element set, String name) {
        return rep.hasAttribute(name) ? rep.getAttribute(name) : set.getAttribute(name);
    }

    private static int number(String value) {
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }
}
