/*
 * Middle link of the download chain. It picks the receive target from the download task's activity
 * and starts a WayPointSplitTask, passing on the same progress dialog.
 */
package com.cyratia.activity;

import java.io.File;

import task.BackgroundTask;
import ui.ProgressDialog;

// receives the waypoint file into the tmp directory
class WayPointFileTask extends BackgroundTask {

	final WayPointDownloadTask task;
    final ProgressDialog progress;
	
	WayPointFileTask(WayPointDownloadTask task_, ProgressDialog progress_) {
    	super();
    	task = task_;
    	progress = progress_;
    }
	
	@Override
	public void doInBackground() {
		WayPointListActivity activity = task.activity;
		// The target name is fixed, so every download goes to tmp.wpt in the activity's tmpDir.
		File file = new File(activity.tmpDir, "tmp.wpt");
		new WayPointSplitTask(activity, file, progress).execute();
	} 
}
