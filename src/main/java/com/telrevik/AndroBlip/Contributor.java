/*
 * Shows one contributor's profile. onCreate reads the user name from the intent extras and calls
 * showContributorScreen, which first calls getData to request the contributor record through
 * RestClient and store its fields. Only when getData returns true does it set the layout and fill
 * the views from those fields, so the fields are shared state and getData must run first. Tapping
 * the last-entry line searches for the user's newest entry, starts a getDataThread for ENTRY with
 * that id, and finishes this activity.
 */
package com.telrevik.AndroBlip;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

public class Contributor extends AndroBlipActivity{
	private String user_name;
	private String biography;
	private String country;
	private String sign_up_date;
	private String last_entry_date;
	private String avatar;
	private String journal_name;
	/**
	 * Set by getData, either to its own failure text or to whatever RestClient.JSONHasError
	 * returns.
	 */
	private String error = "";
	
	/**
	 * The extras bundle is used without a null check, so the starting intent must carry the
	 * USER_NAME extra.
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        //retrieve user name
        user_name = extras.getString("com.telrevik.AndroBlip.USER_NAME");
        //load and show the contributor
        showContributorScreen();
    }
	
    /**
     * Passes every key press to androidOnKeyDown from the base activity and returns its answer.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return androidOnKeyDown(keyCode, event);
    }
	/*
	 * show the contributor details screen
	 */
	private void showContributorScreen() {
		//retrieve the data for this contributor
		if (getData())
		{
			// On failure this method sets no content view and fills nothing.
			setContentView(R.layout.contributor);
			//add thumb
			ImageView thumbView = (ImageView) findViewById(R.id.contributor_thumb);
			if(avatar != ""){
				// Uses an empty id, the AVATAR kind and the questionmark drawable; if null comes
				// back, the thumb keeps its layout default.
				Drawable t = getImage("", AVATAR, avatar,R.drawable.questionmark);
				if (t != null)
				{
					thumbView.setImageDrawable(t);
				}
			}else{
				thumbView.setVisibility(View.GONE);
			}
			fillView(R.id.contributor_jname,"About " + Html.fromHtml(journal_name));
			//description
			biography = biography.replaceAll("\n", "<br />\n");
			fillView(R.id.contributor_biography, Html.fromHtml(biography));
			TextView tv = (TextView) findViewById(R.id.contributor_biography);
			// Makes the links in the biography HTML tappable.
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			//extra fields
			fillView(R.id.contributor_details_title,"Contributor");
			// An empty field leaves its view with the layout's default text.
			if (country != ""){
				fillView(R.id.contributor_country,"Based in " + country);
			}
			if(sign_up_date != ""){
				//show date+time
				fillView(R.id.contributor_sign_up_date,"Signed up on " + sign_up_date);
			}
			if(last_entry_date != ""){
				//show date+time
				fillView(R.id.contributor_last_entry,"Last entry " + last_entry_date);
				//make the last entry clickable
				final TextView tv2 = (TextView) findViewById(R.id.contributor_last_entry);
				tv2.setFocusable(true);
		        tv2.setOnClickListener(new View.OnClickListener()
	        	{
		            public void onClick(View v) {
		            	//get the entry-id of the last entry using search
		            	String theQuery = "http://api.blipfoto.com/get/search/?api_key=" + api_key + "&query=by+" + user_name + "&max=1&format=JSON";
		            	String myEntryId;
		            	try {
		            		JSONObject response = RestClient.connect(theQuery);
		            		myEntryId = RestClient.parseResponseArrayData(response,0,"entry_id");
		            	}catch (Exception e){
		            		// If the search or the parse throws, the tap does nothing.
		            		return;
		            	}
		            	//start new thread: go to entry
		            	showDialog(ENTRY);
		                Bundle sendInfo = new Bundle();
		                sendInfo.putString("com.telrevik.AndroBlip.ENTRY_ID",myEntryId);
		                getDataThread gdt = new getDataThread((AndroBlipActivity)v.getContext(),ENTRY,sendInfo);
		                Thread myThread = new Thread(gdt); 
		                myThread.start();
		                //close this activity
		                finish();
		            }
	        	});
			}
			//permalink
			fillView(R.id.contributor_permalink_title,"View in browser");
			String permalink = "http://www.blipfoto.com/" + user_name;
			// The permalink is wrapped in an anchor so LinkMovementMethod can open it.
			fillView(R.id.contributor_permalink,Html.fromHtml("<a href=\""+permalink+"\">"+permalink+"</a>"));
			TextView tv3 = (TextView) findViewById(R.id.contributor_permalink);
			tv3.setMovementMethod(LinkMovementMethod.getInstance());
			
		}
	}
	
	/*
	 * loads data about the contact from blipfoto and returns if it was succesfull or not
	 */
	private boolean getData(){
		boolean result;
		String entryURL = "http://api.blipfoto.com/get/contributor/";
		entryURL = entryURL + "?api_key=" + api_key;
		entryURL = entryURL + "&format=JSON";
		entryURL = entryURL + "&nohttperror=1";
		entryURL = entryURL + "&user_name=" + user_name;
		// The data list names exactly the six fields read back below.
		entryURL = entryURL + "&data=biography,country,sign_up_date,avatar,journal_name,last_entry_date";
		JSONObject response = new JSONObject();
		try {
			// On any exception the fields stay null and false is returned, so the screen is not
			// built.
			response = RestClient.connect(entryURL);
		}catch (Exception e){
			error = "could not retrieve contributor data. Sorry.";
			return false;
		}
		//parse data
		error = RestClient.JSONHasError(response);
		if (error != ""){
			// The error text is copied into biography and false is returned.
			biography = error;
			result = false;
		}else{
			// Each field is read from the first element (index 0) of the response array.
			biography = RestClient.parseResponseArrayData(response, 0, "biography");
			country = RestClient.parseResponseArrayData(response, 0, "country");
			sign_up_date = RestClient.parseResponseArrayData(response, 0, "sign_up_date");
			last_entry_date = RestClient.parseResponseArrayData(response, 0, "last_entry_date");
			avatar = RestClient.parseResponseArrayData(response, 0, "avatar");
			journal_name = RestClient.parseResponseArrayData(response, 0, "journal_name");
			result = true;
		}
		return result;
	}
	
	int[] menuItems() {
		// Only the home item is offered on this screen.
		int[] menuItems = {MENU_HOME};
		return menuItems;
	}
	
    
}
