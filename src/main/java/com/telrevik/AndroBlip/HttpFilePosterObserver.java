/*
 * Callback receiving HttpFilePoster's COMPLETED or ERROR status with its message.
 */
package com.telrevik.AndroBlip;

public interface HttpFilePosterObserver {
	public void statusUpdated( int status, String message );
}
