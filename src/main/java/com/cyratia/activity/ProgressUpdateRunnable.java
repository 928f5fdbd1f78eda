/*
 * Carries one change of the import progress bar. The fields are fixed at construction, and run
 * applies them to owner.progress, using owner.lastProgress, which every runnable of the same owner
 * shares, to skip repeats.
 */
package com.cyratia.activity;

/**
 * Mode 0 sets a new maximum and resets the bar; any other mode moves the bar to value.
 */
class ProgressUpdateRunnable implements Runnable {

	final WayPointReceiveListener owner;
	/**
	 * The new maximum in mode 0, the bar position otherwise.
	 */
	final int value;
	public final int mode;
	
	public ProgressUpdateRunnable(WayPointReceiveListener owner_, int value_, int mode_) {
		mode = mode_;
		switch(mode) {
			case 0:
				owner = owner_;
				value = value_;
				break;
			default:
				owner = owner_;	
				value = value_;
				break;
				
		}

	}
	
	public void run() {
		switch(mode) {
			case 0:
				// set the maximum and reset the progress
				owner.progress.setMax(value);
				owner.progress.setProgress(0);
				break;	
			default:
				// Calls for an unchanged value are dropped, so repeated posts of the same step
				// cost no redraw.
				if(value != owner.lastProgress) {	
					owner.progress.setProgress(value);	
					owner.lastProgress = value;
				}
				break;
		}
	}
	
}
