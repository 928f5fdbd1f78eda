/*
 * Handles calibration callbacks for the power sensor given by deviceNumber. b() casts owner to
 * AntManager and reports the status as a "calibration" event, while a() casts owner to
 * PowerSensorHost and passes a slope derived from the torque to its manager.
 */
package com.cyratia.share1.ant;

import java.math.BigDecimal;
import java.util.EnumSet;

import l0.o_2;

class PowerCalibrationListener implements o_2, n0.f_2 {

	final Object owner;
	final int deviceNumber;
	
	public PowerCalibrationListener(AntManager owner, int deviceNumber) {
		this.owner = owner;
		this.deviceNumber = deviceNumber;
	}

	public PowerCalibrationListener(PowerSensorHost owner, int deviceNumber) {
		this.owner = owner;
		this.deviceNumber = deviceNumber;
	}
	
	@Override
	public void b(m0.e_2 status) {
		
		((AntManager)owner).reportEvent("power", deviceNumber, "calibration", status.toString());
	}

	@Override
	public void a(long eventTimestamp, EnumSet<m0.c_2> eventFlags, BigDecimal computedTorque, long manufacturerSpecificByte, BigDecimal autoZeroStatus1, BigDecimal autoZeroStatus2) {
		
		// 17.5 is subtracted from the torque, so a computedTorque of 20.0 gives a slope of 2.5.
		float slope = computedTorque.floatValue() - 17.5f;
		PowerSensorHost host = (PowerSensorHost) owner;
		host.manager.reportTorque(deviceNumber, eventTimestamp, slope);
	}
}
