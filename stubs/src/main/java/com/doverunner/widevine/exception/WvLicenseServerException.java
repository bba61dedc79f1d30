/*
 * Stand-in for the DoveRunner Widevine SDK, which no registry here serves: only the members that
 * the SDK's PallyconDownloader and BratetixContentDBHelper call. It downloads plain DASH and
 * fetches no licence.
 */
package com.doverunner.widevine.exception;

/**
 * An error answer of a licence server, with its code.
 */
public class WvLicenseServerException extends Exception {
    private final int errorCode;

    public WvLicenseServerException(int errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    public int errorCode() {
        return errorCode;
    }
}
