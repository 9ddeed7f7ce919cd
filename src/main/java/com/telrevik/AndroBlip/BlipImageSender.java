/*
 * Activity that shows the upload form once a network connection is available. onCreate registers a
 * callback with WaitForInternet: success runs sendFile and failure closes the activity. sendFile
 * loads fonts, keys and the stored token. It builds the form, reveals the optional date and rotate
 * fields according to preferences, and starts an UploadProgress worker thread that holds the
 * progress bar. When showFormScreen is called, it hides that bar and wires the publish button to
 * an UploadEntryDialog thread.
 */
package com.telrevik.AndroBlip;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import edu.stanford.prpl.junction.impl.WaitForInternet;
import edu.stanford.prpl.junction.impl.WaitForInternetCallback;

import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BlipImageSender extends AndroBlipActivity {
	
	/**
	 * Read from preferences in sendFile; "" when no login is stored.
	 */
	public String id_token;
	/**
	 * Shared with the UploadProgress worker and looked up again in showFormScreen.
	 */
	public ProgressBar pb;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);		

		// Captured because `this` inside the anonymous callback would refer to the callback rather
		// than the activity.
		final BlipImageSender sender = this;
	    final WaitForInternetCallback callback =
	      new WaitForInternetCallback(sender) {
	      @Override 
	      public void onConnectionSuccess() {
	    	sender.sendFile();			
	      }

	      @Override
	      public void onConnectionFailure() {
	        sender.finish();
	      }
	    };
	    try {
	    	// If setCallback throws, the success callback runs at once, inside onCreate.
	    	WaitForInternet.setCallback(callback);
	    } catch (SecurityException se) {
	    	// cannot wait for a connection, so send right away
	    	callback.onConnectionSuccess();
	    }

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Key handling is delegated to the handler shared by the activity base class.
		return androidOnKeyDown(keyCode, event);
	}
	
	/**
	 * setContentView must run before setTypeFaces and the findViewById calls below, or those
	 * lookups would find no views.
	 */
	public void sendFile(){
        georgiaTypeFace = Typeface.createFromAsset(getAssets(), "fonts/Georgia.ttf");
        api_key = getString(R.string.api_key);
        secretString = getString(R.string.secretString);
          
        // get the stored settings 
		settings = getSharedPreferences(PREFSFILE, Context.MODE_PRIVATE);
        id_token = settings.getString("token", "");		
        setContentView(R.layout.form);
        setTypeFaces();
        // Both preferences default to false, so the date and rotate fields stay hidden unless the
        // user enabled them.
        if(settings.getBoolean("showDate", false)){
        	TextView dateLabel = (TextView) findViewById(R.id.formDateLabel);
            EditText date = (EditText) findViewById(R.id.formDate);
            dateLabel.setVisibility(View.VISIBLE);
            date.setVisibility(View.VISIBLE);
            
            // add current date as default value
            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
            // The pattern gives a four-digit year and two-digit month and day in the device's
            // default time zone.
            Date currentTime = new Date();
            String dateString = formatter.format(currentTime);
            date.setText(dateString);
        }
        if(settings.getBoolean("showRotate", false)){
        	LinearLayout rotate = (LinearLayout) findViewById(R.id.formRotate);
            rotate.setVisibility(View.VISIBLE);
        }             
        

        pb = (ProgressBar)findViewById(R.id.formUploadProgressbar);
        // start filesend thread     
        final Thread t;
        // UploadProgress runs on its own thread rather than the UI thread, with a reference to
        // this activity and the progress bar.
        final UploadProgress re = new UploadProgress(this, pb);
        t = new Thread(re);
        t.start();
        
   
	}
    
    /**
     * With error true the button keeps the INVISIBLE state set by setTypeFaces, so it cannot be
     * tapped even though the listener is still attached.
     */
    public void showFormScreen(boolean error) throws MalformedURLException{
        pb = (ProgressBar)findViewById(R.id.formUploadProgressbar);
    	pb.setVisibility(View.GONE);
    	ImageButton button = (ImageButton) findViewById(R.id.android_button);
    	if (error == false)
    		button.setVisibility(View.VISIBLE);
    	final BlipImageSender sender = this;
    	button.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// The dialog is indeterminate and not cancelable, and it is handed to
    			// UploadEntryDialog.
    			ProgressDialog pd = ProgressDialog.show(sender, "Publishing...", "Make it so!", true, false); 
    			final Thread t;
    			final UploadEntryDialog re = new UploadEntryDialog(sender, pd);
    			t = new Thread(re);
    			t.start();
    		}
    	});
    }	

    
    /**
     * Besides applying the font, it hides the publish button; INVISIBLE keeps its layout space
     * until showFormScreen(false) reveals it.
     */
    public void setTypeFaces(){
    	TextView progressLabel = (TextView) findViewById(R.id.formUploadProgressbarLabel);
    	progressLabel.setTypeface(georgiaTypeFace);
    	ImageButton button = (ImageButton) findViewById(R.id.android_button);
    	button.setVisibility(View.INVISIBLE);
        TextView formTitle = (TextView) findViewById(R.id.formTitleGeneral);
        formTitle.setTypeface(georgiaTypeFace);
        TextView titleLabel = (TextView) findViewById(R.id.formTitleLabel);
        titleLabel.setTypeface(georgiaTypeFace);
        EditText title = (EditText) findViewById(R.id.formTitle);
        title.setTypeface(georgiaTypeFace);
        title.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);        
        TextView descLabel = (TextView) findViewById(R.id.formDescLabel);
        descLabel.setTypeface(georgiaTypeFace);
        EditText desc = (EditText) findViewById(R.id.formDescr);
        desc.setTypeface(georgiaTypeFace);
        // The description accepts several lines and capitalises sentences; the title above gets
        // the capitalisation but no multi-line flag.
        desc.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        TextView dateLabel = (TextView) findViewById(R.id.formDateLabel);
        dateLabel.setTypeface(georgiaTypeFace);
        EditText tags = (EditText) findViewById(R.id.formTags);
        tags.setTypeface(georgiaTypeFace);
        TextView tagsLabel = (TextView) findViewById(R.id.formTagsLabel);
        tagsLabel.setTypeface(georgiaTypeFace); 
        EditText dateForm = (EditText) findViewById(R.id.formDate);
        dateForm.setTypeface(georgiaTypeFace);
        TextView rotate1 = (TextView) findViewById(R.id.formRotate1);
        rotate1.setTypeface(georgiaTypeFace);
        TextView rotate2 = (TextView) findViewById(R.id.formRotate2);
        rotate2.setTypeface(georgiaTypeFace);
        TextView rotate3 = (TextView) findViewById(R.id.formRotate3);
        rotate3.setTypeface(georgiaTypeFace);    	
    }

	@Override
	int[] menuItems() {
		// This screen offers only the home and preferences menu entries.
		return new int[]{MENU_HOME, MENU_PREFS};

	}		
	

}
