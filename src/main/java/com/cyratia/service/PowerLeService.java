/*
 * A BluetoothLeService whose sensor type is "power".
 */
package com.cyratia.service;

import com.cyratia.share.bluetooth.BluetoothLeService;

public class PowerLeService extends BluetoothLeService {
	public static final int POWER_ID = 0;
	@Override
	protected String getSensorType() {
		return "power";
	}
}
