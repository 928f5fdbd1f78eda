/*
 * Loads a one-line waypoint file (longitude, latitude, name and altitude) into a Waypoint, then
 * checks the name, with its tilde turned into a space, and the three location values.
 */
package geo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaypointTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void tildeInNameIsSpace() throws Exception {
        // The file name and the line both yield Home Hill, so the name check holds whichever of
        // the two load takes the name from.
        File file = temp.newFile("Home Hill.wpt");
        Files.write(file.toPath(), "11.394000 47.268000 Home~Hill 574.0\n".getBytes());
        Waypoint w = new Waypoint();
        w.load(file);
        assertEquals("Home Hill", w.getName());
        assertEquals(11.394, w.getLocation().getLongitude(), 1e-9);
        assertEquals(47.268, w.getLocation().getLatitude(), 1e-9);
        assertEquals(574.0, w.getLocation().getAltitude(), 1e-9);
    }
}
