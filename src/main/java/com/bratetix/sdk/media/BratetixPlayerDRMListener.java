package com.bratetix.sdk.media;

import com.bratetix.sdk.media.content.BratetixContent;

/**
 * DRM events of downloaded content: a DRM request with its answer, and the DRM state of a content.
 */
public interface BratetixPlayerDRMListener {
	public void onDRM(String request, String response);
	public void onDRMInfo(BratetixContent content, int info);
}
