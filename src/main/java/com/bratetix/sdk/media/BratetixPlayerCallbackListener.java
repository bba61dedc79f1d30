package com.bratetix.sdk.media;

/**
 * A play callback request and the server's answer.
 */
public interface BratetixPlayerCallbackListener {
	public void onCallbackMessage(String request, String response);
}
