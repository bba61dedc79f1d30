package com.bratetix.sdk.media;

/**
 * Result of sending the stored LMS messages: the status and the error code.
 */
public interface StoredLMSListener {
	public void onSendComplete(int status, int errorCode);
}
