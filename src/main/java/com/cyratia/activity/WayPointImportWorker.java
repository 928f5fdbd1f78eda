/*
 * Runs an import off the UI thread. It posts the dialog setup, copies each file, then posts the
 * list refresh; both posts go to the activity's handler, so they run on that handler's thread in
 * this order.
 */
package com.cyratia.activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import task.BackgroundTask;

/**
 * Copies the import task's chosen files into the waypoint directory, keeping their names, then
 * posts ShowWayPointsRunnable, which closes the progress and shows the new list.
 */
class WayPointImportWorker extends BackgroundTask {

	final WayPointImportTask task;

	WayPointImportWorker(WayPointImportTask task_) {
		super();
		task = task_;
	}

	@Override
	public void doInBackground() {
		WayPointListActivity activity = task.activity;
		activity.handler.post(new ShowProgressDialogRunnable(task, task.title, task.message));
		for(File file : task.files) {
			try {
				copy(file, new File(activity.wayPointDir, file.getName()));
			}
			catch(IOException e) {
				WayPointListActivity.logStatus(activity, "import " + file.getName() + ": " + e);
			}
		}
		activity.handler.post(new ShowWayPointsRunnable(task));
	}

	static void copy(File from, File to) throws IOException {
		// try-with-resources closes both streams, even on failure; FileOutputStream replaces an
		// existing file of the same name.
		try(InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			byte[] buffer = new byte[4096];
			for(int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		}
	}
}
