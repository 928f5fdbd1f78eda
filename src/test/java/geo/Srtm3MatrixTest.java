/*
 * Checks Srtm3Matrix altitude lookups: the nearest sample of a 1201 × 1201 tile named by its
 * south-west corner, and -9999.0 for a void sample or a tile not on disk. It also checks that a
 * missing tile is fetched from a StandInServer only after setNetworkAvailable(true), with a failed
 * fetch passed to log. writeTile fills every sample from its row and column, so each expected
 * altitude can be worked out by hand.
 */
package geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.location.Location;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class Srtm3MatrixTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    static Location at(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    // sample = row + 3 * column, row 0 at the north edge; one void sample at row 5, column 7
    static void writeTile(File file) throws Exception {
        // Two big-endian bytes per sample, ByteBuffer's default order; 1201 samples span one
        // degree, 1/1200 degree apart.
        ByteBuffer tile = ByteBuffer.allocate(2 * 1201 * 1201);
        for (int row = 0; row < 1201; row++) {
            for (int column = 0; column < 1201; column++) tile.putShort((short) (row + 3 * column));
        }
        // Overwrites that one sample, at byte 2 × (5 × 1201 + 7), with -32768.
        tile.putShort(2 * (5 * 1201 + 7), (short) -32768);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), tile.array());
    }

    static double waitForAltitude(Srtm3Matrix matrix, Location l) throws InterruptedException {
        double altitude = matrix.getAltitude(l);
        // -9999.0 means not known yet; polls up to 100 × 50 ms.
        for (int i = 0; i < 100 && altitude == -9999.0; i++) {
            Thread.sleep(50);
            altitude = matrix.getAltitude(l);
        }
        return altitude;
    }

    @Test
    public void nearestSampleOfLocalTile() throws Exception {
        File dir = temp.newFolder("srtm3");
        writeTile(new File(dir, "N47E011.hgt"));
        Srtm3Matrix matrix = new Srtm3Matrix(dir, null, "http://localhost:1");
        // 47.5 is 600 rows below the north edge 48, and 11.25 is 300 columns east of 11: 600 + 900
        // = 1500.
        assertEquals(600 + 3 * 300, matrix.getAltitude(at(47.5, 11.25)), 0);
        Location l = at(48 - 10.4 / 1200, 11 + 20.6 / 1200);
        // 10.4 rows round to 10 and 20.6 columns to 21: 10 + 63 = 73.
        assertEquals(10 + 3 * 21, matrix.getAltitude(l), 0);
        // gridPoint gives the sample's own location, with the same rounding.
        Location grid = Srtm3Matrix.gridPoint(l);
        assertEquals(48 - 10 / 1200.0, grid.getLatitude(), 1e-9);
        assertEquals(11 + 21 / 1200.0, grid.getLongitude(), 1e-9);
        assertEquals(-9999.0, matrix.getAltitude(at(48 - 5 / 1200.0, 11 + 7 / 1200.0)), 0);
        // west and south of 0: S01W001 covers -1..0
        writeTile(new File(dir, "S01W001.hgt"));
        // -1 + 0.4/1200 lies 1199.6 rows below the north edge 0, rounding to row 1200; -1/1200 is
        // column 1199 east of -1.
        assertEquals(1200 + 3 * 1199, matrix.getAltitude(at(-1 + 0.4 / 1200, -1 / 1200.0)), 0);
    }

    @Test
    public void missingTileIsFetchedWhileNetworkIsAvailable() throws Exception {
        File dir = new File(temp.getRoot(), "srtm3");
        writeTile(new File(temp.getRoot(), "server/tiles/N46E011.hgt"));
        StandInServer server = new StandInServer(0, new File(temp.getRoot(), "server"));
        final List<String> logged = new CopyOnWriteArrayList<>();
        Srtm3Matrix matrix = new Srtm3Matrix(dir, temp.newFolder("tmp"), "http://localhost:" + server.getPort() + "/tiles") {
            @Override
            public void log(String line) {
                logged.add(line);
            }
        };
        try {
            Location l = at(46.5, 11.25);
            // Without network the lookup answers -9999.0, and 300 ms later there is still no tile
            // file.
            assertEquals(-9999.0, matrix.getAltitude(l), 0);
            Thread.sleep(300);
            assertFalse(new File(dir, "N46E011.hgt").exists());

            matrix.setNetworkAvailable(true);
            // The first call with network still answers -9999.0; the fetched tile then gives 1500.
            assertEquals(-9999.0, matrix.getAltitude(l), 0);
            assertEquals(600 + 3 * 300, waitForAltitude(matrix, l), 0);

            // a tile the server lacks stays unknown, and the failure is logged
            assertEquals(-9999.0, matrix.getAltitude(at(45.5, 11.25)), 0);
            for (int i = 0; i < 100 && logged.size() < 2; i++) Thread.sleep(50);
            // The 404 is the second logged line.
            assertEquals("srtm3: http://localhost:" + server.getPort() + "/tiles/N45E011.hgt: java.io.IOException: HTTP 404",
                    logged.get(1));
            assertEquals(-9999.0, matrix.getAltitude(at(45.5, 11.25)), 0);
            // No file is left for the missing tile.
            assertFalse(new File(dir, "N45E011.hgt").exists());
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }
}
