// Stand-in for the ANT+ plugin (a device SDK no registry serves), written from the app's calls.
package l0;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Receiver of a power meter's torque messages.
 */
public interface o_2 {

	void a(long eventTimestamp, EnumSet<m0.c_2> eventFlags, BigDecimal computedTorque, long manufacturerSpecificByte,
			BigDecimal autoZeroStatus1, BigDecimal autoZeroStatus2);
}
