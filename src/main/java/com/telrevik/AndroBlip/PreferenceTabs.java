package com.telrevik.AndroBlip;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * This tab activity collects the activities that form the preference screens.
 */
public class PreferenceTabs extends TabActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // A TabActivity needs a layout holding a TabHost with the id android:id/tabhost.
	    setContentView(R.layout.preftabs);

	    Resources res = getResources(); // Resource object to get Drawables
	    TabHost tabHost = getTabHost();  // The activity TabHost
	    TabHost.TabSpec spec;  // Reusable TabSpec for each tab
	    Intent intent;  // Reusable Intent for each tab

	    // Create an Intent to launch an Activity for the tab (to be reused)
	    intent = new Intent().setClass(this,PreferenceAuth.class);

	    // Initialize a TabSpec for each tab and add it to the TabHost
	    spec = tabHost.newTabSpec("Auth").setIndicator("Authenticate",
	                      res.getDrawable(R.drawable.auth))
	                  .setContent(intent);
	    // Tabs appear in the order they are added, and the first one, Authenticate, is the one
	    // shown on open.
	    tabHost.addTab(spec);

	    // Do the same for the other tabs
	    intent = new Intent().setClass(this, PreferenceSettings.class);
	    // The Settings tab uses the tag "cmnts". Its tag and its label differ, so anything
	    // selecting tabs by tag must use "cmnts".
	    spec = tabHost.newTabSpec("cmnts").setIndicator("Settings",
	                      res.getDrawable(R.drawable.check))
	                  .setContent(intent);
	    tabHost.addTab(spec);

	    intent = new Intent().setClass(this, PreferenceAbout.class);
	    spec = tabHost.newTabSpec("About").setIndicator("About",
	                      res.getDrawable(R.drawable.info))
	                  .setContent(intent);
	    tabHost.addTab(spec);
	}
}
