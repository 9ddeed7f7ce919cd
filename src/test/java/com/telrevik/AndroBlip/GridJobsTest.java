/*
 * Runs the home grid's jobs: picking and saving the thumbnail group, reloading and caching
 * thumbnails, long press info, opening an entry from a cell, and how back and the menu differ
 * between the grid and other screens. reloaded starts home and waits for the reload's loading
 * dialog to close, so tests that use it see the grid drawn again from the cached thumbnails.
 */
package com.telrevik.AndroBlip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class GridJobsTest extends JobTestSupport {

	AndroBlip home() {
		return start(AndroBlip.class, new Intent(Intent.ACTION_MAIN));
	}

	/**
	 * Clicks reload and waits for the loading dialog to close, which is when the background reload
	 * and its follow-up on the main thread have finished.
	 */
	AndroBlip reloaded() throws Exception {
		AndroBlip home = home();
		home.findViewById(R.id.grid_reload).performClick();
		// The dialog is taken right after the click, so it is the loading dialog. A dialog opened
		// later can't end the wait early.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		return home;
	}

	@Test
	public void selectDialogPicksAndSavesTheGroup() throws Exception {
		AndroBlip home = home();
		assertEquals("date", text(home, R.id.grid_viewName));
		// Before any reload the grid already has 12 cells.
		assertEquals(12, ((GridView) home.findViewById(R.id.gridview)).getAdapter().getCount());
		home.findViewById(R.id.grid_viewButton).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Signed out, the select dialog hides the two choices that need a user.
		assertEquals(View.GONE, dialog.findViewById(R.id.selectdialog_me).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.selectdialog_subscribed).getVisibility());
		dialog.findViewById(R.id.selectdialog_rated).performClick();
		// Each choice stores its own group number: "rated" is saved as 6 and "me" as 2.
		assertEquals(6, prefs().getInt("thumbGroup", 0));
		assertEquals("rated", text(home, R.id.grid_viewName));

		signIn("temp-one");
		home.findViewById(R.id.grid_viewButton).performClick();
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.selectdialog_subscribed).getVisibility());
		dialog.findViewById(R.id.selectdialog_me).performClick();
		assertEquals(2, prefs().getInt("thumbGroup", 0));
		// A newly started home reads the saved group, so the name survives a restart.
		assertEquals("me", text(home(), R.id.grid_viewName));
	}

	@Test
	public void reloadCachesTheGroupAndItsTwelveThumbnails() throws Exception {
		AndroBlip home = reloaded();
		// The reload writes group 1's answer to group1.json in cachepath, all 12 items in API
		// order, the first being entry 14.
		JSONObject group = new JSONObject(new String(Files.readAllBytes(new File(home.cachepath + "group1.json").toPath())));
		assertEquals(12, group.getJSONArray("data").length());
		assertEquals("14", group.getJSONArray("data").getJSONObject(0).getString("entry_id"));
		for (int i = 0; i < 12; i++)
			assertTrue(new File(home.cachepath + AndroBlip.bThumb.getFileName(1, i)).length() > 0);
		GridView grid = (GridView) home.findViewById(R.id.gridview);
		// Cell 11, the last, shows its cached thumbnail as a bitmap 80 pixels wide.
		ImageView cell = (ImageView) grid.getAdapter().getView(11, null, grid);
		assertEquals(80, ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void longPressShowsTheBlipInfo() throws Exception {
		GridView grid = (GridView) reloaded().findViewById(R.id.gridview);
		// The long press listener is called directly, with position 0 and no view.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		assertEquals("User: user_one", dialogText(R.id.infopopup_username));
		assertEquals("Journal: One a day", dialogText(R.id.infopopup_journalname));
		assertEquals("Entry Date: 2012-01-08", dialogText(R.id.infopopup_date));
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 0);
		assertEquals("User: user_four", dialogText(R.id.infopopup_username));
	}

	@Test
	public void tappingACellOpensTheEntry() throws Exception {
		AndroBlip home = reloaded();
		GridView grid = (GridView) home.findViewById(R.id.gridview);
		grid.performItemClick(null, 2, 0);
		Entry entry = next(Entry.class);
		assertEquals("Lighthouse", text(entry, R.id.entry_title));
		assertEquals("Third light", text(entry, R.id.entry_journal_name));
		assertEquals("viewed 10 times", text(entry, R.id.entry_views));
		assertEquals("view in browser", text(entry, R.id.entry_permalink));
		// Cell 2 is entry 10, and opening it put its answer in cache slot 0.
		assertEquals(0, entry.getCacheId("10"));
		// Opening an entry finishes the grid.
		assertTrue(home.isFinishing());
	}

	@Test
	public void backReturnsToTheGridFromAnyScreenButTheGrid() throws Exception {
		Entry entry = openEntry(2);
		entry.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(entry.isFinishing());
		// Back on any screen but the grid finishes it and starts the grid again.
		assertEquals(AndroBlip.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(menuItem(entry, AndroBlipActivity.MENU_HOME) != null);
		assertNull(menuItem(entry, AndroBlipActivity.MENU_PREFS));

		AndroBlip home = home();
		assertTrue(menuItem(home, AndroBlipActivity.MENU_PREFS) != null);
		assertNull(menuItem(home, AndroBlipActivity.MENU_UPLOAD));
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back on the grid starts nothing.
		assertNull(shadowOf(app()).getNextStartedActivity());
		signIn("temp-one");
		// menuItem builds the menu anew on each call, so after signing in the same home screen
		// offers upload.
		assertTrue(menuItem(home, AndroBlipActivity.MENU_UPLOAD) != null);
		assertFalse(menuItem(home, AndroBlipActivity.MENU_LIFETURNS) == null);
	}
}
