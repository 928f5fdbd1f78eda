/*
 * Runs the heart rate search and connection for AntManager. search and connect create fresh
 * receivers that point back here. A successful access result calls subscribe, which stores the
 * handle in manager.hrateDevice, wires the data receivers and reports "connected". Each data
 * receiver keeps the device number and the access result, and every callback finds the manager
 * through that access result.
 */
package com.cyratia.share1.ant;

import android.util.Log;

import com.dsi.ant.plugins.antplus.pcc.k_2;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.e_2;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Heart rate side of AntManager. Its receivers are the classes SearchReceiver (search),
 * AccessResultReceiver (access result), StateReceiver (state changes) and, once access is granted,
 * BeatReceiver (beats: RR intervals), HeartRateReceiver (heart rate), OperatingTimeReceiver
 * (operating time), VersionReceiver and ManufacturerReceiver (versions, ignored). Found devices,
 * search stops and state changes are booked as SensorCallback does for heart rate (types 1 and 5).
 */
class AntHR {

	final AntManager manager;
	/**
	 * Shared by every search and every connection this object starts, so all heart rate events go
	 * through these two instances.
	 */
	final SensorCallback searchCallback;
	final SensorCallback stateCallback;

	AntHR(AntManager manager) {
		this.manager = manager;
		searchCallback = new SensorCallback(manager, 1);
		stateCallback = new SensorCallback(manager, 5);
	}

	AsyncScanController search() {
		SearchReceiver receiver = new SearchReceiver();
		receiver.antHr = this;
		// Returns the controller without storing it; AntManager.start keeps it in hrateSearch.
		return AsyncScanController.start(manager.context, "hrate", receiver);
	}

	void connect(AsyncScanController.AsyncScanResultDeviceInfo deviceInfo) {
		AccessResultReceiver resultReceiver = new AccessResultReceiver();
		resultReceiver.antHr = this;
		// Kept so a failed access can still report the device number.
		resultReceiver.deviceInfo = deviceInfo;
		StateReceiver stateReceiver = new StateReceiver();
		stateReceiver.antHr = this;
		e_2.requestAccess(manager.context, deviceInfo, resultReceiver, stateReceiver);
	}

	/** Access granted: the handle becomes the connected heart rate device and its data is subscribed. */
	void subscribe(k_2 hr, AccessResultReceiver accessResult) {
		// Passed to every receiver, so each callback reports the same device number.
		int deviceNumber = accessResult.deviceInfo.a();
		// Stored before any subscription, so disconnectHrate can release the handle as soon as
		// data may arrive.
		manager.hrateDevice = hr;
		BeatReceiver beatReceiver = new BeatReceiver();
		beatReceiver.deviceNum = deviceNumber;
		beatReceiver.accessResult = accessResult;
		hr.subscribeHeartBeat(beatReceiver);
		HeartRateReceiver heartRateReceiver = new HeartRateReceiver();
		heartRateReceiver.deviceNum = deviceNumber;
		heartRateReceiver.accessResult = accessResult;
		hr.subscribeHeartRate(heartRateReceiver);
		OperatingTimeReceiver operatingTimeReceiver = new OperatingTimeReceiver();
		operatingTimeReceiver.deviceNum = deviceNumber;
		operatingTimeReceiver.accessResult = accessResult;
		hr.subscribeOperatingTime(operatingTimeReceiver);
		VersionReceiver versionReceiver = new VersionReceiver();
		versionReceiver.accessResult = accessResult;
		hr.subscribeVersion(versionReceiver);
		ManufacturerReceiver manufacturerReceiver = new ManufacturerReceiver();
		manufacturerReceiver.accessResult = accessResult;
		hr.subscribeManufacturer(manufacturerReceiver);
		// Reported last, after every subscription is in place.
		manager.reportEvent("hrate", deviceNumber, "connected", "");
	}

	static class AccessResultReceiver implements e_2.b_2 {

		AntHR antHr;
		AsyncScanController.AsyncScanResultDeviceInfo deviceInfo;
	
