package com.cyratia.service;

class DelayedCheckRunnable implements Runnable {
	
	final AntRestarter owner;
	
	DelayedCheckRunnable(AntRestarter owner_) {
		owner = owner_;   
	}
	
	public void run() {
		long msec = 2000;  
		try {
			// Sleeps on whatever thread runs this, then calls startAnt.
			Thread.sleep(msec);
		}
		catch(InterruptedException e) {}
		owner.service.startAnt();
	}
}
