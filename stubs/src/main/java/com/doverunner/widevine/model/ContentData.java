/*
 * Stand-in for the DoveRunner Widevine SDK, which no registry here serves: only the members that
 * the SDK's PallyconDownloader and BratetixContentDBHelper call. It downloads plain DASH and
 * fetches no licence.
 */
package com.doverunner.widevine.model;

/**
 * A content to download: its unique id, its MPD URL and its DRM configuration. The other
 * arguments are passed as null by the callers and ignored.
 */
public class ContentData {
    private final String contentId;
    private final String url;
    private final DrmConfigration drmConfig;

    public ContentData(String contentId, String url, Object unused, DrmConfigration drmConfig, Object unused2, Object unused3) {
        this.contentId = contentId;
        this.url = url;
        this.drmConfig = drmConfig;
    }

    public String getContentId() {
        return contentId;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "ContentData(contentId=" + contentId + ", url=" + url + ", " + drmConfig + ")";
    }
}
