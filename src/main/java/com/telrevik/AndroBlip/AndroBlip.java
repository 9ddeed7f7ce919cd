/*
 * Shows the home grid of entry thumbnails for one selected group and lets the user switch groups.
 * onCreate restores the group id from the shared preferences, derives the header label from it and
 * builds the grid. The group dialog updates the id, the label and the stored preference in that
 * order, then rebuilds the grid. The reload button hands a non-cancelable spinner to a
 * ReloadDialog running on a background thread. The base class supplies settings, the font and the
 * group constants, so its onCreate must run before any of them is used.
 */
package com.telrevik.AndroBlip;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

public class AndroBlip extends AndroBlipActivity {
   
	/**
	 * Static, so the BlipThumb made in onCreate is reachable without a reference to this activity;
	 * each new AndroBlip replaces it.
	 */
	public static BlipThumb bThumb;
	/**
	 * Holds one of the base class's group constants; getButtonText switches on it and
	 * setShowGridGroup saves it under the thumbGroup key.
	 */
	public Integer thumbGroupId;
	public String buttontext= "";
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come first: it fills settings and georgiaTypeFace, which the lines below and
        // showGrid rely on.
        super.onCreate(savedInstanceState);
        bThumb = new BlipThumb(this);
        // Falls back to DATE_BLIPS when no group has been saved yet; read before getButtonText,
        // whose switch depends on it.
        this.thumbGroupId = settings.getInt("thumbGroup", DATE_BLIPS);
        buttontext = getButtonText();
        
