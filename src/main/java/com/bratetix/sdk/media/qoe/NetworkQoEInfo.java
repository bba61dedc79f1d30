package com.bratetix.sdk.media.qoe;

import com.bratetix.sdk.media.util.KJsonObject;

/**
 * One queued QoE record and the URL it is posted to.
 */
public class NetworkQoEInfo {
    public final String url;
    public final KJsonObject json;

    public NetworkQoEInfo(String url, KJsonObject json) {
        this.url = url;
        this.json = json;
    }
}
