// Stand-in for the ANT+ plugin (a device SDK no registry serves), written from the app's calls.
package m0;

/**
 * Status of a request to a device (calibration, auto zero); the stand-in's requests succeed.
 */
public enum e_2 {
	SUCCESS
}
