package com.telrevik.AndroBlip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import blipapi.BlipApi;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class UploadJobsTest extends JobTestSupport {

	static View publishButtonOnceSent(Activity form) throws InterruptedException {
		View publish = form.findViewById(R.id.android_button);
		waitFor(() -> publish.getVisibility() == View.VISIBLE);
		return publish;
	}

	@Test
	public void pickedPhotoIsPostedThenPublished() throws Exception {
		signIn("temp-four");
		AndroBlip home = start(AndroBlip.class, new Intent(Intent.ACTION_MAIN));
		select(home, AndroBlipActivity.MENU_UPLOAD);
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo(320, 240)));
		BlipImageSender sender = next(BlipImageSender.class);
		View publish = publishButtonOnceSent(sender);
		assertTrue(text(sender, R.id.formUploadProgressbarLabel).startsWith("Image received"));
		((EditText) sender.findViewById(R.id.formTitle)).setText("Picked");
		((EditText) sender.findViewById(R.id.formTags)).setText("home");
		assertTrue(result(publish).startsWith("Success! Blipfoto told me this:\nEntry 15"));
		BlipApi.Entry published = api.entries.get(14);
		assertEquals("user_four", published.user);
		assertEquals("Picked", published.title);
		assertEquals(LocalDate.now().toString(), published.date);
	}

	@Test
	public void sharedPhotoIsRotatedAndItsDateChecked() throws Exception {
		signIn("temp-four");
		prefs().edit().putBoolean("showDate", true).putBoolean("showRotate", true).commit();
		BlipImageSender sender = start(BlipImageSender.class,
				new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo(320, 240)));
		View publish = publishButtonOnceSent(sender);
		EditText date = (EditText) sender.findViewById(R.id.formDate);
		assertEquals(LocalDate.now().toString(), date.getText().toString());
		date.setText("2012-13-45");
		assertTrue(result(publish).startsWith("Supplied date not valid. ;( \nBlipfoto said:\n The date must be written yyyy-mm-dd"));
		date.setText("2012-01-04");
		assertTrue(result(publish).contains("You already have an entry on 2012-01-04"));
		date.setText("2012-01-03");
		((RadioButton) sender.findViewById(R.id.formRotate2)).setChecked(true);
		assertTrue(result(publish).startsWith("Success!"));
		assertEquals(240, api.entries.get(14).picture.getWidth());
		assertEquals("2012-01-03", api.entries.get(14).date);
	}

	static LifeTurnsPreview surfaceShown(LifeTurns lifeTurns) {
		LinearLayout camera = (LinearLayout) lifeTurns.findViewById(R.id.CameraView01);
		LifeTurnsPreview preview = (LifeTurnsPreview) camera.getChildAt(0);
		preview.surfaceCreated(preview.mHolder);
		preview.surfaceChanged(preview.mHolder, 0, 480, 320);
		return preview;
	}

	@Test
	public void lifeTurnsShootsWithThePoseAndPublishesTheCroppedPicture() throws Exception {
		signIn("temp-two");
		AndroBlip home = start(AndroBlip.class, new Intent(Intent.ACTION_MAIN));
		LifeTurns lifeTurns = start(LifeTurns.class, menuItem(home, AndroBlipActivity.MENU_LIFETURNS).getIntent());
		surfaceShown(lifeTurns);
		lifeTurns.findViewById(R.id.lifeturns_poses).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.lifeturns_pose3).performClick();
		LifeTurnsPreview preview = surfaceShown(lifeTurns);
		assertEquals("Pose 3", text(lifeTurns, R.id.lifeturns_poses));
		lifeTurns.findViewById(R.id.lifeturns_info).performClick();
		assertEquals("life.turns.info", shadowOf(ShadowDialog.getLatestDialog()).getTitle());

		lifeTurns.findViewById(R.id.lifeturns_makeitso).performClick();
		assertTrue(shadowOf(preview.mCamera).hasRequestedAutoFocus());
		shadowOf(preview.mCamera).invokeAutoFocusCallback(true, preview.mCamera);
		Intent toForm = shadowOf(app()).getNextStartedActivity();
		assertEquals(3, toForm.getIntExtra("com.telrevik.AndroBlip.LifeTurns.pose", 0));
		byte[] picture = Files.readAllBytes(new File(photo(160, 120).getPath()).toPath());
		shadowOf(app().getContentResolver()).registerInputStreamSupplier(
				Uri.parse(toForm.getStringExtra("com.telrevik.AndroBlip.LifeTurns.fileuri")),
				() -> Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream(picture))));
		LifeTurnsForm form = start(LifeTurnsForm.class, toForm);
		form.findViewById(R.id.lifeturns_upload).performClick();
		View publish = publishButtonOnceSent(form);
		((EditText) form.findViewById(R.id.formTitle)).setText("Turned");
		publish.performClick();
		waitFor(form::isFinishing);
		BlipApi.Entry published = api.entries.get(14);
		assertEquals("Turned", published.title);
		assertEquals("3", published.pose);
		assertEquals(100, published.picture.getWidth());
		assertEquals(100, published.picture.getHeight());
	}

	@Test
	public void autofocusSettingGovernsTheCameraKeyShot() throws Exception {
		signIn("temp-two");
		prefs().edit().putBoolean("autoFocus", false).commit();
		LifeTurns lifeTurns = start(LifeTurns.class, new Intent());
		LifeTurnsPreview preview = surfaceShown(lifeTurns);
		lifeTurns.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		assertFalse(shadowOf(preview.mCamera).hasRequestedAutoFocus());
		assertEquals(LifeTurnsForm.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineCachedImagesStayAndUploadAndSignInWaitForAConnection() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		PreferenceAuth auth = start(PreferenceAuth.class, new Intent());
		((EditText) auth.findViewById(R.id.prefsTempToken)).setText("temp-one");
		auth.findViewById(R.id.android_button).performClick();
		assertFalse(Authenticate.isAuth(prefs()));
		BlipImageSender sender = start(BlipImageSender.class,
				new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, photo(32, 32)));
		assertTrue(sender.isFinishing());

		Entry entry = openEntry(5);
		System.setProperty("http.proxyPort", "1");
		Entry offline = start(Entry.class, entry.getIntent());
		BitmapDrawable image = (BitmapDrawable) ((ImageView) offline.findViewById(R.id.entry_image)).getDrawable();
		assertEquals(320, image.getBitmap().getWidth());
	}
}
