/*
 * Serves as the shared base of the app's screens: onCreate loads the preference file and key
 * strings into static fields, loads the Georgia font, creates the cache directories and records
 * the screen size. The options menu is built from the ids a subclass returns in menuItems. A
 * selection either launches the item's attached intent or shows a spinner dialog and starts a
 * getDataThread on a new thread with the same id. Images come from a ring cache of numbered slots
 * on external storage, indexed by a JSON string in the settings, or else are downloaded, with a
 * default drawable on failure. The static fields are shared by every subclass and overwritten by
 * each one's onCreate.
 */
package com.telrevik.AndroBlip;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AndroBlipActivity extends Activity {
	
	public static final String PREFSFILE = "blipprefs";
	/**
	 * Static and assigned in every onCreate, so helpers such as getCacheId read the preferences
	 * through the last created activity; it is null until the first onCreate.
	 */
	public static SharedPreferences settings= null;
	public static String api_key="";
	public static String secretString= "";
	
	/**
	 * Ends with a slash, so cache file names are appended directly, as in cachepath plus
	 * cacheThumb3.img.
	 */
	public String cachepath;
	
	//Menu items
	public static final int MENU_HOME = Menu.FIRST;
    /**
     * Menu item ids; onCreateOptionsMenu and onOptionsItemSelected switch on them, and a subclass
     * picks which appear through menuItems.
     */
    public static final int MENU_PREFS= Menu.FIRST +1;
    public static final int MENU_UPLOAD= Menu.FIRST +2;
    public static final int MENU_NEWCOMMENTS= Menu.FIRST +5;
    public static final int MENU_LIFETURNS= Menu.FIRST +6;
	public static final int MENU_PREV = Menu.FIRST + 3;
    /**
     * An empty prev_entry_id or next_entry_id keeps the matching menu item out; otherwise the id
     * is sent to the loader thread.
     */
    public String prev_entry_id = "";
    public static final int MENU_NEXT= Menu.FIRST + 4;
    public String next_entry_id = "";
    
    //view types
    public static final int THUMBNAIL= 1;
    public static final int IMAGE= 2;
    public static final int AVATAR= 3;
    public static final int USERNAME= 4;
    
    //Thumblist Groups
    public static final int DATE_BLIPS = 1;
    public static final int ME_BLIPS= 2;
    public static final int UPLOAD_BLIPS= 3;
    public static final int SUBSCRIBED_BLIPS= 4;
    public static final int SPOTLIGHT_BLIPS= 5;
    public static final int RATED_BLIPS= 6;
	public static final int RANDOM_BLIPS= 7;
	public static final int FAVOURITES_BLIPS= 8;
	
	//getDataThread modes and their dialog ids; USERNAME above loads a user's latest entry
    public static final int ENTRY= 2;
    public static final int NEWCOMMENTS= 3;
	
	//IntentParameters
    public static final int IMAGE_UPLOAD= 1;
    public static final int NO_RESOURCE = -1;
    
    public Typeface georgiaTypeFace;
    
    /**
     * Screen width and height in pixels, refreshed by every onCreate.
     */
    public static int wPix;
    public static int hPix;
    
    /**
     * Chooses the random loading message in onPrepareDialog.
     */
    Random myRandom= new Random();
    private String[] msgs;
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		georgiaTypeFace= Typeface.createFromAsset(getAssets(), "fonts/Georgia.ttf");
	    settings = getSharedPreferences(PREFSFILE, Context.MODE_PRIVATE);
	    
	    api_key= this.getString(R.string.api_key);
	    secretString= this.getString(R.string.secretString);
	    
	    // Creates both the hidden cache directory and a lifeturns directory on external storage;
	    // mkdirs results are not checked.
	    File cacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.aBlipCache");
		cacheDir.mkdirs();
		cacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/lifeturns");
		cacheDir.mkdirs();
		cachepath= Environment.getExternalStorageDirectory().getAbsolutePath() + "/.aBlipCache/";
		
		DisplayMetrics dm= new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		wPix= dm.widthPixels;
		hPix= dm.heightPixels;
	}
	
	/** Go to the grid instead of back to last activity */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event acts, since a held key repeats with a rising repeat count; it
		// opens the grid and closes this activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			Intent myIntent= new Intent(this, AndroBlip.class);
	    	startActivity(myIntent);
	    	finish();
			    
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}	
	
	/**
	 * Lets a subclass such as AndroBlip reach Activity's default key handling and bypass the
	 * override above.
	 */
	public boolean androidOnKeyDown(int keyCode, KeyEvent event) {
			return super.onKeyDown(keyCode, event);
	}	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        
        // Items with an attached intent that are not handled here, such as prefs and life.turns,
        // return false, which lets the framework start that intent.
        switch (item.getItemId()) {
            case MENU_PREFS:
            	break;
            case MENU_HOME:
            	startActivity(item.getIntent());
            	finish();
            	break;
            case MENU_UPLOAD:
            	// The picker's result comes back to onActivityResult under IMAGE_UPLOAD.
            	startActivityForResult(item.getIntent(), IMAGE_UPLOAD);
                result = true;
            	break;
            case MENU_NEWCOMMENTS:
            	// The spinner is shown first, then the loader thread is started with the same
            	// id.
            	showDialog(NEWCOMMENTS);
				getDataThread dataThread2= new getDataThread(this, NEWCOMMENTS);
            	Thread thread2 = new Thread(dataThread2);
    			thread2.start();
            	result = true;
            	break;
            case MENU_PREV:
    			// The ENTRY spinner is shown before the worker starts; the entry id travels in the
    			// bundle under the ENTRY_ID key, the same way for next below.
    			showDialog(ENTRY);
    			Bundle sendInfo = new Bundle();
    			sendInfo.putString("com.telrevik.AndroBlip.ENTRY_ID", prev_entry_id);
				getDataThread dataThread= new getDataThread(this, ENTRY, sendInfo);
				Thread thread = new Thread(dataThread);
				thread.start();
            	result = true;
            	break;
            case MENU_NEXT:
    			showDialog(ENTRY);
    			Bundle sendInfo2 = new Bundle();
    			sendInfo2.putString("com.telrevik.AndroBlip.ENTRY_ID", next_entry_id);
				getDataThread dataThread3= new getDataThread(this, ENTRY, sendInfo2);
				Thread thread3 = new Thread(dataThread3);
				thread3.start();
            	result = true;
            	break;
        }

        return result;
    }
	
	abstract int[] menuItems();
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Items are added in the order menuItems lists them; upload, comments and life.turns need
		// Authenticate.isAuth to accept the settings, and next or previous need a non-empty entry
		// id.
		for(int item: menuItems()) {
			switch (item) {
				case MENU_PREFS:
					Intent myIntent2= new Intent(this, PreferenceTabs.class);
					MenuItem myItem2= menu.add(0, MENU_PREFS, Menu.NONE, "Prefs").setIcon(R.drawable.prefs);
					myItem2.setIntent(myIntent2);
					break;
				case MENU_HOME:
					myIntent2= new Intent(this, AndroBlip.class);
					myItem2= menu.add(0, MENU_HOME, Menu.NONE, "Home").setIcon(R.drawable.home);
					myItem2.setIntent(myIntent2);
					break;
				case MENU_LIFETURNS:
					if (Authenticate.isAuth(settings)) {
						myIntent2= new Intent(this, LifeTurns.class);
						myItem2= menu.add(0, MENU_LIFETURNS, Menu.NONE, "life.turns").setIcon(R.drawable.lifeturns);
						myItem2.setIntent(myIntent2);
					}
					break;
				case MENU_UPLOAD:
					if (Authenticate.isAuth(settings)) {
						// Picks an image from the media store; onOptionsItemSelected starts this
						// intent with startActivityForResult.
						myIntent2= new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						myItem2= menu.add(0, MENU_UPLOAD, Menu.NONE,"Upload").setIcon(R.drawable.upload);
					    myItem2.setIntent(myIntent2);
					}
					break;
				case MENU_NEWCOMMENTS:
					if (Authenticate.isAuth(settings)) {
						menu.add(Menu.NONE, AndroBlipActivity.MENU_NEWCOMMENTS, Menu.NONE, "Comments").setIcon(R.drawable.comments);
					}
					break;
				case MENU_NEXT:
					if (!"".equals(next_entry_id)) {
						menu.add(Menu.NONE, AndroBlipActivity.MENU_NEXT, Menu.NONE, "Next").setIcon(R.drawable.right);
					}
					break;
				case MENU_PREV:
					if (!"".equals(prev_entry_id)) {
						menu.add(Menu.NONE, AndroBlipActivity.MENU_PREV, Menu.NONE, "Previous").setIcon(R.drawable.left);
					}
					break;
			}
		}
		return true;
    }
	
	/**
	 * view_id must exist in the current layout, otherwise findViewById yields null and setText
	 * throws.
	 */
	public void fillView(int view_id, CharSequence text){
		TextView textView= (TextView) findViewById(view_id);
		 textView.setText(text);
		 textView.setTypeface(georgiaTypeFace);
	}
	
	/**
	 * With finish true the button closes the dialog and this activity; with false it is relabelled
	 * Return and closes only the dialog.
	 */
	protected void showResult(String message, final boolean finish){
	    final Dialog dialog;
		dialog = new Dialog(this, R.style.dialogGreyBackground);
	    dialog.setTitle("Result");
	    dialog.setContentView(R.layout.imagesendpopup);
	    TextView tv= (TextView) dialog.findViewById(R.id.imagesendpopup_message);
	    tv.setTypeface(georgiaTypeFace);
	    tv.setText(message);
	    Button disBut= (Button) dialog.findViewById(R.id.imagesendpopup_dissmiss);
	    if(!finish) disBut.setText("Return");
	    disBut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                if(finish) finish();
        	}
        });
        dialog.show();
	}
	
	protected void nameLayout(final Context context, TextView nameView, final String username, String highlightUser){
		// For username x the text reads ~ x with a trailing space; username must not be null,
		// since equals is called on it below.
		nameView.setText("~ "+username+" "); 
        nameView.setTypeface(georgiaTypeFace, Typeface.BOLD_ITALIC);
        
        // Only the highlighted user gets the colour list; other names keep the view's current text
        // colour.
        if(username.equals(highlightUser))
        	// Building a color state list for different text colors
        	    {
        	        // Color states list for focused textviews
        	        ColorStateList currentUserNameColors =
        	                getResources().getColorStateList(R.color.buttons_username_current);
        	        nameView.setTextColor(currentUserNameColors);
        	    }

        	nameView.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View arg0) {
	         	  // Shows the USERNAME spinner and starts the loader with the name under the
	         	  // USERNAME key; context must be an AndroBlipActivity or the cast throws.
	         	  showDialog(USERNAME);
	         	  Bundle sendInfo = new Bundle();
	         	  sendInfo.putString("com.telrevik.AndroBlip.USERNAME", username);
	         	  getDataThread dataThread= new getDataThread((AndroBlipActivity) context, USERNAME, sendInfo);
	         	  Thread thread = new Thread(dataThread);
	         	  thread.start();
	           }
	          });
        	}
	
	/** Create a drawable from an URL */
	protected Drawable getImage(String entry_id, int viewType, String urlString, int defaultResource){
		Drawable d;
		// A cached entry is served from disk and never downloaded; only THUMBNAIL and IMAGE have
		// cached files, so other view types get the default drawable, or null for NO_RESOURCE.
		int cacheId= getCacheId(entry_id);
		if(cacheId>=0){
			switch(viewType){
				case THUMBNAIL:
					d = getCacheImage(cacheId, viewType, defaultResource);
					break;
				case IMAGE:
					d = getCacheImage(cacheId, viewType, defaultResource);
					break;
				default:
					if (defaultResource == NO_RESOURCE)
						d= null;
					else
						d = getResources().getDrawable(defaultResource);
			}
			
		} else {
		try
	       {
	          // Not cached: downloads from urlString with 20 second connect and read timeouts. Any
	          // exception, including a malformed URL, yields the default drawable or null.
	          URL url = new URL(urlString);
	          URLConnection conn = url.openConnection();
	          conn.setConnectTimeout(20000);
	          conn.setReadTimeout(20000);
	          conn.connect();
	          InputStream is = conn.getInputStream();
	          BufferedInputStream bis = new BufferedInputStream(is, 8192);
	          d = Drawable.createFromStream(bis, "src");
	          bis.close();
	          is.close();
	       } catch (Exception ex) {
	    	   if (defaultResource == NO_RESOURCE)
	    		   d= null;
	    	   else
	    		   d= getResources().getDrawable(defaultResource);
	       }
		}
	       return d;
	}
	 /**
	  * Holds the spinner most recently built by onCreateDialog.
	  */
	 ProgressDialog progressDialog;

	 @Override
	 protected Dialog onCreateDialog(int id) {
		 
	  // The id is ignored, so ENTRY, NEWCOMMENTS and USERNAME all get the same kind of
	  // non-cancelable spinner; Activity keeps one dialog per id and calls onPrepareDialog before
	  // each show.
	  progressDialog = new ProgressDialog(this);
	  progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	  progressDialog.setCancelable(false);
	  progressDialog.setCanceledOnTouchOutside(false);
	  return progressDialog;
	 } 
	 
	 @Override
	 protected void onPrepareDialog(int id, Dialog dialog) {
	  // Picks a new message on every show; the loading array must be non-empty, since nextInt of 0
	  // throws.
	  msgs= getResources().getStringArray(R.array.loading);
	  int countMsgs= msgs.length;
	  ((ProgressDialog) dialog).setMessage(msgs[myRandom.nextInt(countMsgs)]);
	 }
	 
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode,
			 Intent imageReturnedIntent) {
			 super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

			 // resultCode is not checked; a null result intent, for instance after a cancelled
			 // pick, starts nothing. Otherwise the picked image URI goes to BlipImageSender with
			 // FROM set to ablip.
			 switch(requestCode) {
			  case IMAGE_UPLOAD:
			   Intent myIntent= new Intent(this, BlipImageSender.class);
			   Bundle sendInfo2 = new Bundle();
			   sendInfo2.putString("com.telrevik.AndroBlip.FROM", "ablip");
			   
			   if (imageReturnedIntent != null) {
			   sendInfo2.putString("com.telrevik.AndroBlip.MYURI", imageReturnedIntent.getDataString());
			   myIntent.putExtras(sendInfo2);
			   startActivity(myIntent);
			   }
			   break;
			 }
	    }
	 
	
	/*************** CACHE UTILS ***************/
	//Returns the cache slot of the entry, or -1 if it isn't cached
	public int getCacheId(String entry_id){
		// The index is a JSON object string whose cache field holds a JSON array of entry ids, one
		// per slot; a missing or unparsable index returns -1.
		String cache= settings.getString("cache", null);
		if(cache != null){
			JSONArray myCache;
			int cacheId= -1;
			try {
				JSONObject myJSONCache= new JSONObject(cache);
				myCache= new JSONArray(myJSONCache.getString("cache"));
			} catch (JSONException e) {
				return cacheId;
			}
			// Slots 0 to 9 are searched in order and the first match wins; a slot with no value
			// gives null from optString and never matches. entry_id must not be null.
			for(cacheId= 0; cacheId< 10; cacheId++){
				if(entry_id.equals(myCache.optString(cacheId, null)))
					return cacheId;
			}
			cacheId= -1;
			return cacheId;
		}
		return -1;
	}
	
	/**
	 * Stores one entry in the next ring slot: image, thumbnail and JSON are saved as
	 * cacheImageN.img, cacheThumbN.img and cacheJSONN.json, and true is returned only when all
	 * three succeed.
	 */
	public boolean cacheEntry(String entry_id, JSONObject getJSON){
		String cache= settings.getString("cache", null);
		// Slot count, 10 unless set; it must be positive, since it is the modulus below.
		int maxcache= settings.getInt("maxcache", 10);
		JSONObject myJSONCache;
		if(cache == null){
			myJSONCache= initCache(); 
		} else {
			try {
				myJSONCache= new JSONObject(cache);
			} catch (JSONException e) {
			myJSONCache= initCache(); 
			}
		}
		int lastWritten;
		int thisCache;
		JSONArray myCache;
		try{
			lastWritten= myJSONCache.getInt("lastWritten");
			myCache= new JSONArray(myJSONCache.getString("cache"));
		} catch(JSONException e){
			return false;
		}
		// Slots advance in a ring: lastWritten -1 gives slot 0 and 4 gives 5, and with maxcache 10
		// a lastWritten of 9 wraps to slot 0, replacing the entry written ten saves earlier.
		if(lastWritten<0)
			thisCache= 0;
		else
			thisCache= (lastWritten+1)%maxcache;
		try{
			// Overwrites whatever entry held this slot. Its files are overwritten below under the
			// same names, so the stored index first drops that entry from the slot.
			myCache.put(thisCache, JSONObject.NULL);
			myJSONCache.put("cache", myCache.toString());
			settings.edit().putString("cache", myJSONCache.toString()).commit();
			myCache.put(thisCache, entry_id);
			myJSONCache.put("lastWritten", thisCache);
			myJSONCache.put("cache", myCache.toString());
		} catch (JSONException e){
			return false;
		}
		
		// Both URLs come from element 0 of the response, in its image and thumbnail fields.
		String urlString= RestClient.parseResponseArrayData(getJSON, 0, "image");
		try
	       {
	          URL url = new URL(urlString);
	          URLConnection conn= url.openConnection();
	          conn.setConnectTimeout(20000);
	          conn.setReadTimeout(20000);
	          conn.connect();
	          InputStream is = conn.getInputStream();
	          BufferedInputStream bis = new BufferedInputStream(is, 8192);
	          FileOutputStream fos= new FileOutputStream(cachepath+"cacheImage"+thisCache+".img");
	          byte[] buf= new byte[1024];
	          int len;
	          // Copies in 1 KB chunks until read returns -1 at end of stream.
	          while (( len= bis.read(buf))> 0){
	        	  fos.write(buf,0,len);
	          }
	          bis.close();
	          is.close();
	          fos.close();
		}
	       catch (Exception ex) {
	    	   return false;
	       }
		urlString= RestClient.parseResponseArrayData(getJSON, 0, "thumbnail");
		try
	       {
	          URL url = new URL(urlString);
	          URLConnection conn= url.openConnection();
	          conn.setConnectTimeout(20000);
	          conn.setReadTimeout(20000);
	          conn.connect();
	          InputStream is = conn.getInputStream();
	          BufferedInputStream bis = new BufferedInputStream(is, 8192);
	          FileOutputStream fos= new FileOutputStream(cachepath+"cacheThumb"+thisCache+".img");
	          byte[] buf= new byte[1024];
	          int len;
	          while (( len= bis.read(buf))> 0){
	        	  fos.write(buf,0,len);
	          }
	          bis.close();
	          is.close();
	          fos.close();
		}
	       catch (Exception ex) {
	    	   return false;
	       }
		
		try {
		  // Saves the whole response so getCacheJSON can rebuild it for this slot.
		  FileOutputStream fos= new FileOutputStream(cachepath+"cacheJSON"+thisCache+".json");
		  OutputStreamWriter osw= new OutputStreamWriter(fos);
		  osw.write(getJSON.toString());
		  osw.flush();
		  osw.close();
		  fos.close();
        } catch (IOException e) {
        	return false;
        }
		
		// The entry enters the stored index only after all three files are written. An earlier
		// failure returns false and leaves the slot empty.
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("cache", myJSONCache.toString());
		editor.commit();
		
		return true;
	}
	/**
	 * lastWritten -1 marks an empty ring so the first write lands in slot 0. The array is put as
	 * an object here but written back as text later; getString returns text for both, so either
	 * form parses.
	 */
	private JSONObject initCache(){
		JSONObject myJSONCache= new JSONObject();
		JSONArray myCache= new JSONArray();
		try {
			myJSONCache.put("lastWritten", -1);
			myJSONCache.put("cache", myCache);
		} catch (JSONException e) {
			
		}
		return myJSONCache;
	}
	/**
	 * Reads the slot's JSON file character by character; a missing file or bad JSON returns null.
	 */
	protected JSONObject getCacheJSON(int cacheId){
		String cacheString= new String();
		StringBuffer buffer= new StringBuffer();
		JSONObject cacheJson = null;
		
		try {
	       FileInputStream fis = new FileInputStream(cachepath+"cacheJSON"+cacheId+".json");
	       InputStreamReader isr = new InputStreamReader(fis);
	       Reader reader = new BufferedReader(isr, 8192);
	       int ch;
	       while ((ch = reader.read()) > -1) {
	         buffer.append((char)ch);
	       }
	     reader.close();
	     cacheString= buffer.toString();
	     cacheJson= new JSONObject(cacheString);
		} catch (Exception e){
			
	    }
		return cacheJson;	
	}
	protected Drawable getCacheImage(int cacheId, int viewType, int defaultResource){
		Drawable imgDrawable = null;
		String srcName= null;
		try{
			switch(viewType){
			case THUMBNAIL:
				srcName= "cacheThumb";
				break;
			case IMAGE:
				srcName= "cacheImage";
				break;
			default:
				// An unsupported viewType is routed into the catch, which returns the default
				// drawable, or null for NO_RESOURCE.
				throw new Exception();
			}
			// For cacheId 3 and THUMBNAIL this opens cachepath plus cacheThumb3.img; a missing
			// file falls into the catch and returns the default.
			FileInputStream fis = new FileInputStream(cachepath+srcName+cacheId+".img");
			imgDrawable = Drawable.createFromStream(fis, "srcName"); 
			fis.close();
		} catch (Exception e){	
			if (defaultResource == NO_RESOURCE)
				imgDrawable= null;
			else
				imgDrawable= getResources().getDrawable(defaultResource);
		}
		
		return imgDrawable;
	}
}
