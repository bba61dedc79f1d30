/*
 * Stand-in for the DoveRunner Widevine SDK, which no registry here serves: only the members that
 * the SDK's PallyconDownloader and BratetixContentDBHelper call. It downloads plain DASH and
 * fetches no licence.
 */
package com.doverunner.widevine.model;

import java.util.Map;

/**
 * Sends a licence request for a content and returns the answer.
 */
public interface WvCallback {
    byte[] executeKeyRequest(ContentData contentData, byte[] postBody, Map<String, String> headers);
}
