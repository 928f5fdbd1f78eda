/*
 * One object per sensorType receives scan and device callbacks, updates the lists and fields on
 * the AntManager host, and reports each change through host.reportEvent(kind, id, event, value).
 * a() reports a stopped search and nulls the matching search field. b() reports state changes and,
 * on DEAD, calls r() on the device and nulls its field. c() and d() record newly found devices.
 * The methods read the codes differently: a() maps 0, 1 and 2 to temp, hrate and power, and b()
 * maps 4, 5 and 6 the same way, with other values going to cadence in both; c() ignores sensorType
 * and always records cadence.
 */
package com.cyratia.share1.ant;

import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

class SensorCallback implements AsyncScanController.c_2, 
n0.b_2,
com.dsi.ant.plugins.antplus.pccbase.e_2.a_2 {
	
	final AntManager host;
	
	public final int sensorType;

	public SensorCallback(AntManager host, int sensorType) {
		
		this.host = host;

		this.sensorType = sensorType;
	}

	/**
	 * The search field is nulled after the report, so a check of that field for null shows that no
	 * search is running. Id 0 is passed because this callback carries no device.
	 */
	@Override
	public void a(m0.d_2 reason) {
		
		switch(sensorType) {
		
		case 0:
			
			host.reportEvent("temp", 0, "stopped", reason.toString());
			host.tempSearch = null;
			
			break;
			
		case 1:
			
			host.reportEvent("hrate", 0, "stopped", reason.toString());
			host.hrateSearch = null;
			
			break;

		case 2:
			
			host.reportEvent("power", 0, "stopped", reason.toString());
			host.powerSearch = null;
			
			break;
			
		default:
			host.reportEvent("cadence", 0, "stopped", reason.toString());
			host.cadenceSearch = null;
			break;
		}
	}

	/**
	 * The id is read before the DEAD branch clears the device field, so the report still carries
	 * the id of the device that stopped.
	 */
	@Override
	public void b(m0.b_2 stateChange) {
		
		switch(sensorType) {
		
		case 4:
			
			// host.tempDevice must be non-null on entry, because h() is called on it before the
			// check below.
			int id1 = host.tempDevice.h();
			
			if(stateChange == m0.b_2.DEAD) {
				
				if(host.tempDevice != null) {
					
					host.tempDevice.r();
				}
				host.tempDevice = null;
			}
			
			host.reportEvent("temp", id1, "state", stateChange.toString());
			
			break;
			
		case 5:
			
			int id2 = host.hrateDevice.h();
			
			if(stateChange == m0.b_2.DEAD) {
								
				if(host.hrateDevice != null) {
				
					host.hrateDevice.r();
				}
				host.hrateDevice = null;
			}
			
			host.reportEvent("hrate", id2, "state", stateChange.toString());
			
			break;
			
		case 6:
			
			int id3 = host.powerDevice.h();
			
			if(stateChange == m0.b_2.DEAD) {
				
				if(host.powerDevice != null) {
				
					host.powerDevice.r();
				}

				host.powerDevice = null;
			}
			
			host.reportEvent("power", id3, "state", stateChange.toString());
			
			break;
			
		default:
			
			int id4 = host.cadenceDevice.h();
			
			if(stateChange == m0.b_2.DEAD) {
				
				if(host.cadenceDevice != null) {
				
					host.cadenceDevice.r();
				}
				host.cadenceDevice = null;
			}
			
			host.reportEvent("cadence", id4, "state", stateChange.toString());
			
			break;
		}
	}

	@Override
	public void c(n0.a_2 event) {
				
		// Devices are matched by a(); an id already in host.foundCadence is neither added nor
		// reported again.
		boolean listed = false;
		// event.a is both the source of the id and the object stored in host.foundCadence.
		int id = event.a.a();

		for(AsyncScanController.AsyncScanResultDeviceInfo obj : host.foundCadence) {
			
			if(obj.a() == id) {
			
				listed = true;
				break;
			}
		}
		
		if(!listed) {
			
			host.foundCadence.add(event.a);
			host.reportEvent("cadence", id, "device", "");
		}
	}

	@Override
	public void d(AsyncScanController.AsyncScanResultDeviceInfo deviceInfo) {
		
		// Each case checks a() against its own list (0: host.foundTemp, 1: host.foundHrate, other
		// values: host.foundPower), so a repeat id is not added again. Any value other than 0 or 1
		// is reported as power.
		switch(sensorType) {
		
		// temp
		case 0:

			int id = deviceInfo.a();
			
			boolean listed = false;
			for(AsyncScanController.AsyncScanResultDeviceInfo obj : host.foundTemp) {
				
				if(obj.a() == id) {
				
					listed = true;
					break;
				}
			}
			
			if(!listed) {
				
				host.foundTemp.add(deviceInfo);
				host.reportEvent("temp", id, "device", "");
			}

			break;
			
		case 1:
			
			int id2 = deviceInfo.a();
			
			boolean found = false;
			for(AsyncScanController.AsyncScanResultDeviceInfo obj : host.foundHrate) {
				
				if(obj.a() == id2) {
				
					found = true;
					break;
				}
			}
			
			if(!found) {
				
				host.foundHrate.add(deviceInfo);
				host.reportEvent("hrate", id2, "device", "");
			}

			break;
			
		default:
			
			int id3 = deviceInfo.a();
	
			boolean found3 = false;
			for(AsyncScanController.AsyncScanResultDeviceInfo obj : host.foundPower) {
				
				if(obj.a() == id3) {
				
					found3 = true;
					break;
				}
			}
			
			if(!found3) {
				
				host.foundPower.add(deviceInfo);
				host.reportEvent("power", id3, "device", "");
			}

			break;
		}
	}
}
