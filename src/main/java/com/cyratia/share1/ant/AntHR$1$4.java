package com.cyratia.share1.ant;

import java.util.EnumSet;

class AntHR$1$4 implements n0.h_2.b_2 {

	AntHR$1 outer;
	/**
	 * Software version and model reports are received and ignored.
	 */
	@Override
	public void a(final long estTimestamp, EnumSet<m0.c_2> eventFlags, final int softwareVersion, final int modelNumber) {
		
	}
}
