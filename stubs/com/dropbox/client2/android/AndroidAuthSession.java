/*
 * Stand-in for the Dropbox core SDK's AndroidAuthSession. Sign-in is not rebuilt: starting the
 * OAuth2 flow completes at once with a new random token, and a session made with a stored token
 * is already signed in.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession {

	private final AppKeyPair mAppKeyPair;
	private String mToken;

	public AndroidAuthSession(AppKeyPair appKeyPair) {
		mAppKeyPair = appKeyPair;
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, String token) {
		mAppKeyPair = appKeyPair;
		mToken = token;
	}

	public void startOAuth2Authentication(Context context) {
		mToken = UUID.randomUUID().toString();
	}

	public boolean authenticationSuccessful() {
		return mToken != null;
	}

	public void finishAuthentication() {
		if (mToken == null)
			throw new IllegalStateException("authentication did not complete");
	}

	public String getOAuth2AccessToken() {
		return mToken;
	}

	public void unlink() {
		mToken = null;
	}
}
