package com.cyratia.share1.ant;

import com.dsi.ant.plugins.antplus.pcc.k_2;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.e_2;

/**
 * Heart rate side of AntManager. Its receivers are the classes AntHR$3 (search), AntHR$1 (access
 * result), AntHR$2 (state changes) and, once access is granted, AntHR$1$1 (beats: RR intervals),
 * AntHR$1$2 (heart rate), AntHR$1$3 (operating time), AntHR$1$4 and AntHR$1$5 (versions, ignored).
 * javac would name anonymous classes of this class AntHR$1 ..., so it has none. Found devices,
 * search stops and state changes are booked as SensorCallback does for heart rate (types 1 and 5).
 */
class AntHR {

	final AntManager manager;
	final SensorCallback searchCallback;
	final SensorCallback stateCallback;

	AntHR(AntManager manager) {
		this.manager = manager;
		searchCallback = new SensorCallback(manager, 1);
		stateCallback = new SensorCallback(manager, 5);
	}

	AsyncScanController search() {
		AntHR$3 receiver = new AntHR$3();
		receiver.antHr = this;
		return AsyncScanController.start(manager.context, "hrate", receiver);
	}

	void connect(AsyncScanController.AsyncScanResultDeviceInfo deviceInfo) {
		AntHR$1 resultReceiver = new AntHR$1();
		resultReceiver.antHr = this;
		resultReceiver.deviceInfo = deviceInfo;
		AntHR$2 stateReceiver = new AntHR$2();
		stateReceiver.antHr = this;
		e_2.requestAccess(manager.context, deviceInfo, resultReceiver, stateReceiver);
	}

	/** Access granted: the handle becomes the connected heart rate device and its data is subscribed. */
	void subscribe(k_2 hr, AntHR$1 outer) {
		int deviceNumber = outer.deviceInfo.a();
		manager.f = hr;
		AntHR$1$1 beatReceiver = new AntHR$1$1();
		beatReceiver.deviceNum = deviceNumber;
		beatReceiver.outer = outer;
		hr.subscribeHeartBeat(beatReceiver);
		AntHR$1$2 heartRateReceiver = new AntHR$1$2();
		heartRateReceiver.deviceNum = deviceNumber;
		heartRateReceiver.outer = outer;
		hr.subscribeHeartRate(heartRateReceiver);
		AntHR$1$3 operatingTimeReceiver = new AntHR$1$3();
		operatingTimeReceiver.deviceNum = deviceNumber;
		operatingTimeReceiver.outer = outer;
		hr.subscribeOperatingTime(operatingTimeReceiver);
		AntHR$1$4 versionReceiver = new AntHR$1$4();
		versionReceiver.outer = outer;
		hr.subscribeVersion(versionReceiver);
		AntHR$1$5 manufacturerReceiver = new AntHR$1$5();
		manufacturerReceiver.outer = outer;
		hr.subscribeManufacturer(manufacturerReceiver);
		manager.n("hrate", deviceNumber, "connected", "");
	}
}
