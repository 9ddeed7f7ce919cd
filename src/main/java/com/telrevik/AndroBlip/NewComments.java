/*
 * Builds a list of comment rows from a JSON array passed in the intent extras, but only for an
 * authenticated user; otherwise the activity finishes at once. Rows are inflated in array order,
 * and consecutive comments on the same entry form a group. Only the first row of each group shows
 * the entry thumbnail, which opens that entry on a background getDataThread. Later rows in the
 * group hide the image with INVISIBLE, which keeps its space.
 */
package com.telrevik.AndroBlip;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This shows the new comments of the user.
 */
public class NewComments extends AndroBlipActivity {

	/**
	 * Starts as an empty array, so a JSONException while parsing the extra leaves the screen with
	 * zero rows instead of a null array.
	 */
	private JSONArray comments = new JSONArray();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!Authenticate.isAuth(settings)) {
			finish();
		} else {
			try {
				comments = new JSONArray(this.getIntent().getExtras().getString(
						"com.telrevik.AndroBlip.COMMENTSJSONARRAY"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			showNewCommentsScreen();
		}

	}

	private void showNewCommentsScreen() {
		setContentView(R.layout.newcomments);
		LinearLayout wrapper = (LinearLayout) findViewById(R.id.newCommentWrapper);
		// Holds the entry id of the last row that showed a thumbnail; starting at -1 makes the
		// first row with an entry id count as a new entry.
		String oldEntryId = "-1";
		int j = 0;
		if (!comments.equals("")) {
			j = comments.length();
		}
		for (int i = 0; i < j; i++) {
			String commentUser = "";
			String commentContent = "";
			String commentThumbnail = "";
			Long commentTime = null;
			String entryId = "";
			// A missing key aborts the remaining reads and keeps their defaults. The reads run in
			// the order author, time, content, entry id, thumbnail. So a comment without a time
			// also leaves content, entry id and thumbnail empty, and a row with no entry id gets
			// no thumbnail and no click.
			try {
				commentUser = comments.getJSONObject(i).get("author")
						.toString();
				commentTime = new Long(comments.getJSONObject(i).get("time")
						.toString());
				commentContent = comments.getJSONObject(i).get("content")
						.toString();
				entryId = comments.getJSONObject(i).get("entry_id").toString();
				commentThumbnail = comments.getJSONObject(i).get("thumbnail")
						.toString();
			} catch (JSONException e) {
			}

			LinearLayout inflatedView = (LinearLayout) View.inflate(this,
					R.layout.newcomments_comment, null);

			TextView tv = (TextView) findViewById(R.id.contributor_jname);
			tv.setTypeface(georgiaTypeFace);
			tv = (TextView) inflatedView.findViewById(R.id.commentUser);
			nameLayout(this, tv, commentUser, "");
			
			tv = (TextView) inflatedView.findViewById(R.id.commentContent);
			tv.setText(Html.fromHtml(commentContent));
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			tv.setTypeface(georgiaTypeFace);
			
			// The time is in seconds; multiplying by 1000 gives the milliseconds Date expects. For
			// example, 1000 becomes 1,000,000. A comment without a time shows none.
			if (commentTime != null) {
				String myDateString = (DateFormat.format("dd MMMM, k:mm ", new Date(
						commentTime * 1000))).toString();
				tv = (TextView) inflatedView.findViewById(R.id.commentTime);
				tv.setText("on " + myDateString);
				tv.setTypeface(georgiaTypeFace);
			}

			if (!"".equals(entryId)) {

				final ImageView myButt = (ImageView) inflatedView
						.findViewById(R.id.commentImage);
				// A row is new when its entry differs from the last thumbnail row's entry. The
				// new-entry ruler is hidden on continuation rows and on the very first row, so
				// that separator only appears between groups. New rows hide the plain ruler
				// instead.
				boolean newEntry = true;
				if (entryId.equals(oldEntryId)) {
					newEntry = false;
				}

				// Only show "new entry" stuff when a new entry starts
				if (!newEntry || i == 0) {
					inflatedView.findViewById(R.id.commentRulerNewEntry)
							.setVisibility(View.GONE);
				}

				if (!newEntry) {
					myButt.setVisibility(View.INVISIBLE);
				} else {
					inflatedView.findViewById(R.id.commentRuler).setVisibility(
							View.GONE);

					Drawable myThumb = getImage(entryId, THUMBNAIL,
							commentThumbnail, R.drawable.questionmark);
					myButt.setImageDrawable(myThumb);
					// The anonymous click listener can only capture a final local, so each row's
					// listener keeps its own copy of that row's entry id.
					final String finalEntryId = entryId;
					// Puts the comment text to the left of the thumbnail and against the parent's
					// left edge; these rules are set only on rows that show a thumbnail.
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					layoutParams.addRule(RelativeLayout.LEFT_OF,
							R.id.commentImage);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					LinearLayout textWraper = (LinearLayout) inflatedView
							.findViewById(R.id.commentTextWrapper);
					textWraper.setLayoutParams(layoutParams);

					RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					View ruler = inflatedView.findViewById(R.id.commentRuler);
					ruler.setLayoutParams(layoutParams2);

					oldEntryId = entryId;

					myButt.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							showDialog(ENTRY);
							Bundle sendInfo = new Bundle();
							sendInfo.putString("com.telrevik.AndroBlip.ENTRY_ID",
									finalEntryId);
							(new Thread(new getDataThread((NewComments) v
									.getContext(), ENTRY, sendInfo))).start();
						}
					});
				}
			}

			wrapper.addView(inflatedView);
		}
	}

	@Override
	int[] menuItems() {
		int[] i = { MENU_HOME };
		return i;
	}

}
