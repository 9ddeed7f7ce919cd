/*
 * Uploads an image on a worker thread and reports progress to the form on bis through handler
 * messages. run takes the image URI from the launching intent, posts a one-eighth-scale thumbnail
 * (message 4) and reads the size from MediaStore. It then sends the image through
 * RestClient.formFilePost, passing this object along. After the upload it sends message 1 with the
 * server's text and then message 2, so the label is set before bis.showFormScreen runs.
 */
package com.telrevik.AndroBlip;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadProgress extends Activity implements Runnable {
	public BlipImageSender BIS = null;
	public static final String PREFSFILE = "blipprefs";
	public SharedPreferences settings = null;
	public ProgressBar pbar;
	public Bitmap thumb;
	public Typeface georgiaTypeFace;
	/**
	 * Cases 1 and 3 set the progress label, and case 3 also switches the bar to indeterminate.
	 * Case 2 moves bis to the form screen, falling back to an error result if the screen cannot
	 * build its URL. Case 4 shows the decoded thumb.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 1:
				String tmpStr = msg.getData().getString("messageString");
				TextView tv = (TextView) BIS
						.findViewById(R.id.formUploadProgressbarLabel);
				tv.setText(tmpStr);
				break;
			case 2:
				try {
					BIS.showFormScreen(msg.getData().getBoolean("error"));
				} catch (MalformedURLException e) {
					BIS.showResult("Something went wrong. Code: BISx2", true);
				}
				break;
			case 3:
				String tmpStr1 = msg.getData().getString("messageString");
				TextView tv1 = (TextView) BIS
						.findViewById(R.id.formUploadProgressbarLabel);
				tv1.setText(tmpStr1);
				pbar.setIndeterminate(true);
				break;
			case 4:
				ImageView iv1 = (ImageView) BIS.findViewById(R.id.formUploadThumb);
				iv1.setImageBitmap(thumb);
				break;
			}
		}
	};

	/**
	 * Built directly and run as a Runnable; bIS supplies the intent, content resolver and views,
	 * and pbar is changed only by message 3.
	 */
	public UploadProgress(BlipImageSender bIS, ProgressBar pbar) {
		this.BIS = bIS;
		this.pbar = pbar;
	}

	public void run() {
		//Setup variables
		Intent i = BIS.getIntent();
		ContentResolver cr = BIS.getContentResolver();
		Bundle extras = i.getExtras();
		Uri contentURI;
		
		boolean fromAndroBlip = false;
		
		// A missing extra makes this chain throw, and the catch leaves fromAndroBlip false, so the
		// URI is then read from EXTRA_STREAM.
		try {
			fromAndroBlip = BIS.getIntent().getExtras().getString("com.telrevik.AndroBlip.FROM").equals("ablip");
		} catch (Exception e){
			
		}
		if (fromAndroBlip) {
			//Load uri passed by AndroBlip
			contentURI = Uri.parse(BIS.getIntent().getExtras().getString("com.telrevik.AndroBlip.MYURI"));
		} else {
			//OtherApp sent an intent. Catch STREAM extra
			contentURI = (Uri) extras.get(Intent.EXTRA_STREAM);			
		}

		// The upload stream stays null if the URI cannot be opened.
		InputStream in = null;
		try {
			in = cr.openInputStream(contentURI);
		} catch (Exception e){
			
		}

		// A separate stream is opened for the thumbnail because decoding reads it to the end,
		// which would leave nothing for the upload.
		try {
			InputStream thumbIn = cr.openInputStream(contentURI);
			setThumbnail(thumbIn);
			thumbIn.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		//Build the upload URL with an auth string
		URL connectURL = null;
		try {
			String authString = Authenticate.getAuthString(
					BlipImageSender.api_key, BlipImageSender.secretString,
					BIS.id_token);
			connectURL = new URL("http://api.blipfoto.com/post/image/?api_key="
					+ BlipImageSender.api_key + "&format=JSON&nohttperror=1"
					+ authString);
		} catch (Exception e) {

		}
		
		// The length stays 0 when the query returns no cursor or no rows.
		int fileLength = 0;

		Cursor cursor = cr.query(contentURI,
				new String[] { MediaStore.Images.Media.SIZE },
				null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			int sizeIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
			fileLength = cursor.getInt(sizeIndex);
		}
		if (cursor != null)
			cursor.close();

		// If the post throws, respString stays empty, the JSONObject parse below fails, and an
		// empty object is checked for errors instead.
		String respString = "";
		try {
			respString = RestClient.formFilePost(in, connectURL, this, fileLength);
		} catch (Exception e) {

		}
		JSONObject response = new JSONObject();

		try {
			response = new JSONObject(respString);
		} catch (JSONException e) {			

		}
		String returnmsg;
		boolean isError = false;
		String errString = RestClient.JSONHasError(response);
		if (errString != "") {
			returnmsg = errString;
			isError = true;
		} else {
			String message = RestClient.parseResponseData(response, "result");
			returnmsg = message;
		}
		
		// Both messages go to the same handler in this order, so the result text is on the label
		// before showFormScreen gets the error flag.
		Message msg = Message.obtain();
		msg.arg1 = 1;
		Bundle data = new Bundle();
		data.putString("messageString", returnmsg);
		data.putBoolean("error", isError);
		msg.setData(data);
		handler.sendMessage(msg);

		msg = Message.obtain();
		msg.arg1 = 2;
		Bundle data1 = new Bundle();
		data1.putBoolean("error", isError);
		msg.setData(data1);
		handler.sendMessage(msg);
	}

	private void setThumbnail(InputStream in) {

		BitmapFactory.Options options= new BitmapFactory.Options();
		// The bitmap is decoded at one eighth of the width and height: a 3264x2448 image becomes
		// 408x306.
		options.inSampleSize = 8;

		thumb = BitmapFactory.decodeStream(in, null, options);
		Message msg = Message.obtain();
		msg.arg1 = 4;
		handler.sendMessage(msg);
	}
}
