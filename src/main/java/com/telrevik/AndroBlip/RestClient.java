package com.telrevik.AndroBlip;

import android.os.Bundle;
import android.os.Message;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the blipfoto API: GET and POST calls, and the reading of its answers, which are
 * {"error": {"code": ..., "message": ...}, "data": ...}.
 */
public class RestClient {

	public static JSONObject connect(String url) throws IOException, JSONException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
		try {
			return new JSONObject(read(conn.getInputStream()));
		} finally {
			conn.disconnect();
		}
	}

	/** Posts the fields url-encoded and returns the answer's body. */
	public static String formFieldPost(Map<String, String> params, URL url) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : params.entrySet()) {
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(field.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream os = conn.getOutputStream();
		os.write(body.toString().getBytes("UTF-8"));
		os.close();
		try {
			return read(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	/** A connection for a multipart POST whose boundary is "*****". */
	public static HttpURLConnection makeConn(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
		return conn;
	}

	/**
	 * Posts the stream as the file field "image_upload" and shows the progress through up. A
	 * fileLength of 0 means the size is unknown, and then no percentage is shown.
	 */
	public static String formFilePost(InputStream in, URL url, UploadProgress up, int fileLength) throws IOException {
		HttpURLConnection conn = makeConn(url);
		DataOutputStream os = new DataOutputStream(conn.getOutputStream());
		os.writeBytes("--*****\r\nContent-Disposition: form-data; name=\"image_upload\";filename=\"AndroBlipUpload.jpg\"\r\n");
		os.writeBytes("Content-Type: image/jpeg\r\n\r\n");
		byte[] buffer = new byte[8192];
		int sent = 0;
		int len;
		while ((len = in.read(buffer)) > 0) {
			os.write(buffer, 0, len);
			sent += len;
			if (fileLength > 0) {
				int percent = (int) Math.min(100, 100L * sent / fileLength);
				up.pbar.setProgress(percent);
				sendProgress(up, 1, percent + "% sent");
			}
		}
		os.writeBytes("\r\n--*****--\r\n");
		in.close();
		os.close();
		sendProgress(up, 3, "Sent, waiting for blipfoto");
		try {
			return read(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	private static void sendProgress(UploadProgress up, int kind, String text) {
		Message msg = Message.obtain();
		msg.arg1 = kind;
		Bundle data = new Bundle();
		data.putString("messageString", text);
		msg.setData(data);
		up.handler.sendMessage(msg);
	}

	/**
	 * Returns the API's error message, a message of its own when the answer holds no error object,
	 * or the literal "" when the call succeeded.
	 */
	public static String JSONHasError(JSONObject response) {
		JSONObject error = response.optJSONObject("error");
		if (error == null)
			return "No readable answer from blipfoto.";
		if (error.isNull("code"))
			return "";
		return error.optString("message", "Unknown error.");
	}

	/** Returns data.field as a String, or null when it is absent. */
	public static String parseResponseData(JSONObject response, String field) {
		JSONObject data = response.optJSONObject("data");
		if (data == null || data.isNull(field))
			return null;
		return data.opt(field).toString();
	}

	/**
	 * Returns data[index].field as a String, or the literal "" when it is absent, null or empty:
	 * callers compare the result with "" by reference.
	 */
	public static String parseResponseArrayData(JSONObject response, int index, String field) {
		JSONArray data = response.optJSONArray("data");
		JSONObject item = (data == null) ? null : data.optJSONObject(index);
		String value = (item == null || item.isNull(field)) ? "" : item.opt(field).toString();
		return value.length() == 0 ? "" : value;
	}

	private static String read(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		StringBuilder body = new StringBuilder();
		char[] buffer = new char[8192];
		int len;
		while ((len = reader.read(buffer)) > 0)
			body.append(buffer, 0, len);
		reader.close();
		return body.toString();
	}
}
