/*
 * Runs the camera screen: it shows a live preview with a pose overlay, takes a JPEG, stores it in
 * the media store and opens LifeTurnsForm with it. onCreate sizes the preview and calls
 * drawWindow, which builds a new LifeTurnsPreview; that preview's surface callbacks open the
 * camera and add the overlay and buttons. A shutter press, from the on-screen button or the camera
 * key, goes through onClick, then through onAutoFocus when autofocus is on, and ends in
 * onPictureTaken. The two boolean flags stop a second request while one is still running.
 */
package com.telrevik.AndroBlip;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LifeTurns extends AndroBlipActivity implements View.OnClickListener, Camera.PictureCallback, Camera.AutoFocusCallback {

	// SIZING PARAMS TO THE PHONE
	int camH;
	int camW;
	/**
	 * Set from the decoded bitmap's height in onPictureTaken and passed on to the form, which uses
	 * it as the side of a square crop.
	 */
	int imgH;
	/** Private Variables */
	private LifeTurnsPreview mPreview;	
	private boolean useAutofocus;
	private boolean bIsPictureTaking = false;
	/**
	 * Set when an autofocus request starts and cleared in onAutoFocus, so repeated presses during
	 * focusing are ignored.
	 */
	private boolean bIsAutoFocusStarted = false;

	/** The current pose **/
	int pose = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		camH=AndroBlipActivity.hPix;
		// The preview is sized 4:3 from the screen height, for example hPix 480 gives camW 640.
		camW=AndroBlipActivity.hPix*4/3;

		
		useAutofocus=settings.getBoolean("autoFocus", true);
		// The screen always starts in camera preview mode with pose 1.
		drawWindow(LifeTurnsView.LTCAMPREVIEW, pose);
	}
	
	/**
	 * Replaces the whole content view, so the old preview's surface is destroyed and releases the
	 * camera. The new preview's surface callbacks run after this method returns, so they read the
	 * pose stored on the last line.
	 */
	void drawWindow(int mode, int newPoseNr) {
		setContentView(R.layout.lifeturns);
		LinearLayout cam = (LinearLayout)this.findViewById(R.id.CameraView01);
		mPreview = new LifeTurnsPreview(this, mode);	
		cam.addView(mPreview, new ViewGroup.LayoutParams (camW,camH));
		pose = newPoseNr;
		
	}

	@Override
	int[] menuItems() {
		int[] items = {MENU_HOME};
		return items;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The camera key is consumed even while a picture is being taken, so it never reaches the
		// default handler.
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			if (bIsPictureTaking == false)	{
				onClick(null);	
			}			
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/** Handles data for jpeg picture */
	public void onPictureTaken(byte[] data, Camera camera) {
		// Cleared first so that a new shot is allowed once this one has been handled.
		bIsPictureTaking = false;

		// Save the file name with the day and a timestamp
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date dateNow = new Date ();
		String dateString=formatter.format(dateNow);
		SimpleDateFormat formatterT = new SimpleDateFormat("H_m_s_S");
		Date dateNowT = new Date ();
		String timeString=formatterT.format(dateNowT);
		// The time part has no zero padding, for example 09:05:07.042 becomes 9_5_7_42.
		String filename=dateString+"-lifeturns-"+timeString+".jpg";
		
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		
		// The content URI string returned here is what the form later opens through a
		// ContentResolver.
		String uri=MediaStore.Images.Media.insertImage(this.getContentResolver(), bmp, filename, "androblip.life.turns.uncropped");
		
		imgH=bmp.getHeight();
		
		// Call the form.
		Intent myIntent = new Intent( LifeTurns.this, LifeTurnsForm.class );
		myIntent.putExtra("com.telrevik.AndroBlip.LifeTurns.imgH", imgH);
		myIntent.putExtra("com.telrevik.AndroBlip.LifeTurns.camH", camH);
		myIntent.putExtra("com.telrevik.AndroBlip.LifeTurns.pose", pose);
		myIntent.putExtra("com.telrevik.AndroBlip.LifeTurns.fileuri", uri);
		LifeTurns.this.startActivity(myIntent);
	}

	public void onClick(View v) {
		// The camera key calls this without a view
		LifeTurns lt = (v != null) ? (LifeTurns)v.getContext() : this;
		if(lt.useAutofocus) {
			if (bIsPictureTaking == false && bIsAutoFocusStarted == false)	{
				mPreview.mCamera.autoFocus(this);
				bIsAutoFocusStarted = true;
			}
		} else if (bIsPictureTaking == false) {
			// NO AUTOFOCUS
			Toast t = Toast.makeText(this, "Saving your image", Toast.LENGTH_LONG);
			t.show();
			bIsPictureTaking = true;
			mPreview.mCamera.takePicture(null, null, this);			
		}
	}

	/** Takes the picture once autofocus has finished */
	public void onAutoFocus(boolean success, Camera camera) {
		// The picture is taken whatever the value of success, so a failed focus still produces a
		// shot.
		Toast t = Toast.makeText(this, "Saving your image", Toast.LENGTH_LONG);
		t.show();
		bIsPictureTaking = true;
		mPreview.mCamera.takePicture(null, null, this);
		bIsAutoFocusStarted = false;
	}


}
