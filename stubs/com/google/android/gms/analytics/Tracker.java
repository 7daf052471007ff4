/*
 * Stand-in for Google Analytics' Tracker: keeps the screen name and logs each hit it is sent;
 * nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final String mTrackingId;
	private String mScreenName;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> params = new HashMap<String, String>(hit);
		params.put("screenName", mScreenName);
		Log.i("Analytics", mTrackingId + " " + params);
	}
}
