package com.cyratia.share1.ant;

import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

class AntHR$1 implements com.dsi.ant.plugins.antplus.pccbase.e_2.b_2 {

	AntHR antHr;
	AsyncScanController.AsyncScanResultDeviceInfo deviceInfo;
	
	@Override
	public void a(com.dsi.ant.plugins.antplus.pccbase.e_2 result, m0.d_2 collectionData,
			m0.b_2 initialData) {
		
		// The result must be a k_2, or this cast throws ClassCastException.
		com.dsi.ant.plugins.antplus.pcc.k_2 hr = (com.dsi.ant.plugins.antplus.pcc.k_2) result;
		collectionData.toString();
		if(collectionData == m0.d_2.SUCCESS) {
			antHr.subscribe(hr, this);
		}
		else {
			antHr.manager.n("hrate", deviceInfo.a(), "connect_failed", collectionData.toString());
		}
	}
}
