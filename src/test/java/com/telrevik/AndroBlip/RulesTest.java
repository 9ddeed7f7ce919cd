/*
 * Checks the rules behind the screens: how API answers are read, the entry cache's ring of slots,
 * sign-in and request signing, upload progress, and lookups that fail. Several checks call
 * RestClient, Authenticate and the cache methods directly, with the local BlipApi server
 * answering.
 */
package com.telrevik.AndroBlip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ProgressBar;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RulesTest extends JobTestSupport {

	@Test
	public void apiAnswersAreReadForTheirErrorAndFields() throws Exception {
		JSONObject ok = new JSONObject("{\"error\":{\"code\":null,\"message\":null},\"data\":{\"result\":\"done\",\"none\":null}}");
		// assertSame is needed because callers test the result against "" by reference. Both
		// literals are interned, so "" from RestClient is the same object as "" here.
		assertSame("", RestClient.JSONHasError(ok));
		assertEquals("Bad token", RestClient.JSONHasError(new JSONObject("{\"error\":{\"code\":2,\"message\":\"Bad token\"}}")));
		// An answer with no error object gets a message of RestClient's own, never the success
		// value "".
		assertNotSame("", RestClient.JSONHasError(new JSONObject()));
		assertEquals("done", RestClient.parseResponseData(ok, "result"));
		assertNull(RestClient.parseResponseData(ok, "none"));
		assertNull(RestClient.parseResponseData(ok, "absent"));
		JSONObject list = new JSONObject("{\"data\":[{\"views\":7,\"title\":\"\",\"gone\":null}]}");
		assertEquals("7", RestClient.parseResponseArrayData(list, 0, "views"));
		assertSame("", RestClient.parseResponseArrayData(list, 0, "title"));
		assertSame("", RestClient.parseResponseArrayData(list, 0, "gone"));
		assertSame("", RestClient.parseResponseArrayData(list, 1, "views"));
		// data in ok is an object, not an array, so optJSONArray yields null and the result is "".
		assertSame("", RestClient.parseResponseArrayData(ok, 0, "result"));
	}

	@Test
	public void entryCacheIsARingOfMaxcacheSlots() throws Exception {
		AndroBlip home = start(AndroBlip.class, new Intent());
		assertEquals(-1, home.getCacheId("1"));
		// With maxcache set to 2, ids go in slots 0, 1 and then 0 again. Entry 3 overwrites entry
		// 1, which gives the three lookups below.
		prefs().edit().putInt("maxcache", 2).commit();
		for (int id = 1; id <= 3; id++)
			assertTrue(home.cacheEntry("" + id, RestClient.connect("http://api.blipfoto.com/get/entry/?api_key="
					+ AndroBlipActivity.api_key + "&entry_id=" + id)));
		assertEquals(0, home.getCacheId("3"));
		assertEquals(1, home.getCacheId("2"));
		assertEquals(-1, home.getCacheId("1"));
		assertEquals(-1, home.getCacheId(""));
		assertEquals("Bus stop", RestClient.parseResponseArrayData(home.getCacheJSON(0), 0, "title"));
		// The thumbnail URL doesn't exist on the server, so caching fails. It still takes the next
		// slot, 1, and entry 2 is lost, as the last assertion shows.
		assertFalse(home.cacheEntry("99", new JSONObject("{\"data\":[{\"image\":\"http://api.blipfoto.com/img/entry1.jpg\","
				+ "\"thumbnail\":\"http://api.blipfoto.com/img/none.jpg\"}]}")));
		assertEquals(-1, home.getCacheId("99"));
		assertEquals(-1, home.getCacheId("2"));
	}

	@Test
	public void signInNeedsNameAndTokenAndCallsAreSignedWithTheSecret() throws Exception {
		String key = app().getString(R.string.api_key);
		prefs().edit().putString("uname", "user_one").commit();
		assertFalse(Authenticate.isAuth(prefs()));
		// setProperty returns the old port, which is put back afterwards. With plain http pointed
		// at port 1, the sign-in must go over the https side.
		String httpPort = System.setProperty("http.proxyPort", "1");
		assertSame("", Authenticate.getPermission(prefs(), key, "temp-one"));
		assertTrue(Authenticate.isAuth(prefs()));
		// A temporary token works once. A second use is refused with the server's message.
		assertEquals("Unknown or used temporary token", Authenticate.getPermission(prefs(), key, "temp-one"));
		System.setProperty("http.proxyPort", httpPort);
		assertEquals("", Authenticate.getAuthString(key, "secret", ""));
		String auth = Authenticate.getAuthString(key, "secret", "abc");
		// The string has the form "&timestamp=T&nonce=N&token=abc&signature=S". Splitting on & and
		// = gives "", timestamp, T, nonce, N, token, abc, signature and S at indexes 0 to 8.
		String[] f = auth.split("[&=]");
		assertEquals("timestamp nonce token abc signature", f[1] + " " + f[3] + " " + f[5] + " " + f[6] + " " + f[7]);
		byte[] md5 = MessageDigest.getInstance("MD5").digest((f[2] + f[4] + "abc" + "secret").getBytes());
		// The signature is the MD5 of timestamp, nonce, token and secret joined. %032x keeps the
		// leading zeros that BigInteger drops, giving 32 lowercase hex digits.
		assertEquals(String.format("%032x", new BigInteger(1, md5)), f[8]);
	}

	@Test
	public void filePostShowsPercentOnlyWhenTheSizeIsKnown() throws Exception {
		signIn("temp-one");
		BlipImageSender sender = start(BlipImageSender.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, photo(8, 8)));
		ProgressBar bar = new ProgressBar(sender, null, android.R.attr.progressBarStyleHorizontal);
		UploadProgress progress = new UploadProgress(sender, bar);
		URL post = new URL("http://api.blipfoto.com/post/image/?api_key=" + AndroBlipActivity.api_key
				+ Authenticate.getAuthString(AndroBlipActivity.api_key, AndroBlipActivity.secretString, sender.id_token));
		// A length of 0 means the size is unknown, so the bar stays at 0. The server's answer
		// reports the 20000 bytes it got.
		String answer = RestClient.formFilePost(new ByteArrayInputStream(new byte[20000]), post, progress, 0);
		assertTrue(answer.contains("20000 bytes"));
		assertEquals(0, bar.getProgress());
		// With the length known, the 8192-byte reads give 40, 81 and then 100 percent, since 100 ×
		// 20000 / 20000 = 100.
		RestClient.formFilePost(new ByteArrayInputStream(new byte[20000]), post, progress, 20000);
		assertEquals(100, bar.getProgress());
		// The progress messages are queued on the main looper, and only running it delivers them.
		// The last one is sent after the whole body and leaves the bar indeterminate.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bar.isIndeterminate());
	}

	@Test
	public void failedLookupsOpenNoEntry() throws Exception {
		AndroBlip home = start(AndroBlip.class, new Intent());
		GridView grid = (GridView) home.findViewById(R.id.gridview);
		// Without a reload, tapping cell 0 opens nothing, not even a dialog.
		grid.performItemClick(null, 0, 0);
		assertNull(ShadowDialog.getLatestDialog());
		start(LoadPage.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.blipfoto.com/entry.php?id=999")));
		Dialog loading = ShadowDialog.getLatestDialog();
		// Entry 999 is unknown, so after the loading dialog closes no screen is started.
		waitFor(() -> !loading.isShowing());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
