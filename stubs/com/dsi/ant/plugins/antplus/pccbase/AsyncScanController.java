// Stand-in for the ANT+ plugin (a device SDK no registry serves), written from the app's calls.
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;

import java.util.ArrayList;

/**
 * A running search for devices of one type. It reports each device put in front of it
 * (AntPlusStandIn.put), those already there when it starts and those put there later.
 */
public class AsyncScanController {

	/** Receiver of a search: a when it stops, d for each device it finds. */
	public interface c_2 {

		void a(m0.d_2 reason);

		void d(AsyncScanResultDeviceInfo deviceInfo);
	}

	/** A found device: a() its device number, b() its name. */
	public static class AsyncScanResultDeviceInfo {

		final String deviceType;
		final int deviceNumber;
		final String name;

		AsyncScanResultDeviceInfo(String deviceType, int deviceNumber, String name) {
			this.deviceType = deviceType;
			this.deviceNumber = deviceNumber;
			this.name = name;
		}

		public int a() {
			return deviceNumber;
		}

		public String b() {
			return name;
		}
	}

	final String deviceType;
	final c_2 receiver;
	final n0.b_2 speedCadenceReceiver;
	boolean stopped;

	AsyncScanController(String deviceType, c_2 receiver, n0.b_2 speedCadenceReceiver) {
		this.deviceType = deviceType;
		this.receiver = receiver;
		this.speedCadenceReceiver = speedCadenceReceiver;
		AntPlusStandIn.searches.add(this);
		// Devices already put are reported from inside start, before it returns the controller,
		// where the ANT+ plugin reports found devices later, as its search hears them.
		for(AsyncScanResultDeviceInfo device : new ArrayList<>(AntPlusStandIn.devices)) {
			found(device);
		}
	}

	/** Starts a search for heart rate ("hrate"), power ("power") or temperature ("temp") devices. */
	public static AsyncScanController start(Context context, String deviceType, c_2 receiver) {
		return new AsyncScanController(deviceType, receiver, null);
	}

	/** Starts a search for speed/cadence sensors. */
	public static AsyncScanController startSpeedCadence(Context context, n0.b_2 receiver) {
		return new AsyncScanController("cadence", null, receiver);
	}

	/** Ends the search; its receiver is told USER_CANCELLED. */
	public void close() {
		stop(m0.d_2.USER_CANCELLED);
	}

	void found(AsyncScanResultDeviceInfo device) {
		if(stopped || !device.deviceType.equals(deviceType)) return;
		if(receiver != null) receiver.d(device);
		else speedCadenceReceiver.c(new n0.a_2(device));
	}

	void stop(m0.d_2 reason) {
		if(stopped) return;
		stopped = true;
		AntPlusStandIn.searches.remove(this);
		if(receiver != null) receiver.a(reason);
		else speedCadenceReceiver.a(reason);
	}
}
