/*
 * Fetches blipfoto data on a worker thread for one of three modes and then opens the matching
 * screen from the UI thread. run dispatches on mode. ENTRY loads an entry by id or by user name
 * and date, NEWCOMMENTS loads recent comments, and USERNAME finds a user's latest entry and loads
 * it. Each fetch stores its result in fields and then calls sendNumber: 101 on success, or -1
 * (connection), -2 (API error) or -3 (missing comment array) on failure. The handler reads those
 * fields only after 101 arrives, so they must be set before sendNumber.
 */
package com.telrevik.AndroBlip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class getDataThread extends Activity implements Runnable {
	/**
	 * The handler binds to the constructing thread's looper, so the object must be built on the UI
	 * thread. It branches on the mode field rather than on the message. A negative total just
	 * dismisses the mode's dialog. A total of 100 or more opens the result screen, dismisses the
	 * dialog and finishes aBlipA. Values from 0 to 99 are ignored.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int total = msg.getData().getInt("total");
			switch (mode) {
			case AndroBlipActivity.ENTRY:
				if (total < 0) {
					aBlipA.dismissDialog(AndroBlipActivity.ENTRY);
				} else if (total >= 100) {
					showEntry();
					aBlipA.dismissDialog(AndroBlipActivity.ENTRY);
					aBlipA.finish();
				}
				break;
			case AndroBlipActivity.NEWCOMMENTS:
				if (total < 0) {
					aBlipA.dismissDialog(AndroBlipActivity.NEWCOMMENTS);
				} else if (total >= 100) {
					showNewComments();
					aBlipA.dismissDialog(AndroBlipActivity.NEWCOMMENTS);
					aBlipA.finish();
				}
				break;
			case AndroBlipActivity.USERNAME:
				if (total < 0) {
					aBlipA.dismissDialog(AndroBlipActivity.USERNAME);
				} else if (total >= 100) {
					showUserPage();
					aBlipA.dismissDialog(AndroBlipActivity.USERNAME);
					aBlipA.finish();
				}
				break;
			}
		}
	};

	AndroBlipActivity aBlipA = null;
	/**
	 * Must be ENTRY, NEWCOMMENTS or USERNAME; any other value makes both run and the handler do
	 * nothing.
	 */
	int mode = -1;
	Bundle sendInfo;
	JSONObject response;
	JSONArray comments;
	Drawable image;
	String entryId;
	String imageUrlString;
	String username;

	public getDataThread(AndroBlipActivity aBA, int mode) {
		aBlipA = aBA;
		this.mode = mode;
	}

	/**
	 * ENTRY and USERNAME read sendInfo, so they need this constructor; with the two-argument one,
	 * sendInfo is null.
	 */
	public getDataThread(AndroBlipActivity aBA, int mode, Bundle sendInfo) {
		aBlipA = aBA;
		this.mode = mode;
		this.sendInfo = sendInfo;
	}

	public void run() {
		switch (mode) {
		case AndroBlipActivity.ENTRY:
			getEntry();
			break;
		case AndroBlipActivity.NEWCOMMENTS:
			getNewComments();
			break;
		case AndroBlipActivity.USERNAME:
			username = sendInfo.getString("com.telrevik.AndroBlip.USERNAME");
			getUserPage();
			break;
		}
	}

	/**
	 * Passes the entry id and the raw response JSON to the Entry screen, so it need not fetch the
	 * entry again.
	 */
	private void showEntry() {
		Intent myIntent = new Intent(aBlipA, Entry.class);
		Bundle sendInfo = new Bundle();
		sendInfo.putString("com.telrevik.AndroBlip.ENTRY_ID", entryId);
		sendInfo.putString("com.telrevik.AndroBlip.RESPONSEJSON",
				response.toString());
		myIntent.putExtras(sendInfo);
		aBlipA.startActivity(myIntent);
	}

	private void getEntry() {
		String qString;
		entryId = sendInfo.getString("com.telrevik.AndroBlip.ENTRY_ID");
		// getCacheId is called only when an id was supplied.
		if (entryId != null) {
			aBlipA.getCacheId(entryId);
		}

		// Without an id, the entry is looked up by user name and date; both values are
		// concatenated into the query without escaping.
		if (entryId == null) {
			String entryName = sendInfo.getString("com.telrevik.AndroBlip.USERNAME");
			String entryDate = sendInfo.getString("com.telrevik.AndroBlip.DATE");
			qString = "&user_name=" + entryName + "&entry_date=" + entryDate;
		} else {
			qString = "&entry_id=" + entryId;
		}

		response = getEntryData(qString);
		// Failure was already reported by getEntryData
		if (response == null) {
			return;
		}
		
		// For a lookup by name and date, the id is taken from the first element of the response
		// array, so cacheEntry and showEntry receive a real id.
		if (entryId == null) {
			entryId = RestClient.parseResponseArrayData(response, 0,
					"entry_id");
		}
		aBlipA.cacheEntry(entryId, response);
		sendNumber(101);
	}

	private JSONObject getEntryData(String qString) {
		// The data list asks for the entry fields, comments limited to author, comment and date,
		// and selected exif values; %3A and %7C are the URL encodings of ':' and '|'.
		String entryURL = "http://api.blipfoto.com/get/entry/?api_key="
				+ AndroBlipActivity.api_key + "&format=JSON&nohttperror=1"
				+ qString
				+ "&data=entry_id,thumbnail,user_name,journal_name,image,"
				+ "title,desc,permalink,views,tags" + ","
				+ "comments%3Aauthor%7Ccomment%7Cdate," + "exif"
				+ "%3Amodel%7Cfocal%7Cexposure%7Ciso%7Caperture,"
				+ "next_entry_id,prev_entry_id,allow_comment";
		JSONObject mResponse = new JSONObject();
		try {
			mResponse = RestClient.connect(entryURL);
		} catch (Exception e) {
			sendNumber(-1);
			return null;
		}
		String errString = RestClient.JSONHasError(mResponse);
		// On an API error the caller gets null and must stop, because -2 has already been sent.
		if (errString != "") {
			sendNumber(-2);
			mResponse = null;
		}
		return mResponse;
	}

	private void showNewComments() {
		Intent myIntent = new Intent(aBlipA, NewComments.class);
		Bundle sendInfo = new Bundle();
		sendInfo.putString("com.telrevik.AndroBlip.COMMENTSJSONARRAY",
				comments.toString());
		myIntent.putExtras(sendInfo);
		aBlipA.startActivity(myIntent);

	}

	private void getNewComments() {

		String id_token = AndroBlipActivity.settings.getString("token", "");
		// The maximum number of comments comes from the "nrNewComs" setting and falls back to "5".
		String nrNewComs = AndroBlipActivity.settings.getString("nrNewComs", "5");
		String authString = Authenticate.getAuthString(
				AndroBlipActivity.api_key, AndroBlipActivity.secretString,
				id_token);

		String entryURL = "http://api.blipfoto.com/get/comments/?api_key="
				+ AndroBlipActivity.api_key + "&max=" + nrNewComs + "&format=JSON&nohttperror=1" + authString;

		// This local response hides the field, so only comments reaches showNewComments; the
		// response field stays unset in this mode.
		JSONObject response = new JSONObject();
		try {
			response = RestClient.connect(entryURL);
		} catch (Exception e) {
			sendNumber(-1);
			return;
		}

		String errString = RestClient.JSONHasError(response);
		if (errString != "") {
			sendNumber(-2);
		} else {
			try {
				comments = response.getJSONObject("data").getJSONArray(
						"comment");
			} catch (JSONException e) {
				sendNumber(-3);
				return;
			}
			sendNumber(101);
		}
		return;

	}

	private void showUserPage() {
		// Opens the same Entry screen as showEntry, using the id found by the search.
		Intent myIntent = new Intent(aBlipA, Entry.class);
		Bundle sendInfo = new Bundle();
		sendInfo.putString("com.telrevik.AndroBlip.ENTRY_ID", entryId);
		sendInfo.putString("com.telrevik.AndroBlip.RESPONSEJSON",
				response.toString());
		myIntent.putExtras(sendInfo);
		aBlipA.startActivity(myIntent);
	}

	private void getUserPage() {
		// Searches for "by <username>" with max=1 and takes the entry_id of the first result; any
		// failure in that request or parse reports -1.
		String myUrl = "http://api.blipfoto.com/get/search/?api_key="
				+ AndroBlipActivity.api_key + "&query=by+" + username
				+ "&max=1&format=JSON";
		try {
			entryId = RestClient.parseResponseArrayData(
					RestClient.connect(myUrl), 0, "entry_id");
		} catch (Exception e) {
			sendNumber(-1);
			return;
		}
		String qString = "&entry_id=" + entryId;
		response = getEntryData(qString);
		// Failure was already reported by getEntryData
		if (response == null) {
			return;
		}
		sendNumber(101);
	}

	/**
	 * Each call posts one message whose "total" value drives the handler's branches.
	 */
	private void sendNumber(int value) {
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("total", value);
		msg.setData(b);
		handler.sendMessage(msg);
	}

}
