package com.cyratia.share1.ant;

import java.math.BigDecimal;
import java.util.EnumSet;

class AntHR$1$1 implements com.dsi.ant.plugins.antplus.pcc.k_2.c_2 {

	/**
	 * Neither field is assigned in this class; the creator must set them.
	 */
	int deviceNum;
	AntHR$1 outer;
	@Override
	public void a(final long estTimestamp, EnumSet<m0.c_2> eventFlags, final int beatCount, final long beatTime,
			final BigDecimal computedHeartRate, com.dsi.ant.plugins.antplus.pcc.k_2.a_2 previousHeartBeatEventTime) {
		
		// The RR interval is the time from the beat before, in 1/1024 s.
		outer.antHr.manager.onRrInterval(deviceNum, estTimestamp, beatTime - previousHeartBeatEventTime.time);
	}
	
}
