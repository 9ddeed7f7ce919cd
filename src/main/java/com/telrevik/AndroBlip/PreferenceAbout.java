/*
 * Shows the about screen. It sets the shared serif typeface on the layout's text views, formats
 * two user names through nameLayout and shows an avatar image. It also wires the mail button to
 * open a chooser for a prefilled feedback email. The screen is built once, from onCreate.
 */
package com.telrevik.AndroBlip;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * This shows some info about the application.
 */
public class PreferenceAbout extends AndroBlipActivity {

	public String message;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		message = "";
		showPreferenceScreen();
	}

	private void showPreferenceScreen() {
		setContentView(R.layout.prefsabout);
		TextView tv = (TextView) findViewById(R.id.prefsTitle);
		tv.setTypeface(georgiaTypeFace);

		ImageView ivAbout1 = (ImageView) findViewById(R.id.about_thumb);
		Drawable t = getResources().getDrawable(R.drawable.nanne_mex_avatar);
		if (t != null) {
			ivAbout1.setImageDrawable(t);
		}

		tv = (TextView) findViewById(R.id.prefsWho2);
		// nameLayout gets the same string for both arguments here, whereas NewComments passes an
		// empty second argument.
		nameLayout(this, tv, "user_one", "user_one");
		tv.setTypeface(georgiaTypeFace);
		tv = (TextView) findViewById(R.id.prefsWho5);
		nameLayout(this, tv, "user_two", "user_two");
		tv.setTypeface(georgiaTypeFace);
		tv = (TextView) findViewById(R.id.prefsWho1);
		tv.setTypeface(georgiaTypeFace);
		tv = (TextView) findViewById(R.id.prefsWho3);
		tv.setTypeface(georgiaTypeFace);
		tv = (TextView) findViewById(R.id.prefsWho4);
		tv.setTypeface(georgiaTypeFace);
		tv = (TextView) findViewById(R.id.prefsWho6);
		tv.setTypeface(georgiaTypeFace);
		tv = (TextView) findViewById(R.id.prefsURL);
		tv.setTypeface(georgiaTypeFace);
		tv = (TextView) findViewById(R.id.prefsTwitter);
		tv.setTypeface(georgiaTypeFace);
		tv = (TextView) findViewById(R.id.prefsSite1);
		tv.setTypeface(georgiaTypeFace);
		tv = (TextView) findViewById(R.id.prefsSite2);
		tv.setTypeface(georgiaTypeFace);
		tv = (TextView) findViewById(R.id.prefsMail);
		tv.setTypeface(georgiaTypeFace);
		tv = (TextView) findViewById(R.id.prefsTwitterURL);
		tv.setTypeface(georgiaTypeFace);

		// prefsMail is looked up again, this time as a Button, after its typeface was set above.
		// The cast needs the layout to declare it as a Button or a subclass of one, or it throws
		// ClassCastException.
		Button button = (Button) findViewById(R.id.prefsMail);
		button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent emailIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				// The chooser lets the user pick any app that handles ACTION_SEND for this type.
				// EXTRA_EMAIL takes a String array of recipients, which is why a one-element array
				// is passed rather than a single string.
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { "feedback@mail.example" });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						"AndroBlip in-app comment");
				PreferenceAbout.this.startActivity(Intent.createChooser(
						emailIntent, "Send mail..."));
			}
		});
	}

	@Override
	int[] menuItems() {
		int[] i = { MENU_HOME };
		return i;
	}
}
