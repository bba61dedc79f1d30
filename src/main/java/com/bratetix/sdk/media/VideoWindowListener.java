/*
 * Callback interface relaying a video SurfaceHolder's created, changed and destroyed events to
 * listeners.
 */
package com.bratetix.sdk.media;

import android.view.SurfaceHolder;

public interface VideoWindowListener {
    void onVideoSurfaceCreated(SurfaceHolder holder);
    void onVideoSurfaceChanged(SurfaceHolder holder, int format, int width, int height);
    void onVideoSurfaceDestroyed(SurfaceHolder holder);
}
