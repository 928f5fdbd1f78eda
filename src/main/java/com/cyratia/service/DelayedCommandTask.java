/*
 * Plays one sound slot on the service, optionally after a four-second pause. Commands 0, 1 and 2
 * play slots 11, 12 and 13. Any other command plays nothing.
 */
package com.cyratia.service;

import task.BackgroundTask;

class DelayedCommandTask extends BackgroundTask {
	
	final DataService service;
	final boolean wait;
	final int command;
	
	DelayedCommandTask(DataService service_, boolean wait_, int command_) {
		super();
		service = service_;
		wait = wait_;
		command = command_;
	}  
	
	@Override
	public void doInBackground() {
		// wait for 4000 msec
		if(wait) {
			try {
				Thread.sleep(4000);
			}
			catch(InterruptedException e) {}
		}
			
		if(command == 0) {
			service.playSoundSlot(11);
		}
		if(command == 1) {
			service.playSoundSlot(12);
		}
		if(command == 2) {
			service.playSoundSlot(13);
		}
	}  
}
