// Stand-in for the ANT+ plugin (a device SDK no registry serves), written from the app's calls.
package n0;

/**
 * Receiver of a speed/cadence search: a when it stops, c for each device it finds.
 */
public interface b_2 {

	void a(m0.d_2 reason);

	void c(a_2 event);
}
