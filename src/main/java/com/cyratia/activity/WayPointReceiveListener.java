package com.cyratia.activity;

import net.HttpSender;
import ui.ProgressDialog;

/**
 * Receive listener that turns byte counts into progress steps of 10 bytes each.
 */
class WayPointReceiveListener extends HttpSender {
	final WayPointListActivity activity;
	final ProgressDialog progress;
	int lastStep = 0;
	// The step last put on the bar, kept by ProgressUpdateRunnable on the handler's thread (lastStep
	// is already the new step when that runnable runs).
	int lastProgress = 0;
	
	WayPointReceiveListener(WayPointListActivity activity_, ProgressDialog progress_) {
		super();
		activity = activity_;
		progress = progress_;
	}
	
	@Override
	public void onProgress(int bytes, int max) {	
		// One step per 10 bytes, e.g. 2537 bytes gives step 253.
		int step = bytes / 10;
		// Only a change of step is posted, so the handler queue gets at most one runnable per
		// step.
		if(step == lastStep) {
			return;
		}
		activity.handler.post(new ProgressUpdateRunnable(this, step, 1)); 
		lastStep = step;
	}
	
	@Override
	public void onTotalBytes(int total) {
		// The maximum uses the same 10-byte steps, e.g. 2500 total bytes gives 250 steps.
		int maxStep = total / 10;
		WayPointListActivity.logStatus(activity,"total bytes: " + total); 
		activity.handler.post(new ProgressUpdateRunnable(this, maxStep, 0)); 
	}
}
