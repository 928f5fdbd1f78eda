/*
 * Sets up and shows the activity's progress dialog with a given title and message. The dialog is
 * read from owner.activity.progressDialog when run executes, not when the runnable is built, so
 * that field must be assigned by then.
 */
package com.cyratia.activity;

import ui.ProgressDialog;

class ShowProgressDialogRunnable implements Runnable {

	final WayPointImportTask owner;
	final String title;
	final String message;

	ShowProgressDialogRunnable(WayPointImportTask owner_, String title_, String message_) {
		owner = owner_;
		title = title_;
		message = message_;
	}
	
	/**
	 * Must run on the handler's thread because it changes and shows the dialog.
	 */
	public void run() {
		ProgressDialog pd = owner.activity.progressDialog;
		pd.setStyle(1);
		pd.setTitle(title);
		pd.setMessage(message);
		pd.setCancelable(true);
		// The dialog starts at the activity's current maxProgress.
		pd.setProgressValue(owner.activity.maxProgress);
		pd.show();
	}
}
