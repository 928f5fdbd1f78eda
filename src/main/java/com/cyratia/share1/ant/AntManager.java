/*
 * Front for ANT+ sensors that subclasses receive data through. Each type has a search field, a
 * found list and a device field. start fills the search field; connect picks a device from the
 * found list by number, releases the current one and requests access, and only a granted request
 * fills the device field and subscribes to its data. Events of all types funnel through
 * reportEvent to onDeviceEvent.
 */
package com.cyratia.share1.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.PowerMeter;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.e_2;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * ANT+ sensors: searches heart rate, power, speed/cadence and temperature devices, connects one of
 * each by its device number and hands their data to the on... methods. Device events go to
 * onDeviceEvent(type, number, event, value), type "hrate", "power", "cadence" or "temp":
 * "device" (found, once per device), "stopped" (search ended, value the reason), "connected",
 * "connect_failed" (value the reason), "state" (value the state; DEAD releases the device),
 * "disconnected", "calibration" and "auto_zero" (value the request status), "operating_time".
 * Heart rate goes through AntHR, the other types through SensorCallback.
 */
public abstract class AntManager {

	final Context context;
	final AntHR antHr;

	/** Connected devices: temperature, heart rate, power, speed/cadence. */
	e_2 tempDevice;
	e_2 hrateDevice;
	PowerMeter powerDevice;
	e_2 cadenceDevice;

	/** Running searches, same order. */
	AsyncScanController tempSearch;
	AsyncScanController hrateSearch;
	AsyncScanController powerSearch;
	AsyncScanController cadenceSearch;

	/** Devices found by the searches, same order. */
	final List<AsyncScanController.AsyncScanResultDeviceInfo> foundTemp = new ArrayList<>();
	final List<AsyncScanController.AsyncScanResultDeviceInfo> foundHrate = new ArrayList<>();
	final List<AsyncScanController.AsyncScanResultDeviceInfo> foundPower = new ArrayList<>();
	final List<AsyncScanController.AsyncScanResultDeviceInfo> foundCadence = new ArrayList<>();

	public AntManager(Context context) {
		this.context = context;
		// Built here with this manager, so AntHR and its callbacks hold this instance.
		antHr = new AntHR(this);
	}

	/**
	 * From AntHR, bpm is 0 when zero is detected and counter is always 0.
	 */
	public abstract void onHeartRate(int deviceNumber, long timeMillis, int bpm, long counter);

	/** RR interval in 1/1024 s. */
	public abstract void onRrInterval(int deviceNumber, long timeMillis, float recovery);

	public abstract void onCadence(int deviceNumber, long timeMillis, float rpm);

	/**
	 * Cadence from the power meter, kept apart from onCadence, which gets the speed/cadence
	 * sensor's value.
	 */
	public abstract void onPowerCadence(int deviceNumber, long timeMillis, float rpm);

	public abstract void onPower(int deviceNumber, long timeMillis, float value);

	public abstract void onTorque(int deviceNumber, long timeMillis, float value);

	/** Speed in km/h. */
	public abstract void onSpeed(int deviceNumber, long timeMillis, float value);

	public abstract void onDistance(int deviceNumber, long timeMillis, float value);

	public abstract void onTemperature(int deviceNumber, long timeMillis, float value);

	/**
	 * Every event passes through reportEvent first; deviceNumber is 0 for a "not found" connect
	 * failure.
	 */
	public abstract void onDeviceEvent(String deviceType, int deviceNumber, String event, String value);

	void reportEvent(String deviceType, int deviceNumber, String event, String value) {
		// Package code such as AntHR raises events here rather than calling onDeviceEvent
		// directly.
		onDeviceEvent(deviceType, deviceNumber, event, value);
	}

	/** Torque from a power meter's torque messages, as PowerCalibrationListener gives it. */
	void reportTorque(int deviceNumber, long timestamp, float slope) {
		onTorque(deviceNumber, timestamp, slope);
	}

