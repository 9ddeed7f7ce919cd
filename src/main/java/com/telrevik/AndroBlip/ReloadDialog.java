package com.telrevik.AndroBlip;

import android.app.ProgressDialog;
import android.os.Handler;

/**
 * Reloads the grid's thumbnails off the UI thread, then closes the loading dialog and draws the
 * grid again with them.
 */
public class ReloadDialog implements Runnable {

	AndroBlip aBlip;
	ProgressDialog loadingDialog;
	private Handler handler = new Handler();

	public ReloadDialog(AndroBlip aBlip, ProgressDialog loadingDialog) {
		this.aBlip = aBlip;
		this.loadingDialog = loadingDialog;
	}

	public void run() {
		AndroBlip.bThumb.Reload();
		handler.post(new Runnable() {
			public void run() {
				loadingDialog.dismiss();
				aBlip.showGrid();
			}
		});
	}
}
