package com.cyratia.share1.ant;

import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

class SensorCallback implements AsyncScanController.c_2, 
n0.b_2,
com.dsi.ant.plugins.antplus.pccbase.e_2.a_2 {
	
	final AntManager host;
	
	/**
	 * a and d use 0, 1 and 2, with every other value going to default, while b uses 4, 5 and 6. So
	 * one instance reaches its listed cases in only one group.
	 */
	public final int sensorType;

	public SensorCallback(AntManager host, int sensorType) {
		
		this.host = host;

		this.sensorType = sensorType;
		
		return;
	}

	@Override
	public void a(m0.d_2 reason) {
		
		// Reports the stop and sets only that sensor type's host field to null.
		switch(sensorType) {
		
		case 0:
			
			host.n("temp", 0, "stopped", reason.toString());
			host.d = null;
			
			break;
			
		case 1:
			
			host.n("hrate", 0, "stopped", reason.toString());
			host.g = null;
			
			break;

		case 2:
			
			host.n("power", 0, "stopped", reason.toString());
			host.j = null;
			
			break;
			
		default:
			host.n("cadence", 0, "stopped", reason.toString());
			host.m = null;
			break;
		}
		
		return;
	}

	@Override
	public void b(m0.b_2 stateChange) {
		
		m0.b_2 _enumstate;
		_enumstate = m0.b_2.DEAD;
		switch(sensorType) {
		
		case 4:
			
			// host.c must be non-null on entry, because h() is called on it before the check
			// below.
			int id1 = host.c.h();
			
			// Only DEAD calls r() and clears the field; every state is still reported.
			if(stateChange == _enumstate) {
				
				if(host.c != null) {
					
					host.c.r();
				}
				host.c = null;
			}
			
			host.n("temp", id1, "state", stateChange.toString());
			
			break;
			
		case 5:
			
			int id2 = host.f.h();
			
			if(stateChange == _enumstate) {
								
				if(host.f != null) {
				
					host.f.r();
				}
				host.f = null;
			}
			
			host.n("hrate", id2, "state", stateChange.toString());
			
			break;
			
		case 6:
			
			int id3 = host.i.h();
			
			if(stateChange == _enumstate) {
				
				if(host.i != null) {
				
					host.i.r();
				}

				host.i = null;
			}
			
			host.n("power", id3, "state", stateChange.toString());
			
			break;
			
		default:
			
			int id4 = host.l.h();
			
			if(stateChange == _enumstate) {
				
				if(host.l != null) {
				
					host.l.r();
				}
				host.l = null;
			}
			
			host.n("cadence", id4, "state", stateChange.toString());
			
			break;
		}
	}

	@Override
	public void c(n0.a_2 event) {
				
		// Devices are matched by a(); an id already in host.n is neither added nor reported again.
		boolean listed = false;
		int id = event.a.a();
		event.a.b();

		for(AsyncScanController.AsyncScanResultDeviceInfo obj : host.n) {
			
			if(obj.a() == id) {
			
				listed = true;
				break;
			}
		}
		
		if(!listed) {
			
			host.n.add(event.a);
			host.n("cadence", id, "device", "");
		}

		return;
	}

	@Override
	public void d(AsyncScanController.AsyncScanResultDeviceInfo deviceInfo) {
		
		// Each case checks a() against its own list (0: host.e, 1: host.h, other values: host.k),
		// so a repeat id is not added again. Any value other than 0 or 1 is reported as power.
		switch(sensorType) {
		
		// temp
		case 0:

			int id = deviceInfo.a();
			deviceInfo.b();
			
			boolean listed = false;
			for(AsyncScanController.AsyncScanResultDeviceInfo obj : host.e) {
				
				if(obj.a() == id) {
				
					listed = true;
					break;
				}
			}
			
			if(!listed) {
				
				host.e.add(deviceInfo);
				host.n("temp", id, "device", "");
			}

			break;
			
		case 1:
			
			int id2 = deviceInfo.a();
			deviceInfo.b();
			
			boolean found = false;
			for(AsyncScanController.AsyncScanResultDeviceInfo obj : host.h) {
				
				if(obj.a() == id2) {
				
					found = true;
					break;
				}
			}
			
			if(!found) {
				
				host.h.add(deviceInfo);
				host.n("hrate", id2, "device", "");
			}

			break;
			
		default:
			
			int id3 = deviceInfo.a();
			deviceInfo.b();
	
			boolean found3 = false;
			for(AsyncScanController.AsyncScanResultDeviceInfo obj : host.k) {
				
				if(obj.a() == id3) {
				
					found3 = true;
					break;
				}
			}
			
			if(!found3) {
				
				host.k.add(deviceInfo);
				host.n("power", id3, "device", "");
			}

			break;
		}
		
		return;
	}
}
