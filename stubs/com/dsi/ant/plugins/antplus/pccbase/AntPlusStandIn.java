// Stand-in for the ANT+ plugin (a device SDK no registry serves), written from the app's calls.
package com.dsi.ant.plugins.antplus.pccbase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What stands in front of the stand-in plugin. A test or run puts devices here (put), may have the
 * access to one refused (refuse), feeds data to the handle an access gave (handle) and may stop the
 * searches of a type with a reason (stopSearches). Device types: "hrate", "power", "cadence"
 * (speed/cadence sensor), "temp".
 */
public final class AntPlusStandIn {

	static final List<AsyncScanController.AsyncScanResultDeviceInfo> devices = new ArrayList<>();
	static final List<AsyncScanController> searches = new ArrayList<>();
	static final Map<Integer, m0.d_2> refusals = new HashMap<>();
	static final Map<Integer, e_2> handles = new HashMap<>();

	/** Puts a device in front of the searches of its type; running searches report it at once. */
	public static void put(String deviceType, int deviceNumber, String name) {
		AsyncScanController.AsyncScanResultDeviceInfo device =
				new AsyncScanController.AsyncScanResultDeviceInfo(deviceType, deviceNumber, name);
		devices.add(device);
		for(AsyncScanController search : new ArrayList<>(searches)) {
			search.found(device);
		}
	}

	/** Access to the device will fail with this reason. */
	public static void refuse(int deviceNumber, m0.d_2 reason) {
		refusals.put(deviceNumber, reason);
	}

	/** The handle the last access to the device gave, or null. */
	public static e_2 handle(int deviceNumber) {
		return handles.get(deviceNumber);
	}

	/** Stops the running searches of a type; their receivers are told the reason. */
	public static void stopSearches(String deviceType, m0.d_2 reason) {
		for(AsyncScanController search : new ArrayList<>(searches)) {
			if(search.deviceType.equals(deviceType)) search.stop(reason);
		}
	}

	public static void clear() {
		devices.clear();
		searches.clear();
		refusals.clear();
		handles.clear();
	}
}
