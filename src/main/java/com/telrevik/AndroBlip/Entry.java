/*
 * Shows one photo entry whose JSON response comes ready-made in the intent extras, together with
 * its id. onCreate parses that JSON and calls getData, which copies the fields of the first data
 * element, the comments array, the exif object and the previous and next ids into fields, and
 * loads the image. showEntryScreen then reads those fields to build the layout and wire three
 * buttons. The exif button opens showExifInfo's dialog, the comments button starts Comments with
 * the comment JSON, and the contributor button starts Contributor with the user name. getData must
 * run before both screens because they read only what it stored.
 */
package com.telrevik.AndroBlip;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Entry extends AndroBlipActivity {
	private String     user_name = "";
	private String     journal_name = "";
	private String     title = "";
	private String     desc = "";
	//retrieved images
	private Drawable   image;
	private String     permalink = "";
	/**
	 * Has no default: "0" hides the comments button, and any other value, null included, shows it.
	 */
	private String     allow_comment;
	private String     thumb = "";
	private String     views = "";
	private String	entryId;
    private String 		model="";
    private String 		focal="";
    private String 		aperture="";
    private String 		exposure="";
    private String 		iso = "";
    //comments
    private JSONArray	comments;
    /**
     * Holds the comments array as JSON text, or "" when there are none; it is sent to Comments.
     */
    private String 		pass = "";
    /**
     * Stays 0 when the response has no comments array.
     */
    private int 		numcomments = 0;
    /**
     * Stays null when the response has no exif object; showEntryScreen checks for that, and
     * showExifInfo is reachable only through a button shown when some exif value is non-empty.
     */
    private JSONObject 	exifData;
	//the responsestring send by the calling thread
	private JSONObject response;
    
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded from the app's assets on each create and used for every text view here.
        georgiaTypeFace = Typeface.createFromAsset(getAssets(),"fonts/Georgia.ttf");
        Bundle extras = getIntent().getExtras();
        //retrieve entry id
        entryId = extras.getString("com.telrevik.AndroBlip.ENTRY_ID");
        //retrieve data
        try {
        	// If parsing fails, the trace is printed, response stays null, and getData still runs.
        	response = new JSONObject(extras.getString("com.telrevik.AndroBlip.RESPONSEJSON"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
        // Must come before showEntryScreen, which reads only the fields set here.
        getData();
        //show the entry
        showEntryScreen();
        
    }
	
	/*
	 * show the entry screen
	 */
	private void showEntryScreen(){
		Drawable mainImage = image;
		setContentView(R.layout.entry);
		TextView tv = (TextView) findViewById(R.id.entry_journal_name);
		tv.setText(Html.fromHtml(journal_name));
		tv.setTypeface(georgiaTypeFace);
		tv = (TextView) findViewById(R.id.entry_permalink);
		tv.setText(Html.fromHtml("<a href=\""+permalink+"\">view in browser</a>"));
		tv.setTypeface(georgiaTypeFace);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv = (TextView) findViewById(R.id.entry_title);
		tv.setText(Html.fromHtml(title));
		tv.setTypeface(georgiaTypeFace);
		tv = (TextView) findViewById(R.id.entry_desc);
		// Turns newlines into <br /> so Html.fromHtml keeps the line breaks; "x\ny" shows as two
		// lines.
		desc = desc.replaceAll("\n", "<br />\n");
		tv.setText(Html.fromHtml(desc)); //replace newline with htmlschmtlm
		tv.setTypeface(georgiaTypeFace);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		ImageView imgV = (ImageView) findViewById(R.id.entry_image);
		//add the image:
		imgV.setImageDrawable(mainImage);
		tv = (TextView) findViewById(R.id.entry_views);
		// With no view count, the count and its divider are hidden and the exif button (also
		// R.id.entry_exif) is aligned left.
		if ( "".equals(views) ){
			findViewById(R.id.divide1).setVisibility(View.GONE);
			tv.setVisibility(View.GONE);
			tv = (TextView) findViewById(R.id.entry_exif);
			tv.setGravity(Gravity.LEFT);
		}else{
	        tv.setText("viewed " + views + " times");
	        tv.setTypeface(georgiaTypeFace);
		}
        Button pb = (Button) findViewById(R.id.entry_exif);
        pb.setTypeface(georgiaTypeFace);
        //if the exif information is empty: hide the exif button
        Boolean allEmpty = true;
    	if (null != exifData){
    		Iterator i = exifData.keys();
    		while (i.hasNext()){
    			try {
					if (!exifData.get(i.next().toString()).equals("")){
						allEmpty = false;
					}
				} catch (JSONException e) {}
    		}
    	}
    	// Hides the exif button and the divider after it.
    	if (allEmpty){
    		pb.setVisibility(View.GONE);
    		findViewById(R.id.divide2).setVisibility(View.GONE);
    	}else{
	        //add onclick event handler
	        pb.setOnClickListener(new View.OnClickListener()
        	{
	            public void onClick(View v) {
	            	showExifInfo();
	            }
        	});
    	}
    	
        //check if comments are allowed
        pb = (Button) findViewById(R.id.entry_comments);
        // With comments off, the divider next to the button is hidden, divide1 if the exif button
        // is already gone and divide2 if not. The button becomes INVISIBLE, so it keeps its space,
        // and pass stays "".
        if ("0".equals(allow_comment)){
        	if (allEmpty){
        		findViewById(R.id.divide1).setVisibility(View.INVISIBLE);
        	}else{
        		findViewById(R.id.divide2).setVisibility(View.INVISIBLE);
        	}
        	pb.setVisibility(View.INVISIBLE);
        }else{
        	// One comment gives "1 comment", three give "3 comments", and zero gives "no comments
        	// yet" with an empty pass. comments is read only in the two branches where getData
        	// found the array.
        	if (numcomments == 1){
            	pb.setText(numcomments + " comment");
            	pass = comments.toString();
            }else if (numcomments > 1){
            	pb.setText(numcomments + " comments");
            	pass = comments.toString();
            }else{
            	pb.setText("no comments yet");
            	pass = "";
            }
        }
    	pb.setTypeface(georgiaTypeFace);
        //add onclick event handler
        pb.setFocusable(true);
        // Sends the comment JSON, user name, entry id, title and thumbnail URL to Comments.
        pb.setOnClickListener(new View.OnClickListener()
    	{
            public void onClick(View v) {
            	Intent myIntent = new Intent(Entry.this, Comments.class);
                //send comments, user_name, entry_id, title and thumbnail
            	Bundle sendInfo = new Bundle();
                sendInfo.putString("com.telrevik.AndroBlip.COMMENTS",pass);
                sendInfo.putString("com.telrevik.AndroBlip.ENTRY_USER",user_name);
                sendInfo.putString("com.telrevik.AndroBlip.ENTRY_ID",entryId);
                sendInfo.putString("com.telrevik.AndroBlip.ENTRY_TITLE",title);
                sendInfo.putString("com.telrevik.AndroBlip.ENTRY_THUMB",thumb);
                myIntent.putExtras(sendInfo);
                startActivity(myIntent);
            }
    	});
        
        pb = (Button) findViewById(R.id.entry_contributor);
        pb.setTypeface(georgiaTypeFace);
        //add onclick event handler
        pb.setFocusable(true);
        pb.setOnClickListener(new View.OnClickListener()
    	{
            public void onClick(View v) {
            	Intent myIntent = new Intent(Entry.this, Contributor.class);
                //send user_name and journal_name to be followed
            	Bundle sendInfo = new Bundle();
                sendInfo.putString("com.telrevik.AndroBlip.USER_NAME",user_name);
                // Contributor reads only the USER_NAME key.
                sendInfo.putString("com.telrevik.AndroBlip.JOURNAM_NAME",journal_name);
                myIntent.putExtras(sendInfo);
                startActivity(myIntent);
        	}
        });
        
	}
	

	private void showExifInfo(){
		Dialog dialog = new Dialog(this,R.style.dialogGreyBackground);
	    dialog.setContentView(R.layout.exifdialog);
	    //parse exifdata
	    try{model = exifData.get("model").toString();}catch (Exception e){}
	    try{focal = exifData.get("focal").toString();}catch (Exception e){}
	    try{exposure = exifData.get("exposure").toString();}catch (Exception e){}
	    try{iso = exifData.get("iso").toString();}catch (Exception e){}
	    try{aperture = exifData.get("aperture").toString();}catch (Exception e){}
	    //add data to view
	    TextView tv = (TextView) dialog.findViewById(R.id.entry_model);
	    // An empty value hides its row.
	    if (!model.equals("")){
	    	tv.setText(model);
	    	tv.setTypeface(georgiaTypeFace);
	    }else{tv.setVisibility(View.GONE);}
	    tv = (TextView) dialog.findViewById(R.id.entry_aperture);
	    if (!aperture.equals("")){
	    	tv.setText(aperture);
	    	tv.setTypeface(georgiaTypeFace);
	    }else{tv.setVisibility(View.GONE);}
	    tv = (TextView) dialog.findViewById(R.id.entry_exposure);
	    if (!exposure.equals("")){
	    	// Examples of the formatting: exposure "1/60" shows as "1/60 ''", focal "50" as "50
	    	// mm", iso "200" as "ISO 200".
	    	tv.setText(exposure + " ''");
	    	tv.setTypeface(georgiaTypeFace);
	    }else{tv.setVisibility(View.GONE);}
	    tv = (TextView) dialog.findViewById(R.id.entry_focal);
	    if (!focal.equals("")){
	    	tv.setText(focal+" mm");
	    	tv.setTypeface(georgiaTypeFace);
	    }else{tv.setVisibility(View.GONE);}
	    tv = (TextView) dialog.findViewById(R.id.entry_iso);
	    if (!iso.equals("")){
	    	tv.setText("ISO " + iso);
	    	tv.setTypeface(georgiaTypeFace);
	    }else{tv.setVisibility(View.GONE);}
	    //add typefaces
	    tv = (TextView) dialog.findViewById(R.id.entry_model); tv.setTypeface(georgiaTypeFace);
	    tv = (TextView) dialog.findViewById(R.id.entry_aperture); tv.setTypeface(georgiaTypeFace);
	    tv = (TextView) dialog.findViewById(R.id.entry_exposure); tv.setTypeface(georgiaTypeFace);
	    tv = (TextView) dialog.findViewById(R.id.entry_focal); tv.setTypeface(georgiaTypeFace);
	    tv = (TextView) dialog.findViewById(R.id.entry_iso); tv.setTypeface(georgiaTypeFace);
	    //start dialog
	    dialog.setTitle("Exif information");
	    // The dialog can be closed with a touch outside it or with back.
	    dialog.setCanceledOnTouchOutside(true);
	    dialog.setCancelable(true);
	    dialog.show();
	}
	
	int[] menuItems(){
    	// Previous and next use the prev_entry_id and next_entry_id set in getData.
    	int[] menuItems = {MENU_PREV, MENU_HOME, MENU_NEXT};
    	return menuItems;
    }
	
	/*
	 * parse the response, retrieve the needed data and load the image
	 */
	private void getData(){
		// Every field comes from the first element (index 0) of the response array.
		user_name = RestClient.parseResponseArrayData(response, 0, "user_name");
		journal_name = RestClient.parseResponseArrayData(response, 0, "journal_name");
		title = RestClient.parseResponseArrayData(response, 0, "title");
		String imageString = RestClient.parseResponseArrayData(response, 0, "image");
		desc = RestClient.parseResponseArrayData(response, 0, "desc");
		permalink = RestClient.parseResponseArrayData(response, 0, "permalink");
		thumb = RestClient.parseResponseArrayData(response, 0, "thumbnail");
		views = RestClient.parseResponseArrayData(response, 0, "views");
		// These two ids are fields of the base activity, not of this class.
		next_entry_id = RestClient.parseResponseArrayData(response, 0, "next_entry_id");
        prev_entry_id = RestClient.parseResponseArrayData(response, 0, "prev_entry_id");
        allow_comment = RestClient.parseResponseArrayData(response, 0, "allow_comment");
        //retrieve number of comments
        numcomments = 0;
	 	try{
	 		//get the JSONObject 'data'
	 		comments = response.getJSONArray("data").getJSONObject(0).getJSONArray("comments");
	 		numcomments = comments.length();
	 	}catch (JSONException e){}
        //retrieve exif data
        try{
	 		//get the JSONObject 'data'
	 		exifData = response.getJSONArray("data").getJSONObject(0).getJSONObject("exif");
	 	}catch (JSONException e){}
        //get the image
        image = getImage(entryId, IMAGE, imageString,R.drawable.questionmark);
	}
	
}
