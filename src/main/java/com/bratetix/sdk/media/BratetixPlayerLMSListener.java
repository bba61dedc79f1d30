package com.bratetix.sdk.media;

/**
 * An LMS callback request and the server's answer.
 */
public interface BratetixPlayerLMSListener {
	public void onLMS(String request, String response);
}
