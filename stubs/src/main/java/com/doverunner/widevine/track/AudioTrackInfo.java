/*
 * Stand-in for the DoveRunner Widevine SDK, which no registry here serves: only the members that
 * the SDK's PallyconDownloader and BratetixContentDBHelper call. It downloads plain DASH and
 * fetches no licence.
 */
package com.doverunner.widevine.track;

public class AudioTrackInfo extends TrackInfo {
    private final int bitrate;
    private final int channelCount;
    private final int sampleRate;

    public AudioTrackInfo(String url, int bitrate, int channelCount, int sampleRate) {
        super(url);
        this.bitrate = bitrate;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
