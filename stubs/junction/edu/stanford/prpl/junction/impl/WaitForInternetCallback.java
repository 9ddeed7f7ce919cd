/*
 * Stand-in for the WaitForInternet library's callback (edu.stanford.prpl.junction.impl), which no
 * package registry serves: only what BlipImageSender and PreferenceAuth call.
 */
package edu.stanford.prpl.junction.impl;

import android.app.Activity;

public abstract class WaitForInternetCallback {
	final Activity activity;

	public WaitForInternetCallback(Activity activity) {
		this.activity = activity;
	}

	public abstract void onConnectionSuccess();

	public abstract void onConnectionFailure();
}
