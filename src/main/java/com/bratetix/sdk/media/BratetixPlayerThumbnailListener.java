package com.bratetix.sdk.media;

/**
 * A thumbnail was cached, or failed with errorCode, at path.
 */
public interface BratetixPlayerThumbnailListener {
	public void onCached(int index, int errorCode, String path);
}