	/** Starts the search of a type ("hrate", "power", "cadence") or of all four types ("all"). */
	public void start(String deviceType) {
		boolean all = deviceType.equals("all");
		// A non-null field means a search is running, so a second start of the same type is
		// ignored. "temp" alone matches nothing; only "all" starts that search. Example:
		// start("power") with powerSearch null starts just the power search.
		if((all || deviceType.equals("hrate")) && hrateSearch == null) hrateSearch = antHr.search();
		if((all || deviceType.equals("power")) && powerSearch == null) {
			powerSearch = AsyncScanController.start(context, "power", new SensorCallback(this, 2));
		}
		if((all || deviceType.equals("cadence")) && cadenceSearch == null) {
			cadenceSearch = AsyncScanController.startSpeedCadence(context, new SensorCallback(this, 3));
		}
		if(all && tempSearch == null) tempSearch = AsyncScanController.start(context, "temp", new SensorCallback(this, 0));
	}

	/** Stops the search of a type; "all" stops every search and disconnects every device. */
	public void stop(String deviceType) {
		if(deviceType.equals("all")) {
			// Searches are closed before any device is released; a type other than "all", "hrate",
			// "power" or "cadence" does nothing.
			stopHrate();
			stopPower();
			stopCadence();
			// Temperature has no stop method of its own, so its search is closed only here.
			if(tempSearch != null) tempSearch.close();
			disconnectHrate();
			disconnectPower();
			disconnectCadence();
			disconnectTemp();
		}
		else if(deviceType.equals("hrate")) stopHrate();
		else if(deviceType.equals("power")) stopPower();
		else if(deviceType.equals("cadence")) stopCadence();
	}

	// A closed search tells its receiver (SensorCallback, AntHR.SearchReceiver) USER_CANCELLED; the
	// receiver reports "stopped" and clears the field.
	public void stopHrate() {
		if(hrateSearch != null) hrateSearch.close();
	}

	public void stopPower() {
		if(powerSearch != null) powerSearch.close();
	}

	public void stopCadence() {
		if(cadenceSearch != null) cadenceSearch.close();
	}

	public void connectHrate(String deviceNumber) {
		// When the number is not in the found list, the method returns before disconnecting, so
		// the connected device stays.
		AsyncScanController.AsyncScanResultDeviceInfo deviceInfo = foundDevice("hrate", foundHrate, deviceNumber);
		if(deviceInfo == null) return;
		// Only one device per type: the old one is released, with its "disconnected" event, before
		// access is asked for the new one.
		disconnectHrate();
		antHr.connect(deviceInfo);
	}

	public void connectPower(String deviceNumber) {
		AsyncScanController.AsyncScanResultDeviceInfo deviceInfo = foundDevice("power", foundPower, deviceNumber);
		if(deviceInfo == null) return;
		disconnectPower();
		// Captured once, so every reading lambda reports the same number.
		int number = deviceInfo.a();
		requestAccess("power", deviceInfo, 6, handle -> {
			// Throws ClassCastException if the granted handle is not a PowerMeter.
			powerDevice = (PowerMeter) handle;
			// Power and cadence from the meter go to separate callbacks; torque is routed through
			// a PowerSensorHost wrapping this manager.
			powerDevice.subscribe("power", (timestamp, value) -> onPower(number, timestamp, value));
			powerDevice.subscribe("cadence", (timestamp, value) -> onPowerCadence(number, timestamp, value));
			powerDevice.subscribeTorque(new PowerCalibrationListener(new PowerSensorHost(this), number));
		});
	}

	public void connectCadence(String deviceNumber) {
		AsyncScanController.AsyncScanResultDeviceInfo deviceInfo = foundDevice("cadence", foundCadence, deviceNumber);
		if(deviceInfo == null) return;
		disconnectCadence();
		int number = deviceInfo.a();
		requestAccess("cadence", deviceInfo, 7, handle -> {
			// cadenceDevice stays null from the disconnect above until access is granted, so
			// update skips it meanwhile.
			cadenceDevice = handle;
			cadenceDevice.subscribe("cadence", (timestamp, value) -> onCadence(number, timestamp, value));
			cadenceDevice.subscribe("speed", (timestamp, value) -> onSpeed(number, timestamp, value));
			cadenceDevice.subscribe("distance", (timestamp, value) -> onDistance(number, timestamp, value));
		});
	}