        showGrid();
    }

	public void showGrid() {
		// Replaces the whole content view on every call, so the header, both buttons and the
		// adapter are rebuilt and their listeners rebound each time a group is chosen.
		setContentView(R.layout.grid);
		
		ImageButton viewBut = (ImageButton) findViewById(R.id.grid_viewButton);
		viewBut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSelectGroupDialog();
            }
        });
		
		ImageButton reload = (ImageButton) findViewById(R.id.grid_reload);
        reload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		
                // The button's context is this activity, so the cast yields the running AndroBlip.
                AndroBlip myContext = (AndroBlip) v.getContext(); 
                // Indeterminate and not cancelable (the last two arguments), so it stays up until
                // code dismisses it; the worker's ReloadDialog receives it.
                ProgressDialog loadingDialog = ProgressDialog.show(myContext, "Loading..", "Getting thumbnails", true, false);
                
                ReloadDialog reloadDialog=new ReloadDialog(myContext, loadingDialog);
                
				Thread thread = new Thread(reloadDialog);
				thread.start();
        	}
        });

		TextView viewName = (TextView) findViewById(R.id.grid_viewName);
		viewName.setText(buttontext);
		viewName.setTypeface(georgiaTypeFace);
		
		GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(new ThumbGridAdapter(this));
        // These casts require ThumbGridAdapter to implement both item listener interfaces, so the
        // adapter serves as data source and click handler at once.
        gridview.setOnItemClickListener((AdapterView.OnItemClickListener) gridview.getAdapter());
        gridview.setOnItemLongClickListener((AdapterView.OnItemLongClickListener) gridview.getAdapter());

	}
	    
    private void setShowGridGroup() {
        SharedPreferences.Editor editor = settings.edit();
        // Same key onCreate reads, so the chosen group survives a restart; commit writes
        // synchronously.
        editor.putInt("thumbGroup", this.thumbGroupId);
        editor.commit();
    }
    
    private void showSelectGroupDialog() {
        final Dialog dialog = new Dialog(AndroBlip.this, R.style.dialogGreyBackground);
        dialog.setContentView(R.layout.selectdialog);
        
        TextView tvSelectdialog_date = (TextView) dialog.findViewById(R.id.selectdialog_date);
        tvSelectdialog_date.setTypeface(georgiaTypeFace);
        TextView tvSelectdialog_upload = (TextView) dialog.findViewById(R.id.selectdialog_upload);
        tvSelectdialog_upload.setTypeface(georgiaTypeFace);
        TextView tvSelectdialog_subscribed = (TextView) dialog.findViewById(R.id.selectdialog_subscribed);
        tvSelectdialog_subscribed.setTypeface(georgiaTypeFace);
        TextView tvSelectdialog_me = (TextView) dialog.findViewById(R.id.selectdialog_me);
        tvSelectdialog_me.setTypeface(georgiaTypeFace);
        TextView tvSelectdialog_spotlight = (TextView) dialog.findViewById(R.id.selectdialog_spotlight);
        tvSelectdialog_spotlight.setTypeface(georgiaTypeFace);
        TextView tvSelectdialog_rated = (TextView) dialog.findViewById(R.id.selectdialog_rated);
        tvSelectdialog_rated.setTypeface(georgiaTypeFace);
        TextView tvSelectdialog_random = (TextView) dialog.findViewById(R.id.selectdialog_random);
        tvSelectdialog_random.setTypeface(georgiaTypeFace);
        TextView tvSelectdialog_favourites = (TextView) dialog.findViewById(R.id.selectdialog_favourites);
        tvSelectdialog_favourites.setTypeface(georgiaTypeFace);
        
        // One listener serves all eight dialog rows and tells them apart by the clicked view's id.
        View.OnClickListener myListener= new View.OnClickListener(){
			public void onClick(View v) {
				// Order matters: the group id is set first because getButtonText switches on it,
				// and it is saved before showGrid rebuilds the screen with the new label.
				int thumbGroupViewId = v.getId();
				thumbGroupId = getThumbGroupId(thumbGroupViewId);
				buttontext = getButtonText();
				setShowGridGroup();
				
				dialog.dismiss();
				showGrid();
			}};
        
			dialog.setTitle("Select a view:");
			dialog.findViewById(R.id.selectdialog_date).setOnClickListener(myListener);
			dialog.findViewById(R.id.selectdialog_upload).setOnClickListener(myListener);
			dialog.findViewById(R.id.selectdialog_subscribed).setOnClickListener(myListener);
			dialog.findViewById(R.id.selectdialog_me).setOnClickListener(myListener);
			dialog.findViewById(R.id.selectdialog_spotlight).setOnClickListener(myListener);
			dialog.findViewById(R.id.selectdialog_rated).setOnClickListener(myListener);
			dialog.findViewById(R.id.selectdialog_random).setOnClickListener(myListener);
			dialog.findViewById(R.id.selectdialog_favourites).setOnClickListener(myListener);
			
			// The subscribed and me rows are hidden unless Authenticate.isAuth accepts the stored
			// settings.
			if (!Authenticate.isAuth(settings)) {
		    	dialog.findViewById(R.id.selectdialog_subscribed).setVisibility(View.GONE);
		    	dialog.findViewById(R.id.selectdialog_me).setVisibility(View.GONE);
		    }
		    
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
			dialog.show();
    }
    
    /**
     * Sets the buttontext field as well as returning it. Orientation 0 yields the full label and
     * any other value the short form, so UPLOAD_BLIPS gives upload at 0 and up at 1. Date, me and
     * rated have no short form, and an id matching no case keeps the previous text.
     */
    private String getButtonText(){
    	Display display = this.getWindow().getWindowManager().getDefaultDisplay();
		int currentOrientation = display.getOrientation();
		
    	switch (thumbGroupId) {
        case DATE_BLIPS:
        	buttontext = "date";
            break;
        case ME_BLIPS:
        	buttontext = "me";
            break;
        case UPLOAD_BLIPS:
        	buttontext = (currentOrientation == 0 ?  "upload" : "up");
            break;
        case SUBSCRIBED_BLIPS:
        	buttontext = (currentOrientation == 0 ?  "subscribed" : "subs");
            break;
        case SPOTLIGHT_BLIPS:
        	buttontext = (currentOrientation == 0 ?  "spotlight" : "spot");
            break;
        case RATED_BLIPS:
        	buttontext = "rated";
            break;
        case RANDOM_BLIPS:
        	buttontext = (currentOrientation == 0 ?  "random" : "rand");
            break;
        case FAVOURITES_BLIPS:
        	buttontext = (currentOrientation == 0 ?  "favourites" : "faves");
            break;
    }
    	return buttontext;
    }
    
    /**
     * An unmatched view id falls back to DATE_BLIPS.
     */
    private int getThumbGroupId(int myThumbGroupViewId){
    	// Called from the shared dialog listener with the clicked view's id; each of the eight
    	// rows maps to one group constant.
    	int myThumbGroupId= DATE_BLIPS;
    	switch (myThumbGroupViewId) {
        case R.id.selectdialog_date:
        	myThumbGroupId = DATE_BLIPS;
            break;
        case R.id.selectdialog_me:
        	myThumbGroupId = ME_BLIPS;
            break;
        case R.id.selectdialog_upload:
        	myThumbGroupId = UPLOAD_BLIPS;
            break;
        case R.id.selectdialog_subscribed:
        	myThumbGroupId = SUBSCRIBED_BLIPS;
            break;
        case R.id.selectdialog_spotlight:
        	myThumbGroupId = SPOTLIGHT_BLIPS;
            break;
        case R.id.selectdialog_rated:
        	myThumbGroupId = RATED_BLIPS;
            break;
        case R.id.selectdialog_random:
        	myThumbGroupId = RANDOM_BLIPS;
            break;
        case R.id.selectdialog_favourites:
        	myThumbGroupId = FAVOURITES_BLIPS;
            break;
    	}
    	return myThumbGroupId;
}

	@Override
	int[] menuItems() {
		// The grid offers prefs, upload, comments and life.turns; onCreateOptionsMenu still drops
		// the last three when not authenticated, and no previous or next item is listed here.
		int[] items = {AndroBlipActivity.MENU_PREFS, AndroBlipActivity.MENU_UPLOAD, AndroBlipActivity.MENU_NEWCOMMENTS, AndroBlipActivity.MENU_LIFETURNS}; 
		return items;
	}
	
	/** Use the default key handling instead of going back to the grid */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Goes straight to Activity's key handling, skipping the base override that would restart
		// this same grid on back.
		return androidOnKeyDown(keyCode, event);
	}

	
}
