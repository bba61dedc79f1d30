/*
 * Common contract for audio enhancers: attach to a session, set a level, release.
 */
package com.bratetix.sdk.media;

public interface IAudioEnhancerController {
    public void attach(int audioSessionId);
    public void applyGainLevel(int level);
    public void release();
}
