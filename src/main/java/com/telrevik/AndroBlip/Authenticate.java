/*
 * Checks whether a login is stored, trades a temporary token for a permanent token and username,
 * and builds the signed query suffix that authenticated API calls append. getPermission stores
 * "token" and "uname" in the shared preferences, and isAuth and getAuthString's callers read them
 * back, so signing needs getPermission to have succeeded first. getAuthString asks the server for
 * its time, adds a random nonce, and signs both with the token and secret through digest.
 */
package com.telrevik.AndroBlip;

import android.content.SharedPreferences;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Authenticate {
	
	/**
	 * True only when both "uname" and "token" are non-empty; a missing key reads as "" through the
	 * default, so it counts as not logged in.
	 */
	public static Boolean isAuth(SharedPreferences settings){
		if(!(settings.getString("uname", "").equals("")) && !(settings.getString("token","").equals(""))
				) {
			// we have previous values
			return true;
    	} else {
    		return false;
    	}
	}
	
	
	/**
	 * Returns "" when any argument is empty, when the time request or its parsing fails, or when
	 * hashing fails. Otherwise the result starts with "&", so callers append it to a URL that
	 * already has a query string.
	 */
	public static String getAuthString(String api_key, String secretString, String id_token){
		String auth = "";
		if (api_key.equals("") || secretString.equals("") || id_token.equals(""))
			return "";
		// get the time from Blipfoto
		JSONObject response;
		String timeStamp = "";
		try {
			// The timestamp comes from the server rather than the device clock; it is both sent
			// and signed.
			response = RestClient.connect("http://api.blipfoto.com/get/time/?api_key=" + api_key + "&format=JSON");
			timeStamp = response.getJSONObject("data").get("timestamp").toString();
		} catch (JSONException e) {
			// something went wrong
			return "";
		} catch (IOException e) {
			return "";
		} 
		// sign the event
	    Random rn = new SecureRandom();
	    // nextInt can be negative, so the nonce may begin with "-".
	    Integer r = rn.nextInt();
	    String nonce = r.toString();
	    String signature = "";
	    // The parts are joined in the order timestamp, nonce, token, secret; the secret goes only
	    // into the hash and never into the returned string.
	    signature = digest(timeStamp + nonce + id_token + secretString);
		if (signature.equals("")) return "";
	    
		auth = "&timestamp=" + timeStamp + "&nonce=" + nonce + "&token=" + id_token + "&signature=" + signature;
		return auth;
	}
	
	/**
	 * Returns the MD5 of the data as lowercase hex, two characters per byte (32 in all), or "" on
	 * any exception.
	 */
	private static String digest(String data){
		StringBuffer buf = new StringBuffer(); 
		String digest = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data.getBytes());             
			byte[] mdbytes = md.digest();
			for (int i=0; i<mdbytes.length; i++) {
				// Masking with 0xFF turns a negative byte such as 0xF0 (-16) into 240, giving "f0"
				// rather than "fffffff0"; a byte of 0x0A gives "a" and is padded to "0a".
				String hex = Integer.toHexString(0xFF & mdbytes[i]);
		     if (hex.length() < 2)
		    	 buf.append("0");
		     buf.append(hex);
		}
		
		} catch (Exception e) {
			return digest;
		}

		digest = buf.toString();
		
		return digest;
	}

	/**
	 * Returns "" on success and a message otherwise.
	 */
	public static String getPermission(SharedPreferences settings, String api_key, String tempToken){
		JSONObject response, error;
		String errorstring = "Error talking to blipfoto API.";
		try {
			response = RestClient.connect("https://api.blipfoto.com/get/token/?api_key=" + api_key + "&temp_token=" + tempToken + "&format=JSON");
			error = response.getJSONObject("error");
		} catch (Exception e) {
			return errorstring;
		}
		// A non-null "code" in the error object marks failure; the server's message replaces the
		// generic text whenever it can be read.
		if (!error.isNull("code")){
			errorstring = "Error and error getting errormessage.";
			try {
				errorstring = error.get("message").toString();
			} catch (JSONException e) {}				
		} else {
	    	// all good. We have a token. Get and write to prefs
	    	String id_token = "";
	    	String uname = "";
	    	try {
				id_token =  response.getJSONObject("data").get("token").toString();
				uname = response.getJSONObject("data").get("username").toString();			    
			} catch (JSONException e){
				return errorstring;
			}
	    	// write token to settings
	    	SharedPreferences.Editor editor = settings.edit();
	    	// These are the two keys isAuth checks, so after this commit the user counts as logged
	    	// in.
	    	editor.putString("token", id_token);
	    	editor.putString("uname", uname);		    	
	    	editor.commit();
	    	errorstring = "";
		}
		return errorstring;
	}

}
