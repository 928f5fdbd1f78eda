/*
 * Forwards log messages from a Bluetooth LE service into the service log. Which connection's
 * service receives them depends on the constructor used: kind 0 means HrtConnection, and anything
 * else means PwrConnection.
 */
package com.cyratia.service;

import com.cyratia.share.bluetooth.BluetoothLeService;

// forwards messages of a Bluetooth LE service to the service log
class LeDataListener extends BluetoothLeService.LogListener {
	public final int kind;
	final Object owner; 
	public LeDataListener(HrtConnection owner_) {
		super();
		kind = 0;
		owner = owner_;	
	}
	public LeDataListener(PwrConnection owner_) {
		super();
		kind = 1;
		owner = owner_;	
	}
	
	@Override
	public void onLog(String m) {
		switch(kind) {
			case 0:
				((HrtConnection)owner).service.logLine(m);
				break;
			default:
				((PwrConnection)owner).service.logLine(m);
				break;
		}
	}
}
