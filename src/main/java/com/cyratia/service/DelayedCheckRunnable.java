/*
 * When run, sleeps two seconds and then calls startAnt on the owner's service.
 */
package com.cyratia.service;

class DelayedCheckRunnable implements Runnable {
	
	final AntRestarter owner;
	
	DelayedCheckRunnable(AntRestarter owner_) {
		owner = owner_;   
	}
	
	public void run() {
		try {
			Thread.sleep(2000);
		}
		catch(InterruptedException e) {}
		owner.service.startAnt();
	}
}
