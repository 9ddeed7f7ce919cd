package com.telrevik.AndroBlip;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import blipapi.BlipApi;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the API stand-in on free ports, with the proxy settings pointing the app at it and its
 * https side's certificate trusted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestSupport {
	protected BlipApi api;

	@Before
	public void startApi() throws Exception {
		api = new BlipApi(app().getString(R.string.api_key), app().getString(R.string.secretString), Path.of(BlipApi.DATA));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + api.start(0));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + api.startTls(0));
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(BlipApi.keys());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	@After
	public void stopApi() {
		api.stop();
	}

	static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences(AndroBlipActivity.PREFSFILE, 0);
	}

	/** Signs in the way the Authenticate tab does, with a user's temporary token. */
	static void signIn(String tempToken) {
		Authenticate.getPermission(prefs(), app().getString(R.string.api_key), tempToken);
	}

	/** Lets the app's threads and the main looper's handlers run until done holds. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		boolean reached = done.getAsBoolean();
		for (int i = 0; i < 500 && !reached; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			reached = done.getAsBoolean();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", reached);
	}

	/** Opens an entry the way a blipfoto link does. */
	static Entry openEntry(int id) throws InterruptedException {
		start(LoadPage.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.blipfoto.com/entry.php?id=" + id)));
		return next(Entry.class);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/** Clicks the button and returns the message of the result dialog that follows. */
	static String result(View button) throws InterruptedException {
		Dialog before = ShadowDialog.getLatestDialog();
		button.performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != before
				&& ShadowDialog.getLatestDialog().findViewById(R.id.imagesendpopup_message) != null);
		return dialogText(R.id.imagesendpopup_message);
	}

	/** A JPEG photo in a file, as a picker or a sharing app hands it on. */
	static Uri photo(int width, int height) throws IOException {
		File file = File.createTempFile("photo", ".jpg");
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return Uri.fromFile(file);
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent.setClass(app(), screen)).setup().get();
	}

	/** Waits for the next screen the app starts, checks its class and starts it. */
	static <T extends Activity> T next(Class<T> screen) throws InterruptedException {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
		assertTrue(started[0].toString(), screen.getName().equals(started[0].getComponent().getClassName()));
		return start(screen, started[0]);
	}

	/** The options menu item that the screen builds, or null when the screen leaves it out. */
	static MenuItem menuItem(Activity screen, int id) {
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		return menu.findItem(id);
	}

	static void select(Activity screen, int id) {
		MenuItem item = menuItem(screen, id);
		assertNotNull(item);
		screen.onOptionsItemSelected(item);
	}
}
