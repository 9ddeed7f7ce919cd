/*
 * Activity that lists the comments of one entry and, for a logged-in user, posts a new one.
 * onCreate reads the comment JSON and entry details from intent extras, loads keys and the stored
 * token, then calls showCommentsScreen. That method inflates one row per comment and either hides
 * the post form or wires its button. A post sends the entry id and text as form fields to the
 * comment endpoint with the signed suffix from Authenticate. On success it starts a background
 * reload of the entry and closes this screen.
 */
package com.telrevik.AndroBlip;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comments extends AndroBlipActivity {

	private String entryId;
	public String entryName;
	public String entryTitle;
	/**
	 * Starts empty, so an extra that fails to parse leaves the list empty and the screen shows the
	 * no-comments text.
	 */
	private JSONArray comments = new JSONArray();
	public String id_token;
	public String thumbURL;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		try {
			comments = new JSONArray(this.getIntent().getExtras().getString("com.telrevik.AndroBlip.COMMENTS"));
		} catch (JSONException e) {}
		entryName = this.getIntent().getExtras().getString("com.telrevik.AndroBlip.ENTRY_USER");
		entryTitle = this.getIntent().getExtras().getString("com.telrevik.AndroBlip.ENTRY_TITLE");
		entryId = this.getIntent().getExtras().getString("com.telrevik.AndroBlip.ENTRY_ID");
		thumbURL = this.getIntent().getExtras().getString("com.telrevik.AndroBlip.ENTRY_THUMB");
		georgiaTypeFace = Typeface.createFromAsset(getAssets(), "fonts/Georgia.ttf");
        api_key = getString(R.string.api_key);
        secretString = getString(R.string.secretString);        
		settings = getSharedPreferences(PREFSFILE, Context.MODE_PRIVATE);
		id_token = settings.getString("token", "");		
		showCommentsScreen();
    }
    
    
    private void showCommentsScreen(){
    	setContentView(R.layout.comments);
    	
    	LinearLayout commentsWrapper = (LinearLayout) findViewById(R.id.commentsWrapper);
    	LinearLayout inflatedView;
    	TextView formTitle = (TextView) findViewById(R.id.commentsFormTitle);
    	formTitle.setTypeface(georgiaTypeFace);
    	ImageView iv = (ImageView) findViewById(R.id.comment_thumb);
    	// The question-mark resource is the fallback passed to getImage; a null result leaves the
    	// layout's own image in place.
    	Drawable t = getImage(entryId, THUMBNAIL, thumbURL, R.drawable.questionmark);
    	if (t != null) {
			iv.setImageDrawable(t);
    	}
         	
		// j is the number of comments; it bounds the row loop and picks the header text further
		// down.
		int j = 0;
		if (!comments.equals("")) 
			j = comments.length();
		
        for(int i=0; i<j; i++) {
        	inflatedView = (LinearLayout) View.inflate(this, R.layout.comments_comment, null);
        	TextView author = (TextView) inflatedView.findViewById(R.id.commentAuthor);
        	TextView com = (TextView) inflatedView.findViewById(R.id.commentContent);
            // The defaults stand when a comment lacks the field.
            String authorName = "unknown";
            try {
				authorName =  comments.getJSONObject(i).get("author").toString();
			} catch (JSONException e) {}
			// The author's name is passed together with the entry owner's name to the shared name
			// formatter.
			nameLayout(this, author, authorName, entryName);        	
			String comment = "Empty comment";
            try {
				comment =  comments.getJSONObject(i).get("comment").toString();
			} catch (JSONException e) {}
            // Newlines become <br /> before HTML parsing, since fromHtml would otherwise collapse
            // them; "Nice\nshot" renders on two lines. The movement method makes links in the
            // comment tappable.
            com.setText(Html.fromHtml(comment.replaceAll("\n", "<br />")));
            com.setTypeface(georgiaTypeFace);
            com.setMovementMethod(LinkMovementMethod.getInstance());
            commentsWrapper.addView(inflatedView);            
        }
        
        // Reused on every tap; both keys are overwritten each time, so no earlier values linger.
        final Map<String, String> mp = new HashMap<String, String>();
        final EditText comment = (EditText)  findViewById(R.id.commentEdit);
        ImageButton postComment = (ImageButton) findViewById(R.id.comments_button);

        // Without a stored login, the edit box, button and form title are hidden and no listener
        // is attached.
        if (!Authenticate.isAuth(settings)){
    		comment.setVisibility(View.GONE);
        	postComment.setVisibility(View.GONE);
        	findViewById(R.id.commentsFormTitle).setVisibility(View.GONE);
        } else {
			// Inside this block `comments` names the activity, not the JSONArray field.
			final Comments comments = this;
			postComment.setOnClickListener(new View.OnClickListener() {
				   @Override
				   public void onClick(View arg0) {
					   
					    mp.put("entry_id", entryId);
				    	mp.put("comment", comment.getText().toString());
				    	
				    	try {
				    	    Authenticate.getAuthString(api_key, secretString, id_token);
				            JSONObject response;
				            String errorstring = "";
				            String auth = "";
				            
				            auth = Authenticate.getAuthString(api_key, secretString, id_token);

				    		// fire url
				    	    final URL connectURL = new URL("http://api.blipfoto.com/post/comment/?api_key=" + api_key + "&format=JSON&nohttperror=1" + auth);
				    		try {
				    			// The posted reply must be JSON; anything else is reported with
				    			// code BISx3.
				    			response = new JSONObject(RestClient.formFieldPost( mp, connectURL));
				    		} catch (JSONException e) {
				    			showResult("Unexpected response format.\n Code: BISx3", false);
				    			return;
				    		}
				    		// A non-empty result is shown to the user as the server's complaint.
				    		errorstring = RestClient.JSONHasError(response);
				            if (errorstring != "") {
				                showResult(" It seems blipfoto doesn't like this ;( \nThey said:\n " + errorstring, false); 
				            } else {
				            	// On success it shows the ENTRY dialog and starts getDataThread
				            	// for this entry id on a new thread. It then finishes this
				            	// activity without waiting.
				            	showDialog(ENTRY);
								Bundle thumbRequest = new Bundle();
								thumbRequest.putString("com.telrevik.AndroBlip.ENTRY_ID", comments.entryId);		
								getDataThread gdt = new getDataThread(comments, ENTRY, thumbRequest);
								final Thread myThread = new Thread(gdt);
								myThread.start();
								finish();
				            }
				    	} catch (IOException e) {
				    		// Covers both a malformed URL and network failures during the post.
				    		showResult("Something went seriously wrong. Connection error?\n Code: BISx4", false);
				    	}
					   
				   }
				});
        }
        
        TextView tv = (TextView) findViewById(R.id.commentsCount);
        tv.setTypeface(georgiaTypeFace);
        
        if (j != 0) {
        	// fromHtml's result is concatenated as a string, so any markup in the title is reduced
        	// to plain text.
        	tv.setText("Comments for \""+ Html.fromHtml(entryTitle) + "\"");
        } else {
        	tv.setText("No comments! Be the first!");
        }
        
        
        // This is the same view as the comment field above; it gets the font and input flags here.
        EditText commentText = (EditText)  findViewById(R.id.commentEdit);
        commentText.setTypeface(georgiaTypeFace);
        commentText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);        
        
    	
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	return androidOnKeyDown(keyCode, event);
    }   

	@Override
	int[] menuItems() {
		// Offers previous, home and next menu entries.
		return new int[]{MENU_PREV, MENU_HOME, MENU_NEXT};

	}    
    
    
}
