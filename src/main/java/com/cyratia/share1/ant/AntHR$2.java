package com.cyratia.share1.ant;

class AntHR$2 implements com.dsi.ant.plugins.antplus.pccbase.e_2.a_2 {

	/**
	 * Not assigned in this class; the creator must set it.
	 */
	AntHR antHr;
	@Override
	public void b(m0.b_2 arg0) {
		// Receives the state change as arg0.
		antHr.stateCallback.b(arg0);
	}
}
