/*
 * Stand-in for the DoveRunner Widevine SDK, which no registry here serves: only the members that
 * the SDK's PallyconDownloader and BratetixContentDBHelper call. It downloads plain DASH and
 * fetches no licence.
 */
package com.doverunner.widevine.track;

public class VideoTrackInfo extends TrackInfo {
    private final int bitrate;
    private final int width;
    private final int height;
    private final float frameRate;

    public VideoTrackInfo(String url, int bitrate, int width, int height, float frameRate) {
        super(url);
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getFrameRate() {
        return frameRate;
    }
}
