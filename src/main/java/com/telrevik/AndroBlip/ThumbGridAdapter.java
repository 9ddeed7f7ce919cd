/*
 * Shows a fixed grid of twelve thumbnails for the current aBlip.thumbGroupId and handles taps on
 * them. getView asks aBlip.bThumb for each cell's picture. A short tap reads that cell's entry_id
 * from the cached group JSON file, shows the ENTRY progress dialog and hands the fetch to a
 * getDataThread on a new thread. A long tap opens an info dialog filled from the same cache file.
 * Both click paths index the cache's "data" array by grid position, so cell n maps to element n.
 */
package com.telrevik.AndroBlip;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the adapter and as both item listeners, so the grid registers this same
 * object for each role.
 */
public class ThumbGridAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	private AndroBlip aBlip;
	
	public ThumbGridAdapter(AndroBlip aBlip){
		super();
		this.aBlip = aBlip;		
	}
    public int getCount() {
        // The count is fixed at twelve, whatever the cache file holds.
        return 12;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        // Integer division puts the cells in groups of three: positions 0 to 2 give id 0, 3 to 5
        // give 1, and position 11 gives 3.
        return (long) position/3;
    }

    // create a new ImageView for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // A recycled view already has its size and scaling set, so only new views are configured
        // here.
        if (convertView == null) {  // if it's not recycled, initialize some attributes
            imageView = new ImageView(aBlip);
            imageView.setLayoutParams(new AbsListView.LayoutParams(100, 100));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(0, 0, 0, 0);
        } else {
            imageView = (ImageView) convertView;
        }
        // Any exception from the thumbnail lookup falls back to the question-mark image, which
        // also replaces whatever picture a recycled view still held.
        try {
	    	imageView.setImageDrawable(aBlip.bThumb.getThumb(aBlip.thumbGroupId, position));
	    } catch (Exception e) {
	    	imageView.setImageResource(R.drawable.questionmark);
	    }
        
        return imageView;
    }
	@Override
	public void onItemClick(AdapterView<?> grView, View imgView, int position,
			long id) {
    	// On failure getEntryData returns "Error retreiving entry_id", which contains letters and
    	// so fails the digit check below, leaving the tap ignored.
    	String entryId = getEntryData(position, "entry_id");
    	//Is entryId numeric?
    	char[] id_digits = entryId.toCharArray();
    	for (int i = 0; i<id_digits.length; i++){
    		if (!Character.isDigit(id_digits[i])){
    			return;
    		}
    	}
    	//Yes -> Start it
    	aBlip.showDialog(AndroBlipActivity.ENTRY);
		// The dialog is shown before the worker starts, and getDataThread's handler dismisses it
		// on both success and failure.
		Bundle sendInfo = new Bundle();
		sendInfo.putString("com.telrevik.AndroBlip.ENTRY_ID", entryId);
		
		// The entry is fetched over the network on a separate thread, so the UI thread is not
		// blocked.
		getDataThread gdt = new getDataThread(aBlip, AndroBlipActivity.ENTRY, sendInfo);
		Thread thread =  new Thread(gdt);
		thread.start();
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> gridView, View imgView,
			int position, long id) {
		
		Typeface georgiaTypeFace = Typeface.createFromAsset(aBlip.getAssets(), "fonts/Georgia.ttf");
		
		final Dialog dialog = new Dialog(aBlip, R.style.dialogGreyBackground);
		
		dialog.setTitle("blip Info");
		dialog.setContentView(R.layout.infopopup);
		
		// set the custom dialog components
		
		TextView tv = (TextView) dialog.findViewById(R.id.infopopup_username);
		tv.setTypeface(georgiaTypeFace);
		String data = getEntryData(position, "user_name");
		tv.setText("User: " + data);
		
		TextView tv1 = (TextView) dialog.findViewById(R.id.infopopup_journalname);
		tv1.setTypeface(georgiaTypeFace);
		data = getEntryData(position, "journal_name");
		tv1.setText("Journal: " + data);
		
		TextView tv2 = (TextView) dialog.findViewById(R.id.infopopup_date);
		tv2.setTypeface(georgiaTypeFace);
		data = getEntryData(position, "date");
		tv2.setText("Entry Date: " + data);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
		dialog.show();
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}
	
	/**
	 * Reads the whole group cache file into memory, parses it, and returns
	 * data[position][datafield] as text, for example data[4]["user_name"] for a long tap on the
	 * fifth cell.
	 */
	private String getEntryData(int position, String datafield){
		
		StringBuffer buffer = new StringBuffer();
		
		// This default is returned unchanged for a missing file, a read error, bad JSON, a
		// position beyond the array or a missing field.
		String entryData = "Error retreiving " + datafield;
		JSONArray entryArray = new JSONArray();
		JSONObject response = new JSONObject();
		
		// With thumbGroupId 3 the file read is cachepath + "group3.json".
		String groupName = "group" + aBlip.thumbGroupId.toString();
		
		try {
			FileInputStream fis = new FileInputStream(aBlip.cachepath + groupName + ".json");
			InputStreamReader isr = new InputStreamReader(fis);
			Reader in = new BufferedReader(isr);
			int ch;
			while ((ch = in.read()) > -1) {
				buffer.append((char) ch);
			}
			in.close();
			String jsonString = buffer.toString();
			response = new JSONObject(jsonString);
			
			entryData = (response.getJSONArray("data")).getJSONObject(position).get(datafield).toString();
			
		} catch (FileNotFoundException e) {
			return entryData;
		} catch (IOException e) {
			return entryData;
		} catch (JSONException e) {
			return entryData;
		}

			
		return entryData;
	}

}
