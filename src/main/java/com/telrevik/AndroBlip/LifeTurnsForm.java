/*
 * Shows the captured image, downscaled, with its pose overlay and an upload button. A press on
 * that button switches to the form layout and starts streaming the full image through
 * HttpFilePoster. When the poster reports completion, a submit button appears. Submit runs
 * formClick on a worker thread: it optionally validates the typed date, then posts the entry
 * fields with a square crop. The resulting message returns to the UI thread through mHandler and
 * mUpdateResults, which also finishes the activity on success. inStream is opened twice, once for
 * the preview and once for the upload, and postReturnMsg and finishMe pass results from the worker
 * to the runnable.
 */
package com.telrevik.AndroBlip;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LifeTurnsForm extends AndroBlipActivity implements View.OnClickListener, HttpFilePosterObserver {

	/** Strings needed to be passed */
	String id_token;

	String fileName;

	/** Path to the image **/
	String fileUri;

	/** Height of image **/
	int imgH;
	/** Resolution of the window, for the overlay drawing of the pose**/
	int camH;
	
	/** The pose selected **/
	int pose;

	/** The HttpFilePoster object doing the upload */
	HttpFilePoster poster;

	/**The message to display */
	String postReturnMsg;

	/**Global handler */
	final Handler mHandler = new Handler();

	/** done in a separate activity, so we have to kill it... */
	boolean finishMe=false;

	/** The inputstream */
	InputStream inStream =null;
	
	/**
	 * Reads the four extras put by LifeTurns.onPictureTaken and rebuilds the screen from them.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lifeturns);
		this.id_token = settings.getString("token", "");

		imgH= getIntent().getExtras().getInt("com.telrevik.AndroBlip.LifeTurns.imgH");
		pose= getIntent().getExtras().getInt("com.telrevik.AndroBlip.LifeTurns.pose");
		camH= getIntent().getExtras().getInt("com.telrevik.AndroBlip.LifeTurns.camH");
		fileUri = getIntent().getExtras().getString("com.telrevik.AndroBlip.LifeTurns.fileuri");
		
		Uri contentURI= Uri.parse(fileUri);
		ContentResolver cr=this.getContentResolver();
		
		try {
			inStream  = cr.openInputStream(contentURI); // has to be a content uri, can't use a File here.
        } catch (FileNotFoundException e) {
		}

		BitmapFactory.Options options= new BitmapFactory.Options();
		// A sample size of 4 decodes a quarter of the width and height, for example 2048x1536
		// becomes 512x384, which keeps the preview bitmap small.
		options.inSampleSize=4; 		
		Bitmap imgBm = BitmapFactory.decodeStream(inStream, null, options);

		try {
			// The stream is closed after decoding, so onClick opens a new one for the upload.
			inStream.close();
		} catch(IOException e) {
			
		}
		
		ImageView imgView = new ImageView(this);
		imgView.setImageBitmap(imgBm);
		imgView.setScaleType(ImageView.ScaleType.FIT_START);
		
		LinearLayout linear = new LinearLayout(this);
		linear.setOrientation(LinearLayout.HORIZONTAL);
		linear.setGravity(Gravity.LEFT);
		// The image row has height camH, the same height the camera preview used, so the pose
		// overlay lines up as it did on the camera screen.
		linear.addView(imgView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, camH));
		setContentView(linear, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// Passes scale 1, where LifeTurnsPreview passes its picture-to-preview aspect factor.
		LifeTurnsView lt = new LifeTurnsView(this, pose, camH, AndroBlipActivity.wPix, 1f);
		lt.mode = LifeTurnsView.LTPICTUREPREVIEW;
		// Each addContentView stacks a further layer over the image: first the overlay, then the
		// form with the upload button.
		addContentView(lt, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.MATCH_PARENT));	
		
		
		LinearLayout myLinear= (LinearLayout) View.inflate(this, R.layout.lifeturns_form, null);

		TextView title = (TextView)myLinear.findViewById(R.id.lifeturns_titleform);
		title.setTypeface(georgiaTypeFace);

		Button mBut = (Button)myLinear.findViewById(R.id.lifeturns_upload);	
		mBut.setOnClickListener(this);
		mBut.setTypeface(georgiaTypeFace);

		addContentView( myLinear, new ViewGroup.LayoutParams (
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));


	}

	public void onClick(View v) {
		// Switching layouts drops the image preview and shows the upload form, whose views
		// setTypeFaces and the listener below look up by id.
		setContentView(R.layout.form);
	
		Uri contentURI= Uri.parse(fileUri);
		ContentResolver cr=this.getContentResolver();
		try {
			// The stream from onCreate was closed, so a fresh one is opened from the same content
			// URI for the poster to read.
			inStream  = cr.openInputStream(contentURI); // has to be a content uri, can't use a File here.
        } catch (FileNotFoundException e) {
		}
		
		
		this.id_token = settings.getString("token", "");
		String authString = Authenticate.getAuthString(api_key, secretString, id_token);
		URL connectURL=null;
		try {
			connectURL = new URL("http://api.blipfoto.com/post/image/?api_key="+api_key+"&format=JSON&nohttperror=1"+authString);
		} catch (MalformedURLException e) {
		}
		// The poster reports back through statusUpdated, which closes this stream when the upload
		// completes.
		this.poster =new HttpFilePoster(connectURL, inStream);
		this.poster.setObserver(this);
		this.poster.startUpload(); 
		

		// Besides fonts, this hides the submit button until statusUpdated shows it on completion.
		this.setTypeFaces();
		ImageButton button = (ImageButton)findViewById(R.id.android_button);
		button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Toast toast = Toast.makeText(v.getContext(), "Acknowledged. A moment please!.", Toast.LENGTH_LONG);
				toast.show();

				// Fireup a thread		        
				Thread t = new Thread() {

					public void run() {

						postReturnMsg = formClick();

						mHandler.post(mUpdateResults);
					}
				};
				t.start();
			}
		});	    
	}



	/**
	 * form Click handler. Just for code clarity.
	 */
	public String formClick() {

		Map<String,String> params = new HashMap<String,String>();
		// Get the current date
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date dateNow = new Date ();
		String dateString=formatter.format(dateNow);
		EditText title = (EditText)findViewById(R.id.formTitle);
		EditText descr = (EditText)findViewById(R.id.formDescr);
		EditText tags = (EditText)findViewById(R.id.formTags);		
		EditText date = (EditText)findViewById(R.id.formDate);

		
		// The entry post carries only form fields; the image itself went up through HttpFilePoster
		// in onClick.
		params.put("use_previous_image", "1");
		// entry_date is always today's date; the typed date field is only used in the validation
		// call below.
		params.put("entry_date", dateString);
		params.put("entry_title", title.getText().toString());
		params.put("entry_description", descr.getText().toString());
		params.put("entry_tags", tags.getText().toString());

		// Crops a square from the top-left corner with side imgH, for example imgH 1536 gives
		// crop:0-0-1536-1536.
		params.put("transform", "crop:0-0-"+imgH+"-"+imgH);
		
		params.put("life_turns_pose", pose+"");
		
		String authString;
		try {
			authString = Authenticate.getAuthString(api_key, secretString, id_token);
			if(authString.equals("")) {
				return "Could not authenticate";
			}

			JSONObject jsonResponse = new JSONObject();
			// Starts non-null so that with an empty date field the validation is skipped and the
			// entry is posted.
			String success = "notnull";
			// Perform the date check, if date is set.
			if(!date.getText().toString().equals("")) {
				try {
					jsonResponse = RestClient.connect("http://api.blipfoto.com/get/datevalidation/?api_key="+api_key+"&format=JSON&nohttperror=1"+authString+"&entry_date="+date.getText().toString());
				} catch (JSONException e){
					return ("Unexpected response format.\n Code: BISx3"); 
				}

				String errorMessage = RestClient.JSONHasError(jsonResponse);
				if(errorMessage != "") {
					return ("Supplied date not valid. ;( \nBlipfoto said:\n "+errorMessage);
				}
				// A null success value from the validation leads to the "Cannot upload against
				// specified date." message below.
				success = RestClient.parseResponseData(jsonResponse, "success");
			}

			if(success != null) {

				// A new auth string is built for this second request.
				authString = Authenticate.getAuthString(api_key, secretString, id_token);
				if(authString.equals("")) {
					return "Could not authenticate";
				}

				URL connectURL = new URL("http://api.blipfoto.com/post/entry/?api_key="+api_key+"&format=JSON&nohttperror=1"+authString);

				// Get & parse result
				try {
					jsonResponse = new JSONObject(RestClient.formFieldPost(params, connectURL));
				} catch (JSONException e){
					return ("Unexpected response format.\n Code: BISx3"); 
				}

				String errorMessage = RestClient.JSONHasError(jsonResponse);

				if(errorMessage != "") {
					return (" It seems blipfoto doesn't like this ;( \nThey said:\n "+errorMessage);
				}
				String result = RestClient.parseResponseData(jsonResponse, "result");
				// Set only on this success path; mUpdateResults reads it to close the activity.
				finishMe=true;
				return ("Success! Blipfoto told me this:\n"+result);
			}		
			else {
				return ("Cannot upload against specified date.");
			}
		} catch (IOException e) {
			return ("Something went seriously wrong. Connection error?\n Code: BISx4"); 

		}
	}


	/**
	 * Applies the shared typeface to the form's labels and fields, sets input types for title and
	 * description, and hides the submit button.
	 */
	public void setTypeFaces() {
		TextView tv2 = (TextView)findViewById(R.id.formUploadProgressbarLabel);
		tv2.setTypeface(georgiaTypeFace);

		ImageButton button = (ImageButton) this.findViewById(R.id.android_button);
		button.setVisibility(View.INVISIBLE);

		TextView tvTitleArea = (TextView)findViewById(R.id.formTitleGeneral);
		tvTitleArea.setTypeface(georgiaTypeFace);

		TextView tv = (TextView)findViewById(R.id.formTitleLabel);
		tv.setTypeface(georgiaTypeFace);

		EditText title = (EditText)findViewById(R.id.formTitle);
		title.setTypeface(georgiaTypeFace);
		title.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);		

		TextView tv3 = (TextView)findViewById(R.id.formDescLabel);
		tv3.setTypeface(georgiaTypeFace);

		EditText descr = (EditText)findViewById(R.id.formDescr);
		descr.setTypeface(georgiaTypeFace);
		descr.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		
		TextView tv4 = (TextView)findViewById(R.id.formDateLabel);
		tv4.setTypeface(georgiaTypeFace);

		EditText tags = (EditText)findViewById(R.id.formTags);
		tags.setTypeface(georgiaTypeFace);

		TextView tv5 = (TextView)findViewById(R.id.formTagsLabel);
		tv5.setTypeface(georgiaTypeFace);

		EditText dateForm = (EditText)findViewById(R.id.formDate);
		dateForm.setTypeface(georgiaTypeFace);
		
		TextView tvRotate1 = (TextView)findViewById(R.id.formRotate1);
		tvRotate1.setTypeface(georgiaTypeFace);
		TextView tvRotate2 = (TextView)findViewById(R.id.formRotate2);
		tvRotate2.setTypeface(georgiaTypeFace);
		TextView tvRotate3 = (TextView)findViewById(R.id.formRotate3);
		tvRotate3.setTypeface(georgiaTypeFace);

	}

	/**
	 * Return the optionsmenu items to be added.
	 */
	int[] menuItems(){
		return new int[]{MENU_HOME, MENU_LIFETURNS};
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return (this.androidOnKeyDown(keyCode, event));
	}


	// Handler for the file poster
	public void statusUpdated(int newStatus, String message) {
		switch (newStatus) {
		case HttpFilePoster.COMPLETED:	// 100 HAS BEEN REACHED, FULLY LOADED
			ImageButton button = (ImageButton) this.findViewById(R.id.android_button);
			button.setVisibility(View.VISIBLE);
			try {
				inStream.close();
			} catch(IOException e) {
				
			}
			break;

		}
		ProgressBar pb = (ProgressBar)findViewById(R.id.formUploadProgressbar);
		pb.setVisibility(View.GONE);
		TextView tv = (TextView)findViewById(R.id.formUploadProgressbarLabel);
		tv.setText(message);	
		

	}

	/**
	 * Runnable to be invoked after poster has finished posting
	 */
	final Runnable mUpdateResults = new Runnable() {
		// Runs on the UI thread after formClick has stored its message in postReturnMsg.
		public void run() {
			Toast t = Toast.makeText(LifeTurnsForm.this, postReturnMsg, Toast.LENGTH_LONG);
			t.show();
			if(finishMe){
				finish();
			}
		}
	};


}
