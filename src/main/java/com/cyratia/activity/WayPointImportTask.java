/*
 * Holds the activity, the files to import and a progress dialog. doInBackground passes the whole
 * task to a WayPointImportWorker, so the worker gets all of these through a single reference.
 */
package com.cyratia.activity;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import ui.ProgressDialog;
import ui.ProgressTask;

class WayPointImportTask extends ProgressTask {

	final WayPointListActivity activity;
	final ProgressDialog progress;
	final File[] files;
	
	WayPointImportTask(WayPointListActivity activity, FragmentActivity context, String title, String message, File[] files, ProgressDialog progress) {
		super(context, title, message);
		this.activity = activity;
		this.files = files;
		this.progress = progress;
	}

	@Override
	public void doInBackground() {
		new WayPointImportWorker(this).execute();
	} 

}
