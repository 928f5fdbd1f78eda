// Stand-in for the ANT+ plugin (a device SDK no registry serves), written from the app's calls.
package m0;

/**
 * Why a search stopped, or the result of a device access request.
 */
public enum d_2 {
	SUCCESS,
	USER_CANCELLED,
	SEARCH_TIMEOUT,
	CHANNEL_NOT_AVAILABLE,
	OTHER_FAILURE
}
