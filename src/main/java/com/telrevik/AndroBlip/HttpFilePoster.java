package com.telrevik.AndroBlip;

import android.os.Handler;
import android.os.Message;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpFilePoster {
	public static final int COMPLETED = 1;
	public static final int ERROR = -1;
	
	URL mURL;
	InputStream fInStream;
	HttpFilePosterObserver observer;
	String finalMsg = "";
	int status = 0;
	String serverResponse = "";
	
	/**
	 * Class constructor
	 * @param connectURL the URL to post the file to
	 * @param inStream the stream with the file data
	 */
	public HttpFilePoster( URL connectURL, InputStream inStream ){
		mURL = connectURL;
		fInStream = inStream;
	}
	
	/**
	 * Set who will be observing our upload status.
	 * @param newObserver the observer to inform
	 */
	public void setObserver( HttpFilePosterObserver newObserver){
		observer = newObserver;
	}
	
	/**
	 * Start the file upload - it will spawn a seperate thread and get to work.
	 */
	public void startUpload(){
    	HTTPFilePosterThread poster = new HTTPFilePosterThread();
    	Thread posterThread = new Thread(poster);
    	posterThread.start();
	}
	
	public String getServerResponse(){
		return serverResponse;
	}
	
	public int getStatus(){
		return status;
	}
	
	/**
	 * This is the thread responsible for uploading the file for us
	 *
	 */
    class HTTPFilePosterThread implements Runnable{
    	public void run(){
	         
	        try{	        	
	                
	            InputStream is;
	            DataOutputStream os;
	            String fileName = "AndroBlipUpload.jpg";
	            String lineEnd = "\r\n";
	            String twoHyphens = "--";
	            String boundary =  "*****";

	            //------------------ CLIENT REQUEST
	             	            
	            // we take the inputstream from the file provided from the activity, as we relay on the working
	            // with the filesystem this needs to be done outside of this class.
	            is = fInStream;	            
	 
				// Open a HTTP connection to the URL
	            HttpURLConnection conn = null;
	            try{
	            	conn = RestClient.makeConn(mURL);
	            }catch (IOException e){ finalMsg = finalMsg + e.getMessage(); }
	            
	            os = new DataOutputStream( conn.getOutputStream() );
	             
	            os.writeBytes(twoHyphens + boundary + lineEnd); 
	            os.writeBytes("Content-Disposition: form-data; name=\"image_upload\";filename=\""+ fileName + "\"" + lineEnd);
	            os.writeBytes("Content-Type: image/jpeg" + lineEnd);
	            os.writeBytes(lineEnd);
	          
	            // create a buffer of maximum size
	            int maxBufferSize = 8192;
	            int bufferSize = maxBufferSize;
	            byte[] buffer = new byte[bufferSize];
	 
	            // read file and write it into form...
	            int bytesRead = is.read(buffer, 0, bufferSize);  
	            int bytesWritten = 0;
	            while (bytesRead > 0){	            	
	              os.write(buffer, 0, bytesRead);
		          bytesWritten += bytesRead;
	              bytesRead = is.read(buffer, 0, bufferSize);   
	            }

	            // send multipart form data necesssary after file data...
	             
	            os.writeBytes(lineEnd);
	            os.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
	             
	            // close streams
	            is.close();
	            
	            os.flush();
	            os.close();
	            
	            // read the response from the server
	            InputStream is2 = conn.getInputStream();
	            boolean cont = true;
	            while (cont){
	            	int ch = is2.read();
	            	if (ch != -1)
	            			serverResponse = serverResponse + (char)ch;
	            	else
	            		cont = false;
	            }
	            is2.close();
	            conn.disconnect();
	            //parse the result:
	            JSONObject response = new JSONObject();
				try {
					response = new JSONObject(serverResponse);
				} catch (JSONException e) {}
				String error = RestClient.JSONHasError(response);
				if (error != ""){
					finalMsg = error;
					statusUpdateHandler.sendMessage(Message.obtain(statusUpdateHandler, ERROR));
					return;
				}else{
					finalMsg = RestClient.parseResponseData(response, "result");
					statusUpdateHandler.sendMessage(Message.obtain(statusUpdateHandler, COMPLETED));
	            }
	        }
	        catch (Exception e)
	        {
	           finalMsg = finalMsg + e.getMessage();
	           statusUpdateHandler.sendMessage(Message.obtain(statusUpdateHandler, ERROR));
	        }	            
    	}
    	
    }
    
    /**
     * Handler used to inform whoever else wants to know the status of the
     * upload progress.
     */
    private Handler statusUpdateHandler = new Handler(){
    	public void handleMessage (Message msg){
    		updateStatus(msg.what);
    	}
    };
    
    private void updateStatus(int newStatus ){
    	status = newStatus;
    	if( observer != null ) observer.statusUpdated(status,finalMsg);
    }
    
}
