// Stand-in for the ANT+ plugin (a device SDK no registry serves), written from the app's calls.
package n0;

import com.dsi.ant.plugins.antplus.pccbase.e_2;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Handle of a device that also sends the common reports: operating time (a_2), software version
 * (b_2) and manufacturer (c_2). The stand-in sends no version or manufacturer reports.
 */
public abstract class h_2 extends e_2 {

	public interface a_2 {

		void b(long estTimestamp, EnumSet<m0.c_2> eventFlags, long cumulativeOperatingTime);
	}

	public interface b_2 {

		void a(long estTimestamp, EnumSet<m0.c_2> eventFlags, int softwareVersion, int modelNumber);
	}

	public interface c_2 {

		void b(long estTimestamp, EnumSet<m0.c_2> eventFlags, int hwVersion, int manufacturerID, int modelNumber);
	}

	final List<a_2> operatingTimeReceivers = new ArrayList<>();

	protected h_2(int deviceNumber, e_2.a_2 stateReceiver) {
		super(deviceNumber, stateReceiver);
	}

	public void subscribeOperatingTime(a_2 receiver) {
		operatingTimeReceivers.add(receiver);
	}

	/**
	 * Empty, as is subscribeManufacturer: the receiver is kept nowhere and never called, where the
	 * ANT+ plugin passes on the device's reports.
	 */
	public void subscribeVersion(b_2 receiver) {
	}

	public void subscribeManufacturer(c_2 receiver) {
	}

	/** Fed by a test or run: the device's cumulative operating time, to its subscribers. */
	public void feedOperatingTime(long estTimestamp, long cumulativeOperatingTime) {
		if(isReleased()) return;
		for(a_2 receiver : operatingTimeReceivers) {
			receiver.b(estTimestamp, EnumSet.noneOf(m0.c_2.class), cumulativeOperatingTime);
		}
	}
}
