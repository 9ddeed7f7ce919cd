/*
 * Runs the preference jobs: the new-comments list, the three preference tabs, signing in and out
 * with a temporary token, the saved settings, and the About screen's links. Every test writes or
 * reads the app's preferences through prefs(), and later checks read the stored values, not just
 * what is on screen.
 */
package com.telrevik.AndroBlip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowTabHost;

public class PrefsJobsTest extends JobTestSupport {

	@Test
	public void newCommentsOnMyEntriesOpenTheirEntry() throws Exception {
		signIn("temp-one");
		// nrNewComs is stored as a string, and "2" makes the list hold two comments.
		prefs().edit().putString("nrNewComs", "2").commit();
		AndroBlip home = start(AndroBlip.class, new Intent(Intent.ACTION_MAIN));
		select(home, AndroBlipActivity.MENU_NEWCOMMENTS);
		NewComments screen = next(NewComments.class);
		LinearLayout list = (LinearLayout) screen.findViewById(R.id.newCommentWrapper);
		assertEquals(2, list.getChildCount());
		assertEquals("Cold!", text(screen, R.id.commentContent));
		assertEquals("~ user_three ", text(screen, R.id.commentUser));
		// Child 1's picture opens the entry that the comment was left on.
		list.getChildAt(1).findViewById(R.id.commentImage).performClick();
		assertEquals("New year", text(next(Entry.class), R.id.entry_title));
		// The screen can also be started with the comments as a JSON array in an extra. An item
		// with only "content" still gets its own row.
		screen = start(NewComments.class, new Intent().putExtra("com.telrevik.AndroBlip.COMMENTSJSONARRAY", "[{\"content\":\"Hi\"}]"));
		assertEquals(1, ((LinearLayout) screen.findViewById(R.id.newCommentWrapper)).getChildCount());
	}

	@Test
	public void tabsHoldAuthenticateSettingsAndAbout() {
		PreferenceTabs tabs = start(PreferenceTabs.class, new Intent());
		ShadowTabHost host = shadowOf(tabs.getTabHost());
		// Each row gives a tab's tag, its label and the simple name of the activity it shows.
		String[][] expected = { { "Auth", "Authenticate", "PreferenceAuth" }, { "cmnts", "Settings", "PreferenceSettings" },
				{ "About", "About", "PreferenceAbout" } };
		for (String[] tab : expected) {
			ShadowTabHost.ShadowTabSpec spec = shadowOf(host.getSpecByTag(tab[0]));
			assertEquals(tab[1], spec.getIndicatorLabel());
			assertEquals("com.telrevik.AndroBlip." + tab[2], spec.getContentAsIntent().getComponent().getClassName());
		}
		AndroBlip home = start(AndroBlip.class, new Intent());
		// The preferences menu item carries an intent to the tab screen.
		assertEquals(PreferenceTabs.class.getName(),
				menuItem(home, AndroBlipActivity.MENU_PREFS).getIntent().getComponent().getClassName());
	}

	@Test
	public void temporaryTokenSignsInAndLogOutSignsOut() throws Exception {
		PreferenceAuth auth = start(PreferenceAuth.class, new Intent());
		((EditText) auth.findViewById(R.id.prefsTempToken)).setText("no-such-token");
		// An unknown token leaves the user signed out and the status line unchanged.
		auth.findViewById(R.id.android_button).performClick();
		assertFalse(Authenticate.isAuth(prefs()));
		assertEquals("Currently not authenticated.", text(auth, R.id.prefsUser));

		((EditText) auth.findViewById(R.id.prefsTempToken)).setText("temp-three");
		auth.findViewById(R.id.android_button).performClick();
		assertTrue(Authenticate.isAuth(prefs()));
		// After a valid token the status line names the user that the token belongs to.
		assertEquals("Currently authenticated as user_three.", text(auth, R.id.prefsUser));
		auth.findViewById(R.id.logout).performClick();
		assertFalse(Authenticate.isAuth(prefs()));
		// After signing out, the logout button is made invisible, so it still takes its space.
		assertEquals(View.INVISIBLE, auth.findViewById(R.id.logout).getVisibility());
	}

	@Test
	public void settingsAreSavedAndShown() {
		PreferenceSettings settings = start(PreferenceSettings.class, new Intent());
		CheckBox autofocus = (CheckBox) settings.findViewById(R.id.prefsAutofocus);
		// Autofocus is on by default, and the other two boxes are off, since one click each turns
		// them on.
		assertTrue(autofocus.isChecked());
		autofocus.performClick();
		settings.findViewById(R.id.prefsShowDate).performClick();
		settings.findViewById(R.id.prefsShowRotate).performClick();
		Spinner count = (Spinner) settings.findViewById(R.id.spinner);
		// Item 2 of the spinner is stored as "20" in nrNewComs.
		count.setSelection(2);
		// The spinner reports its selection through the main looper, so the looper is run before
		// the prefs are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(prefs().getBoolean("autoFocus", true));
		assertTrue(prefs().getBoolean("showDate", false) && prefs().getBoolean("showRotate", false));
		assertEquals("20", prefs().getString("nrNewComs", ""));
		// A new settings screen reads the saved value back, so the box stays unchecked.
		assertFalse(((CheckBox) start(PreferenceSettings.class, new Intent()).findViewById(R.id.prefsAutofocus)).isChecked());
	}

	@Test
	public void aboutNamesOpenEntriesAndMailButtonWritesMail() throws Exception {
		PreferenceAbout about = start(PreferenceAbout.class, new Intent());
		about.findViewById(R.id.prefsMail).performClick();
		Intent chooser = shadowOf(app()).getNextStartedActivity();
		// The mail button wraps its intent in a chooser, and the mail itself is the chooser's
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("AndroBlip in-app comment", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		about.findViewById(R.id.prefsWho5).performClick();
		assertEquals("Market", text(next(Entry.class), R.id.entry_title));
	}
}
