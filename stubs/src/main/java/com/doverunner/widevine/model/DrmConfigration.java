/*
 * Stand-in for the DoveRunner Widevine SDK, which no registry here serves: only the members that
 * the SDK's PallyconDownloader and BratetixContentDBHelper call. It downloads plain DASH and
 * fetches no licence.
 */
package com.doverunner.widevine.model;

/**
 * The DRM site id and token of a content; kept, as the stand-in fetches no licence.
 */
public class DrmConfigration {
    private final String siteId;
    private final String token;

    public DrmConfigration(String siteId, String token) {
        this.siteId = siteId;
        this.token = token;
    }

    @Override
    public String toString() {
        return "DrmConfigration(siteId=" + siteId + ", token=" + token + ")";
    }
}