	public void connectTemp(String deviceNumber) {
		AsyncScanController.AsyncScanResultDeviceInfo deviceInfo = foundDevice("temp", foundTemp, deviceNumber);
		if(deviceInfo == null) return;
		disconnectTemp();
		int number = deviceInfo.a();
		requestAccess("temp", deviceInfo, 4, handle -> {
			tempDevice = handle;
			tempDevice.subscribe("temperature", (timestamp, value) -> onTemperature(number, timestamp, value));
		});
	}

	/** The found device with this number (decimal); when there is none, "connect_failed". */
	AsyncScanController.AsyncScanResultDeviceInfo foundDevice(String deviceType,
			List<AsyncScanController.AsyncScanResultDeviceInfo> found, String deviceNumber) {
		for(AsyncScanController.AsyncScanResultDeviceInfo deviceInfo : found) {
			// Match is on the decimal text: a device whose a() value is 12345 matches "12345" but
			// not "012345" or " 12345"; the first match wins.
			if(String.valueOf(deviceInfo.a()).equals(deviceNumber)) return deviceInfo;
		}
		// The number is reported as 0 because no device was matched.
		reportEvent(deviceType, 0, "connect_failed", "not found");
		return null;
	}

	/** Access to a found device; connected takes the handle, SensorCallback(stateType) its states. */
	void requestAccess(String deviceType, AsyncScanController.AsyncScanResultDeviceInfo deviceInfo, int stateType,
			Consumer<e_2> connected) {
		// Each request makes its own SensorCallback for state changes, with the type number the
		// caller passes.
		e_2.requestAccess(context, deviceInfo, (result, resultCode, initialState) -> {
			if(resultCode == m0.d_2.SUCCESS) {
				// connected runs before the "connected" event, so the device field is set when
				// onDeviceEvent sees it.
				connected.accept(result);
				reportEvent(deviceType, deviceInfo.a(), "connected", "");
			}
			else {
				// On refusal connected never runs, so the device field is left as it was.
				reportEvent(deviceType, deviceInfo.a(), "connect_failed", resultCode.toString());
			}
		}, new SensorCallback(this, stateType));
	}

	public void disconnectHrate() {
		// Release comes before clearing because release needs the handle to report its number.
		release("hrate", hrateDevice);
		hrateDevice = null;
	}

	public void disconnectPower() {
		release("power", powerDevice);
		powerDevice = null;
	}

	public void disconnectCadence() {
		release("cadence", cadenceDevice);
		cadenceDevice = null;
	}

	public void disconnectTemp() {
		release("temp", tempDevice);
		tempDevice = null;
	}

	void release(String deviceType, e_2 handle) {
		// A null handle returns without an event, so a second disconnect reports nothing.
		if(handle == null) return;
		handle.r();
		// The device number in the event comes from h() of the released handle.
		reportEvent(deviceType, handle.h(), "disconnected", "");
	}

	/** Reports each connected device again as "connected". */
	public void update() {
		// Only non-null device fields are reported, in the order temp, hrate, power, cadence;
		// searches and found lists are not.
		if(tempDevice != null) reportEvent("temp", tempDevice.h(), "connected", "");
		if(hrateDevice != null) reportEvent("hrate", hrateDevice.h(), "connected", "");
		if(powerDevice != null) reportEvent("power", powerDevice.h(), "connected", "");
		if(cadenceDevice != null) reportEvent("cadence", cadenceDevice.h(), "connected", "");
	}

	/** GNSS was switched off. The ANT+ sensors do not depend on it: nothing changes here. */
	public void gpsOff() {
	}

	/** Asks the connected power meter to calibrate; its status is reported as "calibration". */
	public void calibratePower() {
		// With no connected meter, it returns without any event.
		if(powerDevice == null) return;
		powerDevice.requestCalibration(new PowerCalibrationListener(this, powerDevice.h()));
	}

	/** Sets the connected power meter's auto zero; its status is reported as "auto_zero". */
	public void setAutoZero(boolean autoZero) {
		// Same guard as calibratePower: nothing is sent or reported without a connected meter.
		if(powerDevice == null) return;
		powerDevice.requestAutoZero(autoZero, new PowerStatusListener(this, powerDevice.h(), "auto_zero"));
	}
}
