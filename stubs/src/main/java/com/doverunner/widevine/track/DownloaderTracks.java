/*
 * Stand-in for the DoveRunner Widevine SDK, which no registry here serves: only the members that
 * the SDK's PallyconDownloader and BratetixContentDBHelper call. It downloads plain DASH and
 * fetches no licence.
 */
package com.doverunner.widevine.track;

import java.util.ArrayList;

/**
 * The video, audio and text tracks that an MPD lists.
 */
public class DownloaderTracks {
    private final ArrayList<VideoTrackInfo> video = new ArrayList<>();
    private final ArrayList<AudioTrackInfo> audio = new ArrayList<>();
    private final ArrayList<TextTrackInfo> text = new ArrayList<>();

    public ArrayList<VideoTrackInfo> getVideo() {
        return video;
    }

    public ArrayList<AudioTrackInfo> getAudio() {
        return audio;
    }

    public ArrayList<TextTrackInfo> getText() {
        return text;
    }
}
