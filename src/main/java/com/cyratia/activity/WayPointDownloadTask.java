/*
 * Starts the waypoint download chain. doInBackground shows a cancelable progress dialog with style
 * 1, then starts a WayPointFileTask. That task starts a WayPointSplitTask, which receives the file
 * and splits it into one file per waypoint.
 */
package com.cyratia.activity;

import androidx.fragment.app.FragmentActivity;

import ui.ProgressDialog;
import ui.ProgressTask;

class WayPointDownloadTask extends ProgressTask {
	
	final WayPointListActivity activity;
	
	WayPointDownloadTask(WayPointListActivity activity_, FragmentActivity context, String title, String message) {
		super(context, title, message);
		activity = activity_; 
	}

	@Override
	public void doInBackground() {
	    // show progress dialog
	    final ProgressDialog progress = new ProgressDialog(activity);
		progress.setStyle(1);
		progress.setCancelable(true);
		progress.setMessage("Receiving Waypoints ...");
		progress.show();	

		// The dialog is passed down the chain so that WayPointSplitTask can attach a
		// WayPointReceiveListener that moves the dialog's bar.
		new WayPointFileTask(WayPointDownloadTask.this, progress).execute();	
	}
}
