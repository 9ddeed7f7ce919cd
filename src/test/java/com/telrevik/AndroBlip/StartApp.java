/*
 * Renders the app's first screen without a device, so its look can be checked by hand. Only plain
 * http is sent to the local BlipApi server, and the test asserts nothing: it passes as long as the
 * activity starts and the PNG is written.
 */
package com.telrevik.AndroBlip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import blipapi.BlipApi;

import java.io.FileOutputStream;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): Robolectric hosts the app. Starts the API stand-in, points the app at it,
 * launches the manifest's launcher activity and saves its window as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The server gets the key and secret from the app's resources, so it accepts the app's
		// calls, and port 0 lets it pick a free port.
		BlipApi api = new BlipApi(app.getString(R.string.api_key), app.getString(R.string.secretString), Path.of(BlipApi.DATA));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + api.start(0));
		// The launcher activity is found through the package manager from the manifest, not named
		// here.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		View window = Robolectric.buildActivity(launcher, launch).setup().get().getWindow().getDecorView();
		// The bitmap takes the decor view's size after setup has laid it out. NATIVE graphics mode
		// makes draw paint real pixels into it.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		api.stop();
	}
}
