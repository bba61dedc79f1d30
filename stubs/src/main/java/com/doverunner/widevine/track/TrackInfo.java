/*
 * Stand-in for the DoveRunner Widevine SDK, which no registry here serves: only the members that
 * the SDK's PallyconDownloader and BratetixContentDBHelper call. It downloads plain DASH and
 * fetches no licence.
 */
package com.doverunner.widevine.track;

/**
 * One Representation of the MPD: the URL of its media and whether it is to be downloaded.
 */
public class TrackInfo {
    private final String url;
    private boolean download;

    TrackInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }
}
