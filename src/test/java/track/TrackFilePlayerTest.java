/*
 * Plays small .gps track files through a TrackFilePlayer subclass that records each callback as a
 * line of text, then compares those lines. The player runs as a thread, which play starts and
 * waits for. The recorded lines show which file lines become onLocation calls and with what
 * values. They also show how a run ends: onFinished after the last line, or onError with the file
 * name for a bad line or a missing file, with no onFinished then.
 */
package track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackFilePlayerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    static class Recorder extends TrackFilePlayer {
        final List<String> calls = new ArrayList<>();

        Recorder(File file) {
            super(file);
        }

        @Override
        public boolean onLocation(int len, Location l, double alt_calib, double speed, double accuracy, int sats, int lock, int sentences, int count) {
            calls.add(String.format(Locale.US, "%d %d %.6f %.6f %.1f %.1f %.2f %.1f %.2f %.1f %d %d %d %d", len, l.getTime(),
                    l.getLongitude(), l.getLatitude(), l.getAltitude(), l.getAccuracy(), l.getSpeed(), alt_calib, speed,
                    accuracy, sats, lock, sentences, count));
            return true;
        }

        @Override
        public void onFinished() {
            calls.add("finished");
        }

        @Override
        public void onError(String name, String message) {
            calls.add("error " + name);
        }
    }

    // a point line as DataService's writeGpsPoint writes it, recorded with no barometer (baro_alt -9999)
    static String point(long t, double lon, double lat, double alt, float acc, float spd) {
        // Fourteen fields in the order t lon lat alt acc gps_alt srtm3_alt baro_alt spd prs hrt
        // pwr cad tmp, with gps_alt repeating alt, so each point line gives len 14 in onLocation.
        return String.format(Locale.US, "%d %.6f %.6f %.1f %.1f %.1f %.1f %.1f %.2f %.1f %d %d %.1f %.1f\n",
                t, lon, lat, alt, acc, alt, -9999.0, -9999.0, spd, 0.0f, 0, 0, 0.0f, 0.0f);
    }

    /**
     * join waits at most 5 s, and the list is then read without locking, so it holds every call
     * only once the player thread has ended.
     */
    static List<String> play(File file) throws InterruptedException {
        Recorder player = new Recorder(file);
        player.start();
        player.join(5000);
        return player.calls;
    }

    @Test
    public void playsPointsWithFixAndSkipsTheRest() throws Exception {
        File file = temp.newFile("Run.gps");
        Files.write(file.toPath(), ("Run\ngps:enabled\n# t lon lat alt acc gps_alt srtm3_alt baro_alt spd prs hrt pwr cad tmp\n"
                + point(1000000, 11.25, 47.5, -3.0f, -1.0f, 0f)
                + point(1001000, 11.250010, 47.500020, -2.5, 4.0f, 2.5f)
                + "#lap\n#stop 1001000\n#calibration 1.5\n"
                + "1003500 11.250030 47.500060 -2.0 6.5 -2.0 -9999.0 480.0 3.25 950.2 0 0 0.0 0.0\n").getBytes());
        List<String> calls = play(file);
        // The header lines, the # lines and the first point, whose accuracy is -1.0, give no call,
        // so only two points and onFinished are recorded.
        assertEquals(3, calls.size());
        // alt_calib -2.5 is the point's alt because its baro_alt is -9999; speed 2.50 is spd,
        // accuracy 4.0 is acc, and count is 0.
        assertEquals("14 1001000 11.250010 47.500020 -2.5 4.0 2.50 -2.5 2.50 4.0 0 0 0 0", calls.get(0));
        // Here alt_calib is the line's baro_alt 480.0, not changed by the #calibration 1.5 line
        // before it; speed 3.25 is spd, and count has become 1.
        assertEquals("14 1003500 11.250030 47.500060 -2.0 6.5 3.25 480.0 3.25 6.5 0 0 0 1", calls.get(1));
        assertEquals("finished", calls.get(2));

        File broken = temp.newFile("broken.gps");
        Files.write(broken.toPath(), ("x\n" + point(1000, 1, 2, 3, 4, 5) + "1000 11.2\n").getBytes());
        calls = play(broken);
        assertEquals(2, calls.size());
        assertEquals("error broken.gps", calls.get(1));
        // A file that does not exist gives only onError, named by the file name.
        assertEquals("[error missing.gps]", play(new File(temp.getRoot(), "missing.gps")).toString());
    }
}
