// Stand-in for the ANT+ plugin (a device SDK no registry serves), written from the app's calls.
package com.dsi.ant.plugins.antplus.pcc;

import com.dsi.ant.plugins.antplus.pccbase.e_2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Handle of a heart rate sensor: heart rate messages go to the b_2 subscribers, each new beat to
 * the c_2 subscribers. Beat times are in 1/1024 s.
 */
public class k_2 extends n0.h_2 {

	/** The event time of the beat before the current one. */
	public static class a_2 {

		public final long time;

		public a_2(long time) {
			this.time = time;
		}
	}

	public interface b_2 {

		void c(long estTimestamp, EnumSet<m0.c_2> eventFlags, BigDecimal computedHeartRate, d_2 dataState);
	}

	public interface c_2 {

		void a(long estTimestamp, EnumSet<m0.c_2> eventFlags, int beatCount, long beatTime,
				BigDecimal computedHeartRate, a_2 previousHeartBeatEventTime);
	}

	public enum d_2 {
		LIVE_DATA,
		HEART_RATE_ZERO_DETECTED
	}

	final List<b_2> heartRateReceivers = new ArrayList<>();
	final List<c_2> beatReceivers = new ArrayList<>();

	public k_2(int deviceNumber, e_2.a_2 stateReceiver) {
		super(deviceNumber, stateReceiver);
	}

	public void subscribeHeartRate(b_2 receiver) {
		heartRateReceivers.add(receiver);
	}

	public void subscribeHeartBeat(c_2 receiver) {
		beatReceivers.add(receiver);
	}

	/** Fed by a test or run: a heart rate message. */
	public void feedHeartRate(long estTimestamp, int heartRate, d_2 dataState) {
		if(isReleased()) return;
		for(b_2 receiver : heartRateReceivers) {
			receiver.c(estTimestamp, EnumSet.noneOf(m0.c_2.class), BigDecimal.valueOf(heartRate), dataState);
		}
	}

	/** Fed by a test or run: a new beat, its event time and that of the beat before. */
	public void feedBeat(long estTimestamp, int heartRate, int beatCount, long beatTime, long previousBeatTime) {
		if(isReleased()) return;
		for(c_2 receiver : beatReceivers) {
			receiver.a(estTimestamp, EnumSet.noneOf(m0.c_2.class), beatCount, beatTime, BigDecimal.valueOf(heartRate),
					new a_2(previousBeatTime));
		}
	}
}
