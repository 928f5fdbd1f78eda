/*
 * A BluetoothLeService whose sensor type is "hrate".
 */
package com.cyratia.service;

import com.cyratia.share.bluetooth.BluetoothLeService;

public class HrateLeService extends BluetoothLeService {
	public static final int HRATE_ID = 0;
	@Override
	protected String getSensorType() {
		return "hrate";
	}
}
