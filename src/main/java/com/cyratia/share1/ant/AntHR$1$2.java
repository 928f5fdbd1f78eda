package com.cyratia.share1.ant;

import java.math.BigDecimal;
import java.util.EnumSet;

class AntHR$1$2 implements com.dsi.ant.plugins.antplus.pcc.k_2.b_2 {

	int deviceNum;
	AntHR$1 outer;
	@Override
	public void c(final long estTimestamp, EnumSet<m0.c_2> eventFlags, final BigDecimal computedHeartRate, final com.dsi.ant.plugins.antplus.pcc.k_2.d_2 dataState) {
			
		// The float value is taken before the data state is checked.
		float heartRate = computedHeartRate.floatValue();
		// A zero-detected state is handled apart from all other states.
		if(dataState == com.dsi.ant.plugins.antplus.pcc.k_2.d_2.HEART_RATE_ZERO_DETECTED) {
		
			outer.antHr.manager.onHeartRate(deviceNum, estTimestamp, 0, 0);
		}
		else {
		
			outer.antHr.manager.onHeartRate(deviceNum, estTimestamp, (int)heartRate, 0);
		}
	}
}
