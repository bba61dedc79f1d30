/*
 * Callbacks for the start, string progress and completion of a DRM update.
 */
package com.bratetix.sdk.media;

public interface BratetixPlayerDRMUpdateListener {
	public void onDRMUpdateStart();
	public void onDRMUpdateProcess(String process_type, String progress);
	public void onDRMUpdateComplete();	
}
