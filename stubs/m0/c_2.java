// Stand-in for the ANT+ plugin (a device SDK no registry serves), written from the app's calls.
package m0;

/**
 * Flags of a data message; the stand-in sets none.
 */
public enum c_2 {
}
