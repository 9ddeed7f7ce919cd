/*
 * Runs the entry screen's jobs against the local BlipApi server that JobTestSupport starts: the
 * EXIF dialog, paging through the menu, the comment list, posting a comment, the contributor page
 * and blipfoto links. Each test opens screens the way the app does and follows every started
 * intent with next, so a step that starts the wrong activity fails right there. Entry ids and the
 * titles asserted for them, such as "Frost" for entry 2, are those the server's data holds.
 */
package com.telrevik.AndroBlip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

public class EntryJobsTest extends JobTestSupport {

	@Test
	public void exifDialogShowsTheEntrysExifAndIsHiddenWhenAllIsEmpty() throws Exception {
		// Entry 2 has every EXIF field set, so each one can be checked in the dialog's text, units
		// included.
		Entry entry = openEntry(2);
		entry.findViewById(R.id.entry_exif).performClick();
		assertEquals("Camera A", dialogText(R.id.entry_model));
		assertEquals("2.8", dialogText(R.id.entry_aperture));
		assertEquals("1/60 ''", dialogText(R.id.entry_exposure));
		assertEquals("50 mm", dialogText(R.id.entry_focal));
		assertEquals("ISO 200", dialogText(R.id.entry_iso));
		// Entry 3 has all EXIF fields empty, so the EXIF view is hidden, not just left blank.
		assertEquals(View.GONE, openEntry(3).findViewById(R.id.entry_exif).getVisibility());
	}

	@Test
	public void previousAndNextComeFromTheMenu() throws Exception {
		Entry first = openEntry(1);
		// Entry 1 is the first, so its screen builds no previous item, and menuItem returns null.
		assertNull(menuItem(first, AndroBlipActivity.MENU_PREV));
		// select builds the menu anew and asserts that the item exists before selecting it. Each
		// step then waits for the Entry that the choice starts.
		select(first, AndroBlipActivity.MENU_NEXT);
		Entry second = next(Entry.class);
		assertEquals("Frost", text(second, R.id.entry_title));
		select(second, AndroBlipActivity.MENU_NEXT);
		Entry third = next(Entry.class);
		assertEquals("Bus stop", text(third, R.id.entry_title));
		select(third, AndroBlipActivity.MENU_PREV);
		assertEquals("Frost", text(next(Entry.class), R.id.entry_title));
	}

	@Test
	public void commentsOfAnEntryAreListed() throws Exception {
		Entry entry = openEntry(1);
		// The count text is plural for 2 and singular for 1, as the posting test shows, and "no
		// comments yet" for 0.
		assertEquals("2 comments", text(entry, R.id.entry_comments));
		// Opening entry 14 here checks that the comments link of the first screen still uses that
		// screen's own entry, 1, not the entry opened last.
		openEntry(14);
		entry.findViewById(R.id.entry_comments).performClick();
		Comments comments = next(Comments.class);
		assertEquals("1", comments.getIntent().getStringExtra("com.telrevik.AndroBlip.ENTRY_ID"));
		assertEquals("Comments for \"New year\"", text(comments, R.id.commentsCount));
		LinearLayout list = (LinearLayout) comments.findViewById(R.id.commentsWrapper);
		assertEquals(2, list.getChildCount());
		assertEquals("~ user_two ", text(comments, R.id.commentAuthor));
		assertEquals("Lovely light.", ((TextView) list.getChildAt(1).findViewById(R.id.commentContent)).getText().toString());
		// No one is signed in, so the box for writing a comment is hidden.
		assertEquals(View.GONE, comments.findViewById(R.id.commentEdit).getVisibility());
	}

	@Test
	public void signedInUserPostsACommentAndSeesTheEntryAgain() throws Exception {
		signIn("temp-two");
		Entry entry = openEntry(3);
		assertEquals("no comments yet", text(entry, R.id.entry_comments));
		entry.findViewById(R.id.entry_comments).performClick();
		Comments comments = next(Comments.class);
		comments.findViewById(R.id.comments_button).performClick();
		// An empty comment is refused with a dialog before anything is sent.
		assertTrue(dialogText(R.id.imagesendpopup_message).contains("Your comment is empty"));
		((EditText) comments.findViewById(R.id.commentEdit)).setText("Nice bus");
		comments.findViewById(R.id.comments_button).performClick();
		// Posting brings the entry back, and its count is now "1 comment".
		assertEquals("1 comment", text(next(Entry.class), R.id.entry_comments));
		// entries is indexed from 0, so index 2 is entry 3, and the new comment carries the
		// signed-in user's name.
		assertEquals("user_two", api.entries.get(2).comments.get(0).author);
		assertEquals("Nice bus", api.entries.get(2).comments.get(0).text);
	}

	@Test
	public void contributorPageShowsTheUserAndOpensTheLastEntry() throws Exception {
		Entry entry = openEntry(6);
		entry.findViewById(R.id.entry_contributor).performClick();
		Contributor page = next(Contributor.class);
		assertEquals("About Two ways", text(page, R.id.contributor_jname));
		assertEquals("Draws the life.turns poses.", text(page, R.id.contributor_biography));
		assertEquals("Based in Mexico", text(page, R.id.contributor_country));
		assertEquals("Signed up on 2010-06-15", text(page, R.id.contributor_sign_up_date));
		assertEquals("http://www.blipfoto.com/user_two", text(page, R.id.contributor_permalink));
		// The avatar is loaded as a bitmap, and its width of 64 shows that the image itself
		// arrived, not just a placeholder.
		BitmapDrawable avatar = (BitmapDrawable) ((ImageView) page.findViewById(R.id.contributor_thumb)).getDrawable();
		assertEquals(64, avatar.getBitmap().getWidth());
		assertEquals("Last entry 2012-01-04", text(page, R.id.contributor_last_entry));
		// The last-entry line is a link, and it opens that entry.
		page.findViewById(R.id.contributor_last_entry).performClick();
		assertEquals("Market", text(next(Entry.class), R.id.entry_title));
	}

	@Test
	public void tappingAUserNameOpensTheirLatestEntry() throws Exception {
		Entry entry = openEntry(1);
		entry.findViewById(R.id.entry_comments).performClick();
		Comments comments = next(Comments.class);
		LinearLayout list = (LinearLayout) comments.findViewById(R.id.commentsWrapper);
		// Child 1 is the second comment, and its author's name opens that user's latest entry, not
		// the entry whose comments are shown.
		list.getChildAt(1).findViewById(R.id.commentAuthor).performClick();
		Entry latest = next(Entry.class);
		assertEquals("Lighthouse", text(latest, R.id.entry_title));
		assertEquals("Third light", text(latest, R.id.entry_journal_name));
	}

	@Test
	public void blipfotoLinksOpenTheirEntry() throws Exception {
		// A user-and-date link is looked up to an entry, here "Pose".
		start(LoadPage.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://blipfoto.com/user_two-2012-01-02")));
		assertEquals("Pose", text(next(Entry.class), R.id.entry_title));
		// The entry.php?id= form that openEntry uses is the other link form that opens an entry.
		assertEquals("Storm", text(openEntry(9), R.id.entry_title));
		LoadPage other = start(LoadPage.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.blipfoto.com/about")));
		// A blipfoto link that names no entry starts nothing, and LoadPage just finishes.
		assertTrue(other.isFinishing());
	}
}
