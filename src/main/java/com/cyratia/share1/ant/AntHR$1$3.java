package com.cyratia.share1.ant;

import java.util.EnumSet;

class AntHR$1$3 implements n0.h_2.a_2 {

	/**
	 * Neither field is assigned in this class; the creator must set them.
	 */
	int deviceNum;
	AntHR$1 outer;
	@Override
	public void b(final long estTimestamp, EnumSet<m0.c_2> eventFlags, final long cumulativeOperatingTime) {

		outer.antHr.manager.n("hrate", deviceNum, "operating_time", String.valueOf(cumulativeOperatingTime));
	}
}
