// Stand-in for the ANT+ plugin (a device SDK no registry serves), written from the app's calls.
package com.dsi.ant.plugins.antplus.pcc;

import com.dsi.ant.plugins.antplus.pccbase.e_2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Handle of a power meter: besides the fed values ("power", "cadence") it sends torque messages to
 * its l0.o_2 subscribers and takes calibration and auto zero requests, whose status is SUCCESS.
 */
public class PowerMeter extends e_2 {

	final List<l0.o_2> torqueReceivers = new ArrayList<>();
	/** The auto zero setting last requested. */
	public boolean autoZero;

	public PowerMeter(int deviceNumber, a_2 stateReceiver) {
		super(deviceNumber, stateReceiver);
	}

	public void subscribeTorque(l0.o_2 receiver) {
		torqueReceivers.add(receiver);
	}

	public void requestCalibration(n0.f_2 statusReceiver) {
		// Always reports SUCCESS at once without reaching any device, while a request through the
		// ANT+ plugin can come back failed.
		statusReceiver.b(m0.e_2.SUCCESS);
	}

	public void requestAutoZero(boolean autoZero, n0.f_2 statusReceiver) {
		this.autoZero = autoZero;
		statusReceiver.b(m0.e_2.SUCCESS);
	}

	/** Fed by a test or run: a torque message. */
	public void feedTorque(long estTimestamp, float computedTorque) {
		if(isReleased()) return;
		for(l0.o_2 receiver : torqueReceivers) {
			receiver.a(estTimestamp, EnumSet.noneOf(m0.c_2.class), BigDecimal.valueOf(computedTorque), 0,
					BigDecimal.ZERO, BigDecimal.ZERO);
		}
	}
}
