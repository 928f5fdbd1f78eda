/*
 * Ends an import or split on the UI side. Each constructor copies the task's activity and dialog
 * references, so later changes to the task's fields do not reach run, which dismisses the dialog
 * before rebuilding the list from disk.
 */
package com.cyratia.activity;

import ui.ProgressDialog;

/**
 * Posted to the handler when a download's split or an import is done: closes the progress dialog
 * and shows the new list of waypoints.
 */
class ShowWayPointsRunnable implements Runnable {

	final WayPointListActivity activity;
	final ProgressDialog progress;

	ShowWayPointsRunnable(WayPointSplitTask task) {
		activity = task.activity;
		progress = task.progress;
	}

	ShowWayPointsRunnable(WayPointImportTask task) {
		activity = task.activity;
		progress = task.progress;
	}

	public void run() {
		// A split started without a dialog has none to close.
		if(progress != null) {
			progress.dismiss();
		}
		activity.showWayPoints();
	}
}
