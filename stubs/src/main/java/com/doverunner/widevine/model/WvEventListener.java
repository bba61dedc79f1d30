/*
 * Stand-in for the DoveRunner Widevine SDK, which no registry here serves: only the members that
 * the SDK's PallyconDownloader and BratetixContentDBHelper call. It downloads plain DASH and
 * fetches no licence.
 */
package com.doverunner.widevine.model;

import com.doverunner.widevine.exception.WvException;
import com.doverunner.widevine.exception.WvLicenseServerException;

/**
 * Download events of every content, delivered on the main looper.
 */
public interface WvEventListener {
    void onStopped(ContentData contentData);

    void onPaused(ContentData contentData);

    void onRestarting(ContentData contentData);

    void onFailed(ContentData contentData, WvLicenseServerException exception);

    void onFailed(ContentData contentData, WvException exception);

    void onProgress(ContentData contentData, float downPercent, long received);

    void onCompleted(ContentData contentData);

    void onRemoved(ContentData contentData);
}
