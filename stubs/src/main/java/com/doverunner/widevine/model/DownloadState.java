/*
 * Stand-in for the DoveRunner Widevine SDK, which no registry here serves: only the members that
 * the SDK's PallyconDownloader and BratetixContentDBHelper call. It downloads plain DASH and
 * fetches no licence.
 */
package com.doverunner.widevine.model;

public enum DownloadState {
    NOT, DOWNLOADING, PAUSED, COMPLETED
}
