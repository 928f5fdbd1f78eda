/*
 * Shows a dialog with the given title and message and one "continue" button, built on the
 * activity's dialogContext. Nothing is shown until run() is called.
 */
package com.cyratia.activity;

import ui.DialogBuilder;

class ShowContinueDialogRunnable implements Runnable {

	final WayPointListActivity activity;
	final String title; 
	final String message; 
	
	
	ShowContinueDialogRunnable(WayPointListActivity activity_, String title_, String message_) {
		activity = activity_;
		title = title_;
		message = message_;
	}
	
	public void run() {
		// show dialog box
		DialogBuilder dialog = new DialogBuilder(activity.dialogContext);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.addButton("continue", null);
		dialog.show(); 
	}
	

	
}
