/*
 * Immutable pairing of a numeric bandwidth with its display name, both set once at construction
 * and only read afterwards.
 */
package com.bratetix.sdk.media.content;

public class BandwidthItem {
	private int mBandwidth;
	private String mBandwidthName;
	
	public BandwidthItem(int bandwidth, String bandwidthName) {
		mBandwidth = bandwidth;
		mBandwidthName = bandwidthName;
	}
	
	public int getBandwidth() {
		return mBandwidth;
	}
	
	public String getBandwidthName() {
		return mBandwidthName;
	}
}
