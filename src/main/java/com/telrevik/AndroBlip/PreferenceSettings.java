/*
 * Shows the settings tab, binding three checkboxes and a spinner to entries in the shared
 * settings. Each control is first set from its stored value and only then given its listener.
 * Every change is committed as soon as the user makes it.
 */
package com.telrevik.AndroBlip;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * This shows the settings options from preferences.
 */
public class PreferenceSettings extends AndroBlipActivity {

	public String message;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		message = "";
		showPreferenceScreen();
	}

	private void showPreferenceScreen() {
		
		// One listener serves all three checkboxes and tells them apart by view id; any other id
		// still commits an empty edit.
		CompoundButton.OnCheckedChangeListener myListener = new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences.Editor editor = settings.edit();
				if (buttonView.getId() == R.id.prefsShowDate) {
					editor.putBoolean("showDate", isChecked);
				} else if (buttonView.getId() == R.id.prefsShowRotate) {
					editor.putBoolean("showRotate", isChecked);
				} else if (buttonView.getId() == R.id.prefsAutofocus) {
					editor.putBoolean("autoFocus", isChecked);
				}
				editor.commit();
			}
		};
		setContentView(R.layout.prefsset);
		CheckBox cb = (CheckBox) findViewById(R.id.prefsShowDate);
		// setChecked runs before the listener is attached, so restoring the saved value triggers
		// no write back to settings.
		if (settings.getBoolean("showDate", false)) {
			cb.setChecked(true);
		}
		cb.setOnCheckedChangeListener(myListener);
		cb.setTypeface(georgiaTypeFace);
		cb = (CheckBox) findViewById(R.id.prefsShowRotate);
		if (settings.getBoolean("showRotate", false)) {
			cb.setChecked(true);
		}
		cb.setOnCheckedChangeListener(myListener);
		cb.setTypeface(georgiaTypeFace);
		cb = (CheckBox) findViewById(R.id.prefsAutofocus);
		// Autofocus defaults to on when it was never stored, unlike the other two options, which
		// default to off.
		if (settings.getBoolean("autoFocus", true)) {
			cb.setChecked(true);
		}
		cb.setOnCheckedChangeListener(myListener);
		cb.setTypeface(georgiaTypeFace);
		TextView tv = (TextView) findViewById(R.id.prefsNrComLabel);
		tv.setTypeface(georgiaTypeFace);
		Spinner s = (Spinner) findViewById(R.id.spinner);
		ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(this,
				R.array.numcoms, android.R.layout.simple_spinner_item);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setAdapter(adapter);
		// The stored position, not the item text, restores the choice; the saved index has to lie
		// within the numcoms array.
		s.setSelection(settings.getInt("nrNewComsId", 0));
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				// Saves both the item text and its position; the position is the value that
				// setSelection above reads back when the screen is built.
				String nr = parentView.getItemAtPosition(position).toString();
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("nrNewComs", nr);
				editor.putInt("nrNewComsId", position);
				editor.commit();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		tv = (TextView) findViewById(R.id.prefsTitle);
		tv.setTypeface(georgiaTypeFace);
		tv = (TextView) findViewById(R.id.prefsMessage);
		tv.setText(message);
		tv.setTypeface(georgiaTypeFace);
	}

	@Override
	int[] menuItems() {
		int[] i = { MENU_HOME };
		return i;
	}
}
