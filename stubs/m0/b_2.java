// Stand-in for the ANT+ plugin (a device SDK no registry serves), written from the app's calls.
package m0;

/**
 * A device's state, as a device handle reports it.
 */
public enum b_2 {
	TRACKING,
	DEAD
}
