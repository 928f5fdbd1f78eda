// Stand-in for the ANT+ plugin (a device SDK no registry serves), written from the app's calls.
package n0;

import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

/**
 * A speed/cadence sensor found by a search; a is the device.
 */
public class a_2 {

	public final AsyncScanController.AsyncScanResultDeviceInfo a;

	public a_2(AsyncScanController.AsyncScanResultDeviceInfo a) {
		this.a = a;
	}
}