		@Override
		public void a(e_2 result, m0.d_2 resultCode,
				m0.b_2 initialState) {
		
			// The result must be a k_2, or this cast throws ClassCastException.
			k_2 hr = (k_2) result;
			// On failure nothing is stored, so manager.hrateDevice keeps the value it had, which
			// is null after the disconnect that AntManager.connectHrate does first.
			if(resultCode == m0.d_2.SUCCESS) {
				antHr.subscribe(hr, this);
			}
			else {
				antHr.manager.reportEvent("hrate", deviceInfo.a(), "connect_failed", resultCode.toString());
			}
		}
	}

	static class BeatReceiver implements k_2.c_2 {

		/**
		 * Neither field is assigned in this class; the creator must set them.
		 */
		int deviceNum;
		AccessResultReceiver accessResult;
		@Override
		public void a(final long estTimestamp, EnumSet<m0.c_2> eventFlags, final int beatCount, final long beatTime,
				final BigDecimal computedHeartRate, k_2.a_2 previousHeartBeatEventTime) {
		
			// The RR interval is the time from the beat before, in 1/1024 s.
			accessResult.antHr.manager.onRrInterval(deviceNum, estTimestamp, beatTime - previousHeartBeatEventTime.time);
		}
	
	}

	static class HeartRateReceiver implements k_2.b_2 {

		int deviceNum;
		AccessResultReceiver accessResult;
		@Override
		public void c(final long estTimestamp, EnumSet<m0.c_2> eventFlags, final BigDecimal computedHeartRate, final k_2.d_2 dataState) {
			
			// The float value is taken before the data state is checked.
			float heartRate = computedHeartRate.floatValue();
			// A zero-detected state is handled apart from all other states.
			if(dataState == k_2.d_2.HEART_RATE_ZERO_DETECTED) {
		
				// Zero-detected is sent as 0 bpm, whatever computedHeartRate holds.
				accessResult.antHr.manager.onHeartRate(deviceNum, estTimestamp, 0, 0);
			}
			else {
		
				// The cast truncates, so 72.9 is sent as 72; the counter argument is always 0.
				accessResult.antHr.manager.onHeartRate(deviceNum, estTimestamp, (int)heartRate, 0);
			}
		}
	}

	static class OperatingTimeReceiver implements n0.h_2.a_2 {

		/**
		 * Neither field is assigned in this class; the creator must set them.
		 */
		int deviceNum;
		AccessResultReceiver accessResult;
		@Override
		public void b(final long estTimestamp, EnumSet<m0.c_2> eventFlags, final long cumulativeOperatingTime) {

			// The cumulative count is sent as its decimal text, so 3600 becomes "3600".
			accessResult.antHr.manager.reportEvent("hrate", deviceNum, "operating_time", String.valueOf(cumulativeOperatingTime));
		}
	}

	static class VersionReceiver implements n0.h_2.b_2 {

		AccessResultReceiver accessResult;
		/**
		 * Software version and model reports are received and ignored.
		 */
		@Override
		public void a(final long estTimestamp, EnumSet<m0.c_2> eventFlags, final int softwareVersion, final int modelNumber) {
		
		}
	}

	static class ManufacturerReceiver implements n0.h_2.c_2 {

		AccessResultReceiver accessResult;
		/**
		 * Hardware version, manufacturer and model reports are received and ignored.
		 */
		@Override
		public void b(final long estTimestamp, EnumSet<m0.c_2> eventFlags, final int hwVersion, final int manufacturerID, final int modelNumber) {

		}
	}

	static class StateReceiver implements e_2.a_2 {

		/**
		 * Not assigned in this class; the creator must set it.
		 */
		AntHR antHr;
		@Override
		public void b(m0.b_2 state) {
			// Every state change of every connection goes to the one shared stateCallback.
			antHr.stateCallback.b(state);
		}
	}

	static class SearchReceiver implements AsyncScanController.c_2 {

		AntHR antHr;
		@Override
		public void a(m0.d_2 reason) {
		
			// The message is "HR Search Stop : " followed by the reason's toString.
			Log.v("AntHR", "HR Search Stop : " + reason.toString());
			// The reason is passed on unchanged after logging.
			antHr.searchCallback.a(reason);
		}

		@Override
		public void d(AsyncScanController.AsyncScanResultDeviceInfo deviceInfo) {

			// Each found device goes to the shared searchCallback, the same instance that sees the
			// stop.
			antHr.searchCallback.d(deviceInfo);
		}
	}
}
