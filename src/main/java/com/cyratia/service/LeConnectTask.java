/*
 * Runs one connect or start step in the background, chosen by the constructor used. Kind 0 waits
 * 500 ms, then connects the heart-rate LE service to the connection's address. Kind 1 does the
 * same for the power service. Kind 2 starts a GpsPlayerTask over the GpsPlayer's copied play file.
 * Connect results are written to the service log as ok or failed.
 */
package com.cyratia.service;

import task.BackgroundTask;

// connects a Bluetooth LE service or starts the gps player task
class LeConnectTask extends BackgroundTask {
	/**
	 * 0 for HrtConnection, 1 for PwrConnection, 2 for GpsPlayer. The owner is cast to match in
	 * doInBackground.
	 */
	public final int kind;
	final Object owner; 
	
	public LeConnectTask(HrtConnection owner_) {
		super();
		kind = 0;
		owner = owner_;	
	}
	public LeConnectTask(PwrConnection owner_) {
		super();
		kind = 1;
		owner = owner_;	
	}
	public LeConnectTask(GpsPlayer owner_) {
		super();
		kind = 2;
		owner = owner_;	
	}
	
	@Override
	public void doInBackground() {
		switch(kind) {
			case 0:
				// slight delay
				try {
					Thread.sleep(500);
				}
				catch(InterruptedException e) {}
		  	  	HrtConnection owner_hrt = ((HrtConnection)owner);
		  	  	boolean ok = false;
		  	  	// A null hrtService leaves ok false, so "failed" is logged.
		  	  	if(owner_hrt.service.hrtService != null) {
		  	  		// The connect ID is incremented on the service before each attempt, so every
		  	  		// attempt gets a new ID.
		  	  		ok = owner_hrt.service.hrtService.connect(
		  	  				owner_hrt.address, ++owner_hrt.service.hrtConnectId);
		  	  	} 
		  	  	if(ok) {
		  	  		owner_hrt.service.logLine("hrtLeService.connect: ok");
		  	  	}
		  	  	else {
		  	  		owner_hrt.service.logLine("hrtLeService.connect: failed");
		  	  	}	  
				break;
			default:
				long msec = 0;
				switch(kind) {
					case 1:
						PwrConnection owner_pwr = ((PwrConnection)owner);
				  		msec = 500;
				  		owner_pwr.service.logLine("service.connect (1000 msec)");
				  		try {
							Thread.sleep(msec);
						}
						catch(InterruptedException e) {}
						boolean ok_ = false;
						// Same pattern as kind 0: a null pwrService logs "failed", and
						// pwrConnectId is incremented before each attempt.
						if(owner_pwr.service.pwrService != null) {
							ok_ = owner_pwr.service.pwrService.connect(
											owner_pwr.address, ++owner_pwr.service.pwrConnectId);
						} 
			  	  	  	if(ok_) {
			  	  	  		owner_pwr.service.logLine("pwrLeService.connect: ok");
			  	  	  	}
			  	  	  	else {
			  	  	  		owner_pwr.service.logLine("pwrLeService.connect: failed");
			  	  	  	}
		  	  	  	break;
					default:	
						// Reached only when kind is 2, which only the GpsPlayer constructor sets.
						GpsPlayer owner_gps = ((GpsPlayer)owner);
						new GpsPlayerTask(owner_gps,owner_gps.playFile).start();	
				}	  	  	  
				break;
		}
	}
	
}
