package com.cyratia.share1.ant;

/**
 * Owner of a power meter's torque subscription (PowerCalibrationListener): c takes the values.
 */
class PowerSensorHost {

	final AntManager c;

	PowerSensorHost(AntManager c) {
		this.c = c;
	}
}
