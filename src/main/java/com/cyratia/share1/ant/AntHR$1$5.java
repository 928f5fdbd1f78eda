package com.cyratia.share1.ant;

import java.util.EnumSet;

class AntHR$1$5 implements n0.h_2.c_2 {

	AntHR$1 outer;
	/**
	 * Hardware version, manufacturer and model reports are received and ignored.
	 */
	@Override
	public void b(final long estTimestamp, EnumSet<m0.c_2> eventFlags, final int hwVersion, final int manufacturerID, final int modelNumber) {

	}
}
