// Stand-in for the ANT+ plugin (a device SDK no registry serves), written from the app's calls.
package n0;

/**
 * Receiver of the status of a request to a device.
 */
public interface f_2 {

	void b(m0.e_2 status);
}
