/*
 * Stand-in for the DoveRunner Widevine SDK, which no registry here serves: only the members that
 * the SDK's PallyconDownloader and BratetixContentDBHelper call. It downloads plain DASH and
 * fetches no licence.
 */
package com.doverunner.widevine.exception;

/**
 * A failure of the DRM SDK; the nested classes tell its kind.
 */
public class WvException extends Exception {
    public WvException(String msg) {
        super(msg);
    }

    public String getMsg() {
        return getMessage();
    }

    public static class DrmException extends WvException {
        public DrmException(String msg) {
            super(msg);
        }
    }

    public static class DownloadException extends WvException {
        public DownloadException(String msg) {
            super(msg);
        }
    }

    public static class DetectedDeviceTimeModifiedException extends WvException {
        public DetectedDeviceTimeModifiedException(String msg) {
            super(msg);
        }
    }

    public static class NetworkConnectedException extends WvException {
        public NetworkConnectedException(String msg) {
            super(msg);
        }
    }

    public static class WvLicenseCipherException extends WvException {
        public WvLicenseCipherException(String msg) {
            super(msg);
        }
    }
}
