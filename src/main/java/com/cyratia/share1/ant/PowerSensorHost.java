/*
 * Holds only the AntManager it was built with and has no behaviour of its own.
 */
package com.cyratia.share1.ant;

/**
 * Owner of a power meter's torque subscription (PowerCalibrationListener): manager takes the
 * values.
 */
class PowerSensorHost {

	final AntManager manager;

	PowerSensorHost(AntManager manager) {
		this.manager = manager;
	}
}
