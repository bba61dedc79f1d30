/*
 * Stand-in for the DoveRunner Widevine SDK, which no registry here serves: only the members that
 * the SDK's PallyconDownloader and BratetixContentDBHelper call. It downloads plain DASH and
 * fetches no licence.
 */
package com.doverunner.widevine.track;

public class TextTrackInfo extends TrackInfo {
    private final String language;
    private final String sampleMimeType;

    public TextTrackInfo(String url, String language, String sampleMimeType) {
        super(url);
        this.language = language;
        this.sampleMimeType = sampleMimeType;
    }

    public String getLanguage() {
        return language;
    }

    public String getSampleMimeType() {
        return sampleMimeType;
    }
}
