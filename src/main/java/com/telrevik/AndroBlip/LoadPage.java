/*
 * Reads the data string of the launching intent and pulls from it either a numeric entry id or a
 * user name plus a date. It hands these to a background getDataThread that loads the entry while
 * the ENTRY dialog shows. A link that yields neither finishes the activity.
 */
package com.telrevik.AndroBlip;

import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This activity is called when a link is opened which points to a blipfoto
 * entry, so that the application can show it.
 */
public class LoadPage extends AndroBlipActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String entryId = "";
		String nameString = "";
		String dateString = "";
		try {
			String data = this.getIntent().getDataString();

			// An id= parameter takes priority: ?id=123 gives entryId 123. If id= is followed by no
			// digits, the match still succeeds with an empty id, the name-date form is skipped,
			// and the activity finishes.
			Pattern pat = Pattern.compile("id=([0-9]*)");
			Matcher mat = pat.matcher(data);

			if (mat.find()) {
				entryId = mat.group(1);
			} else {
				// The name group is greedy, so it runs up to the last hyphen-separated date in the
				// link, and any hyphens inside the name stay part of the name.
				pat = Pattern
						.compile("blipfoto.com/(.*)-([0-9]{4})-([0-9]{2})-([0-9]{2})");
				mat = pat.matcher(data);
				if (mat.find()) {
					nameString = mat.group(1);
					dateString = mat.group(2) + "-" + mat.group(3) + "-"
							+ mat.group(4);
				}
			}
		} catch (Exception e) {
			panic();
		}
		if (!"".equals(entryId)) {
			showDialog(ENTRY);
			Bundle sendInfo = new Bundle();
			sendInfo.putString("com.telrevik.AndroBlip.ENTRY_ID", entryId);
			(new Thread(new getDataThread(this, ENTRY, sendInfo))).start();
		} else if (!"".equals(nameString) && !"".equals(dateString)) {
			showDialog(ENTRY);
			Bundle sendInfo = new Bundle();
			sendInfo.putString("com.telrevik.AndroBlip.USERNAME", nameString);
			sendInfo.putString("com.telrevik.AndroBlip.DATE", dateString);
			(new Thread(new getDataThread(this, ENTRY, sendInfo))).start();
		} else {
			panic();
		}
	}

	private void panic() {
		finish();
	}

	@Override
	int[] menuItems() {
		return null;
	}

}
