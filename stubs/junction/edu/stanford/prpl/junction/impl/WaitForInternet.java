/*
 * Stand-in for the WaitForInternet library (edu.stanford.prpl.junction.impl), which no package
 * registry serves: only what BlipImageSender and PreferenceAuth call. It asks the activity's
 * ConnectivityManager once and answers on the activity's UI thread. Without the
 * ACCESS_NETWORK_STATE permission the SecurityException reaches the caller.
 */
package edu.stanford.prpl.junction.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WaitForInternet {

	public static void setCallback(final WaitForInternetCallback callback) {
		ConnectivityManager cm = (ConnectivityManager) callback.activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		final boolean connected = info != null && info.isConnected();
		callback.activity.runOnUiThread(new Runnable() {
			public void run() {
				if (connected)
					callback.onConnectionSuccess();
				else
					callback.onConnectionFailure();
			}
		});
	}
}
