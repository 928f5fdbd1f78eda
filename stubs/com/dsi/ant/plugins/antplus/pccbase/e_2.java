// Stand-in for the ANT+ plugin (a device SDK no registry serves), written from the app's calls.
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.PowerMeter;
import com.dsi.ant.plugins.antplus.pcc.k_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handle of a device one has access to: h() its device number, r() releases it. It delivers to its
 * subscribers the values a test or run feeds it and reports the states it is fed; once released it
 * delivers nothing more.
 */
public class e_2 {

	/** Receiver of the device's state changes. */
	public interface a_2 {

		void b(m0.b_2 state);
	}

	/** Receiver of an access result: the handle (null when refused), the result, the first state. */
	public interface b_2 {

		void a(e_2 result, m0.d_2 resultCode, m0.b_2 initialState);
	}

	/** Receiver of one quantity the device sends ("power", "cadence", "speed", "temperature", ...). */
	public interface ValueReceiver {

		void value(long estTimestamp, float value);
	}

	final int deviceNumber;
	final a_2 stateReceiver;
	final Map<String, List<ValueReceiver>> receivers = new HashMap<>();
	boolean released;

	public e_2(int deviceNumber, a_2 stateReceiver) {
		this.deviceNumber = deviceNumber;
		this.stateReceiver = stateReceiver;
	}

	/**
	 * Access to a found device: a handle (k_2 for a heart rate sensor, PowerMeter for a power meter)
	 * or the reason set by AntPlusStandIn.refuse.
	 */
	public static void requestAccess(Context context, AsyncScanController.AsyncScanResultDeviceInfo deviceInfo,
			b_2 resultReceiver, a_2 stateReceiver) {
		// The whole answer is given before requestAccess returns, and a granted access always
		// reports SUCCESS and TRACKING; the ANT+ plugin answers later, once the device is reached,
		// and can fail on its own.
		m0.d_2 refusal = AntPlusStandIn.refusals.get(deviceInfo.deviceNumber);
		if(refusal != null) {
			resultReceiver.a(null, refusal, m0.b_2.DEAD);
			return;
		}
		e_2 handle;
		if(deviceInfo.deviceType.equals("hrate")) handle = new k_2(deviceInfo.deviceNumber, stateReceiver);
		else if(deviceInfo.deviceType.equals("power")) handle = new PowerMeter(deviceInfo.deviceNumber, stateReceiver);
		else handle = new e_2(deviceInfo.deviceNumber, stateReceiver);
		AntPlusStandIn.handles.put(deviceInfo.deviceNumber, handle);
		resultReceiver.a(handle, m0.d_2.SUCCESS, m0.b_2.TRACKING);
	}

	public int h() {
		return deviceNumber;
	}

	public void r() {
		released = true;
	}

	public boolean isReleased() {
		return released;
	}

	public void subscribe(String quantity, ValueReceiver receiver) {
		receivers.computeIfAbsent(quantity, key -> new ArrayList<>()).add(receiver);
	}

	/** Fed by a test or run: a value of a quantity, to its subscribers. */
	public void feed(String quantity, long estTimestamp, float value) {
		if(released) return;
		for(ValueReceiver receiver : receivers.getOrDefault(quantity, Collections.emptyList())) {
			receiver.value(estTimestamp, value);
		}
	}

	/** Fed by a test or run: a state change, to the state receiver. */
	public void feedState(m0.b_2 state) {
		if(!released) stateReceiver.b(state);
	}
}
