/*
 * Shows the message as a long toast on the player's context, wherever it is posted to run.
 */
package com.cyratia.service;

import android.widget.Toast;

class ToastRunnable implements Runnable {
	
	final GpsPlayer player;
	final String message;
	
	ToastRunnable(GpsPlayer player_, String message_) {
		player = player_;
		message = message_;
	}
	
	public void run() {
		Toast.makeText(player.context, message, Toast.LENGTH_LONG).show(); 
	}
}
