package com.cyratia.share1.ant;

import android.util.Log;

import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

class AntHR$3 implements AsyncScanController.c_2 {

	AntHR antHr;
	@Override
	public void a(m0.d_2 arg0) {
		
		// The message is "HR Search Stop : " followed by the reason's toString.
		final String res = ("HR Search Stop : " + arg0.toString());
		Log.v("AntHR", res);
		antHr.searchCallback.a(arg0);
	}

	@Override
	public void d(AsyncScanController.AsyncScanResultDeviceInfo arg0) {

		arg0.a();
		arg0.b();
		antHr.searchCallback.d(arg0);
	}
}
