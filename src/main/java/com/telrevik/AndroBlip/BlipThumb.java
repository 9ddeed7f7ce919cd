/*
 * Fetches the blip list for the group chosen in the AndroBlip activity and caches the raw JSON to
 * a file. It downloads up to twelve thumbnails into cache files named by group and position, and
 * serves them back as Drawables, falling back to a question-mark image. Reload writes the cache
 * and getThumb reads it. getFileName is the single naming rule both use, and everything rests on
 * aBlip's thumbGroupId, cachepath and shared settings.
 */
package com.telrevik.AndroBlip;

import android.graphics.drawable.Drawable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlipThumb {
	
	AndroBlip aBlip = null;
	
	public BlipThumb(AndroBlip aBlip) {
		this.aBlip=aBlip;
	}

	/**
	 * Network work runs on the calling thread. A failed request ends the method silently, a failed
	 * JSON file write is ignored, and each thumbnail that cannot be read is skipped.
	 */
	public void Reload(){
		String api_key = aBlip.getString(R.string.api_key);
		JSONObject response = new JSONObject() ;
		String url = "";
		String secretString = aBlip.getString(R.string.secretString);
		String id_token = AndroBlip.settings.getString("token", "");
		// Computed for every group although only the "me" and "subscribed" views append it; if
		// signing fails it is "", and those views are requested without credentials.
		String authString = Authenticate.getAuthString(api_key, secretString, id_token);
	    // A group id that matches no case leaves url as "", so the request carries no view
	    // parameter.
	    switch (aBlip.thumbGroupId){
	    case AndroBlipActivity.DATE_BLIPS: url ="&view=date"; break;
	    case AndroBlipActivity.ME_BLIPS: url =authString + "&view=me"; break; // myblips
	    case AndroBlipActivity.UPLOAD_BLIPS: url ="&view=upload"; break; // recently posted
	    case AndroBlipActivity.SUBSCRIBED_BLIPS: url =authString + "&view=subscribed"; break; // my followed journals
	    case AndroBlipActivity.SPOTLIGHT_BLIPS: url ="&view=spotlight"; break;
	    case AndroBlipActivity.RATED_BLIPS: url ="&view=rated"; break; // top rated
	    case AndroBlipActivity.RANDOM_BLIPS: url = "&view=random"; break; // random
	    case AndroBlipActivity.FAVOURITES_BLIPS: url = "&view=favourites"; break; // favorites
	    }
	    String myUrl = "";
		try {
			myUrl = "http://api.blipfoto.com/get/view/?api_key=" + api_key + url + "&format=JSON&test=1";
			response = RestClient.connect(myUrl);
		} catch (IOException e) {
			return;
		} catch (JSONException e) {
			return;
		}	    
	    try {
	        // For example, group 3 is cached as "group3.json" under cachepath.
	        String groupName = "group" + aBlip.thumbGroupId.toString();
			final FileOutputStream fos = new FileOutputStream(aBlip.cachepath + groupName + ".json");
	        final OutputStreamWriter osw = new OutputStreamWriter(fos);
	        osw.write(response.toString());
	        osw.flush();
	        osw.close();
			fos.close();	    	
	    } catch (IOException ioe) {
		}

	    // try to extract thumbnails
	    JSONArray  groups = new JSONArray();
	    try {
			// If "data" is missing, groups stays empty and every lookup in the loop below throws
			// and is skipped.
			groups = response.getJSONArray("data");
		} catch (JSONException e1) {
		}
		
		JSONObject objParent;
		// Exactly positions 0 to 11 are tried: a shorter list leaves later positions with whatever
		// files they already had, and extra entries are ignored.
		for (int i=0; i<12; i++){
			try {
				objParent = groups.getJSONObject(i);
				String link = objParent.get("thumbnail").toString();
				dlThumb(link, aBlip.thumbGroupId, i);
			}catch (JSONException e) {
			}
		}	
	}
	
	/**
	 * A cached file is decoded; a missing file yields the question-mark drawable.
	 */
	public Drawable getThumb(Integer group, Integer position) throws IOException {
		Drawable d;
		if(checkCache(group, position)){
			try {
				d = getCache(group, position);
			} catch (FileNotFoundException e) {
				d = aBlip.getResources().getDrawable(R.drawable.questionmark);
			}

		} else {
			d= aBlip.getResources().getDrawable(R.drawable.questionmark);	
		}
		return d;
	}
	
	private boolean checkCache(Integer group, Integer position){
		// try to retrieve cache
		File f = new File(aBlip.cachepath + getFileName(group, position));
		if(f.exists()){
			return true;
		} else {
			return false;
		}

	}
	
	/**
	 * Any failure (bad URL, timeout, text or unknown-length response, short read, write error)
	 * returns the question-mark drawable.
	 */
	public Drawable dlThumb(String src, Integer mode, Integer position) {
	    Drawable d;
	    try {
    		URL url = new URL(src);
    	    URLConnection ucon = url.openConnection();
    	    ucon.setConnectTimeout(20000);
    	    ucon.setReadTimeout(20000);	    
    	    
    	    String contentType = ucon.getContentType();
            int contentLength = ucon.getContentLength();

            // The buffer below is sized from the content length, so a length of -1 cannot be
            // handled; a null content type throws here and lands in the catch.
            if (contentType.startsWith("text/") || contentLength == -1) {
              throw new IOException("This is not a binary file.");
            }
            
    	    InputStream raw = ucon.getInputStream();
            InputStream in = new BufferedInputStream( raw, 8192 );
    	    byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            // read may return fewer bytes than asked, so it loops; a 5000-byte image might arrive
            // as 4096 and then 904 bytes.
            while (offset < contentLength) {
            	bytesRead = in.read(data, offset, data.length - offset);
            	if (bytesRead == -1)
            		break;
            	offset += bytesRead;
            }
            in.close();
            
            // A stream that ended early is rejected before anything is written, so a partial image
            // never replaces a cached one.
            if (offset != contentLength) {
            	throw new IOException("Only read "+offset+" bytes; Expected "+contentLength+" bytes");
            }
       
            FileOutputStream out = new FileOutputStream(aBlip.cachepath + getFileName(mode, position) );
            out.write(data);
            out.flush();
            out.close();
            // Re-reading the file just written makes the result match what getThumb will later
            // return for this slot.
            d = getCache(mode, position);

    	} catch (Exception e) {	
    		d = aBlip.getResources().getDrawable(R.drawable.questionmark);
    	}	    
		return d;
	}
	
	/**
	 * For mode 2 and position 7 the name is "blipfotom2p7". Callers join it to cachepath by plain
	 * concatenation, so cachepath must end with a separator.
	 */
	public String getFileName(Integer mode, Integer position){
		String cacheFile;
		cacheFile = "blipfoto" + "m" + mode.toString() + "p" + position.toString();
		return cacheFile;
	}
	
	private Drawable getCache(Integer group, Integer position) throws FileNotFoundException {
		FileInputStream fIn = new FileInputStream(aBlip.cachepath + getFileName(group, position));
		// The stream is closed after decoding, and a failing close is ignored.
		// FileNotFoundException goes to the caller, and getThumb and dlThumb both turn it into the
		// question-mark image.
		Drawable d = Drawable.createFromStream(fIn, "srcName");
		try {
			fIn.close();
		} catch (IOException e) {
		}
		return d;	
	}
}
