/*
 * Uploads an entry's details on a worker thread after an image has been sent. run reads the form
 * fields from bis and builds the POST map. It authenticates, checks a typed date against the
 * datevalidation API, authenticates again, then posts the form to the entry endpoint. Each handled
 * outcome goes through callShowResult to the handler, which calls bis.showResult and dismisses pd
 * on the handler's thread.
 */
package com.telrevik.AndroBlip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadEntryDialog extends Activity implements Runnable {

	BlipImageSender bis;
	ProgressDialog pd;
	
	/**
	 * The handler binds to the looper of the thread that builds this object, so the object must be
	 * constructed on the UI thread for showResult to run there. pd is dismissed for every message,
	 * whatever arg1 holds.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.arg1){
			case 1:
				bis.showResult(msg.getData().getString("messageString"), msg.getData().getBoolean("finish"));
			}
			pd.dismiss();
		}
	};
	
	/**
	 * Built directly and run as a Runnable, not started as an Activity, so all its state comes
	 * from these two arguments.
	 */
	public UploadEntryDialog(BlipImageSender theSender, ProgressDialog pd){
		this.bis = theSender;
		this.pd = pd;
	}


	@Override
	public void run() {

		Map<String, String> mp = new HashMap<String, String>();

		//Get the data from the uploadformdialog
		EditText title = (EditText) bis.findViewById(R.id.formTitle);
		EditText descr = (EditText) bis.findViewById(R.id.formDescr);
		EditText tags  = (EditText) bis.findViewById(R.id.formTags);
		EditText date = (EditText) bis.findViewById(R.id.formDate);
		RadioButton r2  = (RadioButton) bis.findViewById(R.id.formRotate2);
		RadioButton r3 = (RadioButton) bis.findViewById(R.id.formRotate3);

		//Map with POST information
		mp.put("use_previous_image", "1");
		mp.put("entry_date", date.getText().toString());
		mp.put("entry_title", title.getText().toString());
		mp.put("entry_description", descr.getText().toString());
		mp.put("entry_tags", tags.getText().toString());
		// Only one rotation is sent; with neither radio button checked the map has no "transform"
		// key.
		if (r2.isChecked()) {
			mp.put("transform", "rotate:90");
		} else if (r3.isChecked()) {
			mp.put("transform", "rotate:270");
		}

		JSONObject response;
		try {

			//Get an authstring for blipfoto calls.
			String authString = Authenticate.getAuthString(
					BlipImageSender.api_key, BlipImageSender.secretString, bis.id_token);
			// An empty auth string signals that authentication failed, and in that case nothing is
			// sent.
			if (authString.equals("")) {
				//Barf					
				callShowResult("Could not authenticate", false);
			} else {

				//Check supplied entrydate
				response = new JSONObject();
				// This non-null placeholder lets an empty date skip validation and still reach the
				// upload below.
				String success = "notnull";
				// The date is validated only when one was entered; a blank date is posted as-is.
				if (!date.getText().toString().equals("")) {
					try {
						response = RestClient
								.connect("http://api.blipfoto.com/get/datevalidation/?api_key="
										+ BlipImageSender.api_key
										+ "&format=JSON&nohttperror=1" + authString +
										"&entry_date="+date.getText().toString());
					} catch (JSONException e) {
						//Barf.
						callShowResult("Unexpected response format.\n Code: BISx3", false);
						return;
					}

					//Any errors?
					String errString = RestClient.JSONHasError(response);
					if (errString != "") {
						//Barf.
						callShowResult("Supplied date not valid. ;( \nBlipfoto said:\n "
								+ errString, false);
						return;
					}

					//No errors. Parse data
					success = RestClient.parseResponseData(response, "success");
				}

				//if success not null, continue.
				if (success != null) {

					//Generate a new authString, just to keep things fresh.
					authString = Authenticate.getAuthString(
							BlipImageSender.api_key, BlipImageSender.secretString,
							bis.id_token);
					if (authString.equals("")) {
						//Barf
						callShowResult("Could not authenticate", false);
						return;
					}
					
					//Setup URL to upload for entry POST
					URL connectURL = new URL(
							"http://api.blipfoto.com/post/entry/?api_key="
									+ BlipImageSender.api_key
									+ "&format=JSON&nohttperror=1" + authString);

					//POST everything
					try {
						// formFieldPost sends every entry of mp as form fields to connectURL and
						// returns the response body, which is parsed here.
						response = new JSONObject(RestClient.formFieldPost(mp, connectURL));
					} catch (JSONException e) {
						//Barf
						callShowResult("Unexpected response format.\n Code: BISx3", false);
						return;
					}
					
					//Any errors?
					String errString = RestClient.JSONHasError(response);
					if (errString != "") {
						//Barf
						callShowResult(" It seems blipfoto doesn't like this ;( \nThey said:\n "
								+ errString, false);
					} else {
						// Only this path passes finish as true, so bis.showResult receives true
						// for a successful post alone.
						String message = RestClient
									.parseResponseData(response, "result");
						callShowResult("Success! Blipfoto told me this:\n"
								+ message, true);
					}

				} else {
					//barf.
					callShowResult("Cannot upload against specified date.", false);
				}

			}

		} catch (IOException e) {
			//Barf (connection refused or something?)
			callShowResult("Something went seriously wrong. Connection error?\n Code: BISx4", false);
		}
		return;
	}

	/**
	 * Packs the text and finish flag into a message with arg1 set to 1, the only case the handler
	 * acts on besides dismissing pd.
	 */
	private void callShowResult(String message, Boolean finish) {
		//Send result message to show in separate UI thread
		Message msg = Message.obtain();
		msg.arg1 = 1;
		Bundle data = new Bundle();
		data.putString("messageString", message);
		data.putBoolean("finish",finish);
		msg.setData(data);
		handler.sendMessage(msg);
	}

}
