/*
 * Forwards each status to host.reportEvent as a "power" event for deviceNumber, with label as the
 * event name and the status's toString() as the value.
 */
package com.cyratia.share1.ant;

class PowerStatusListener implements n0.f_2 {
	
	final AntManager host;
	final int deviceNumber;
	final String label;
	
	PowerStatusListener(AntManager host, int deviceNumber, String label) {
		
		this.host = host;
		this.deviceNumber = deviceNumber;
		this.label = label;
	}

	@Override
	public void b(m0.e_2 status) {
		
		host.reportEvent("power", deviceNumber, label, status.toString());
	}
}
