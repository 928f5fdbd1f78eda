/*
 * Drives DataService through ServiceHost, which owns the preferences, the files folder, clock
 * ticks and the broadcasts received. Results are checked from broadcast extras, service fields and
 * the files the service writes. walk feeds evenly spaced fixes heading east, and a StandInServer
 * on a temporary folder plays the SRTM3 tile host. One test records, restarts and finishes a
 * track. One shows how settings, NMEA sentences and the gps command shape fixes, and one covers
 * the barometer, the tile and waypoints.
 */
package com.cyratia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSensor;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    final ServiceHost h = new ServiceHost();

    /** Fixes i = from..to-1 of a walk east along 47 N, 10 m a second (1 degree of longitude is 75.84 km there). */
    static void walk(ServiceHost host, int from, int to) {
        // Fix i sits i/7584 degrees east of 11.3, i.e. i × 10 m along, at 600 m with accuracy 5;
        // walk(h, 0, 10) ends 90 m from its start.
        for (int i = from; i < to; i++) host.fix(11.3 + i / 7584.0, 47.0, 600, 5);
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    static void write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    @Test
    public void recordsTrackAndReloadsItAfterRestart() throws Exception {
        // lap_auto_time 60 counts as an hour, per the lap count checked below; distance is
        // announced every 1 km.
        h.prefs.edit().putInt("lap_auto_mode", 1).putInt("lap_auto_time", 60).putInt("distance_notify_interval", 1).commit();
        h.start();
        // Named after the current date and time to the minute; the track files are found by this
        // name later.
        String name = new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date());
        h.cmd("begin", name, "");
        walk(h, 0, 10);
        Intent point = h.last("STRACKS_UPDATE_TRACKPOINT");
        assertEquals(11.3 + 9 / 7584.0, point.getDoubleExtra("lon", 0), 1e-9);
        assertEquals(47.0, point.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(600 - 48, point.getDoubleExtra("alt", 0), 1e-9);     // geoid 48 m until a GGA sentence
        assertEquals(0, point.getFloatExtra("spd", -1), 0);
        Intent state = h.last("STRACKS_UPDATE_PROVIDER");
        assertEquals("moving", state.getStringExtra("state"));
        // Ten fixes 10 m apart give 90 m.
        assertEquals(90, state.getDoubleExtra("dist", 0), 0.5);
        assertEquals(0, h.service.lapCount);                  // an hour's auto lap is not due at the start
        h.fix(11.3 + 150 / 7584.0, 47.0, 700, 5);              // 1.4 km on and 100 m up: past 1 km, slope 7 %
        double distance = h.service.totalDistance;

        shadowOf(h.app).setUnbindServiceShouldThrowIllegalArgument(true);    // unbinding nothing throws, as on a device
        // Ends the first service instance; the new ServiceHost then starts a fresh one, which must
        // reload the recorded track from its files.
        h.controller.destroy();
        ServiceHost restarted = new ServiceHost();
        DataService service = restarted.start();
        assertEquals(distance, service.totalDistance, 0.5);
        assertEquals(11 + 1, service.pointCount);              // and the tick at the start
        // The climb from 600 m to 700 m.
        assertEquals(100, service.ascent[0], 0.1);
        assertEquals(0, service.lapCount);
        assertEquals(2, service.nextDistNotify);               // next announcement at 2 km, not at ascent + 1
        // No NumberFormatException from reload_gps may appear in the log, so the reload parsed
        // every line.
        assertFalse(read(new File(h.files, "log/service_log.txt")).contains("reload_gps: java.lang.NumberFormatException"));
        restarted.cmd("lap", "", "");
        // From fix 150 to fix 156 are six 10 m steps, the 60 m asserted below across the lap, stop
        // and start.
        walk(restarted, 151, 153);
        restarted.cmd("stop", "", "");
        walk(restarted, 153, 155);
        restarted.cmd("start", "", "");
        walk(restarted, 155, 157);
        Writer track = service.trackWriter;
        restarted.cmd("finish", "", "");
        assertThrows(IOException.class, () -> track.write('\n'));      // finish closed the track
        service.writeCalibrationLine("1 0 0.0");                       // and its calibration: nothing more goes in
        assertEquals(distance + 60, service.totalDistance, 0.5);
        assertEquals("stopped", restarted.last("STRACKS_UPDATE_PROVIDER").getStringExtra("state"));

        File gps = new File(h.files, "gps");
        // Only the header: no calibration line was written.
        assertEquals("# point_num total_dist delta\n", read(new File(gps, name + ".cal")));
        assertTrue(new File(gps, name + ".log").exists());
        // current_track.gps is gone after finish, and the track is kept under its name.
        assertFalse(new File(gps, "current_track.gps").exists());
        List<String> lines = Files.readAllLines(new File(gps, name + ".gps").toPath());
        assertEquals(name, lines.get(0));
        assertEquals("gps:enabled", lines.get(1));
        assertEquals("# t lon lat alt acc gps_alt srtm3_alt baro_alt spd prs hrt pwr cad tmp", lines.get(2));
        List<Double> longitudes = new ArrayList<>();
        for (String line : lines.subList(3, lines.size())) {
            String[] fields = line.split(" ");
            if (!line.startsWith("#")) {
                // Every point line has the 14 fields named in the header.
                assertEquals(14, fields.length);
                longitudes.add(Double.parseDouble(fields[1]));
            }
        }
        assertEquals(service.pointCount, longitudes.size());    // one line a tick
        // Longitudes never decrease, since every fix, before and after the restart, lies further
        // east.
        for (int i = 1; i < longitudes.size(); i++) assertTrue(longitudes.get(i) >= longitudes.get(i - 1));
        // The stop and start markers carry text after them, so they are found in the joined list
        // rather than as whole lines.
        assertTrue(lines.contains("#lap") && lines.toString().contains("#stop ") && lines.toString().contains("#start "));
    }

    @Test
    public void settingsNmeaAndGpsCommandGovernFixes() throws Exception {
        h.prefs.edit().putFloat("accuracy_filter", 20).putString("user", "ann").commit();
        h.start();
        // the connect command reports the GNSS state from a thread 2 s after a start, this test's or an earlier test's, so it can land anywhere: it is left out
        Predicate<Intent> gpsReport = intent -> "gps".equals(intent.getStringExtra("device")) && !"start".equals(intent.getStringExtra("val"));
        assertEquals(20, h.service.accuracyLimit, 0);
        assertEquals("ann", h.service.userName);
        // update_config takes key=value pairs separated by semicolons, with ascent_limits as
        // space-separated numbers.
        h.cmd("update_config", "accuracy_filter=30;user=bob;break_limit=5000;ascent_limits=500 800 1200", "");
        assertEquals(30, h.service.accuracyLimit, 0);
        assertEquals("bob", h.service.userName);
        assertEquals(5000, h.service.breakLimitMs);
        assertEquals(800, h.service.ascentLimits[1], 0);

        h.fix(11.3, 47.0, 600, 25);
        h.fix(11.4, 47.0, 600, 35);                            // over the filter: ignored
        assertEquals(11.3, h.last("STRACKS_UPDATE_TRACKPOINT").getDoubleExtra("lon", 0), 0);

        LocationManager locationManager = h.app.getSystemService(LocationManager.class);
        // Five RMC sentences with status V, one per tick, turn the report from available to
        // unavailable, naming NMEA RMC as the cause.
        for (int i = 1; i <= 5; i++) {
            assertEquals("available", h.last(gpsReport).getStringExtra("msg"));
            shadowOf(locationManager).simulateNmeaMessage("$GPRMC,123519,V,,,,,,,230394,,,N*53", 0);
            ServiceHost.tick(1);
        }
        Intent message = h.last(gpsReport);
        assertEquals("unavailable", message.getStringExtra("msg"));
        assertEquals("NMEA RMC", message.getStringExtra("val"));

        // The GGA sentence sets the geoid separation to 47.5 in place of the default 48, so 600
        // becomes 552.5.
        shadowOf(locationManager).simulateNmeaMessage("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,47.5,M,,*47", 0);
        h.fix(11.5, 47.0, 600, 5);
        assertEquals(600 - 47.5, h.last("STRACKS_UPDATE_TRACKPOINT").getDoubleExtra("alt", 0), 1e-9);

        h.cmd("gps", "disable", "");
        h.fix(11.6, 47.0, 600, 5);
        assertFalse(h.last("STRACKS_UPDATE_TRACKPOINT").hasExtra("lon"));     // no fix, not the last one
        // The report names cmd as the cause.
        assertEquals("cmd", h.last(gpsReport).getStringExtra("val"));
        h.cmd("gps", "enable", "");
        h.fix(11.7, 47.0, 600, 5);
        assertEquals(11.7, h.last("STRACKS_UPDATE_TRACKPOINT").getDoubleExtra("lon", 0), 0);

        h.cmd("begin", "Indoor", "");
        // 36 km/h is 10 m/s; the fix and one tick give the 20 m checked below.
        h.cmd("start", "indoor", "36");                        // 10 m a simulated second
        h.fix(11.8, 47.0, 600, 5);
        ServiceHost.tick(1);
        assertEquals(20, h.service.totalDistance, 1e-3);
    }

    @Test
    public void altitudeFromBarometerSrtm3TileAndWaypoints() throws Exception {
        // A 1201 × 1201 grid of 2-byte samples, all 700 m, the size of an SRTM3 tile.
        ByteBuffer tile = ByteBuffer.allocate(2 * 1201 * 1201);
        while (tile.hasRemaining()) tile.putShort((short) 700);
        File served = temp.newFolder();
        // Served under the tiles path that srtm3_url points to below; N47E011 covers the fixes
        // near 47 N, 11.5 E.
        write(new File(served, "tiles/N47E011.hgt"), tile.array());
        StandInServer server = new StandInServer(0, served);
        h.prefs.edit().putString("srtm3_url", "http://localhost:" + server.getPort() + "/tiles").putBoolean("use_srtm3_altitude", true).commit();
        // Home at 650 m and the hut at 820 m, with ~ standing for a space in the name.
        write(new File(h.files, "WayPoints/Home.wpt"), "11.51 47.5 Home 650\n".getBytes());
        write(new File(h.files, "WayPoints/Hut.wpt"), "11.5 47.5002 Mountain~Hut 820\n".getBytes());
        SensorManager sensorManager = h.app.getSystemService(SensorManager.class);
        Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensorManager).addSensor(barometer);
        try {
            h.start();
            ConnectivityManager connectivity = h.app.getSystemService(ConnectivityManager.class);
            NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // Wi-Fi is reported and the connectivity broadcast sent so the service sees a network
            // before it needs the tile.
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
            h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

            for (int i = 0; i < 20; i++) {
                ServiceHost.tick(1);
                assertFalse(h.last("STRACKS_UPDATE_TRACKPOINT").hasExtra("baro_alt"));    // no average before 20 readings
                shadowOf(sensorManager).sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder(barometer, new float[] {940 + i}).setTimestamp(i).build());
            }
            // Sets the barometric altitude to 500 m at the current average pressure.
            h.cmd("baro_calibrate", "500", "");
            ServiceHost.tick(1);
            Intent point = h.last("STRACKS_UPDATE_TRACKPOINT");
            // 949.5 is the mean of the 20 readings from 940 to 959.
            assertEquals(949.5, point.getFloatExtra("prs", 0), 1e-3);
            assertEquals(500, point.getDoubleExtra("baro_alt", 0), 1e-3);

            h.fix(11.5, 47.49, 600, 5);                        // 1.1 km south of the hut; waits for the tile
            assertFalse(h.last("STRACKS_UPDATE_TRACKPOINT").hasExtra("lon"));
            // Blocks until the tile has been fetched into srtm3.
            ServiceHost.await(() -> new File(h.files, "srtm3/N47E011.hgt").exists());
            h.fix(11.5, 47.49, 600, 5);
            point = h.last("STRACKS_UPDATE_TRACKPOINT");
            assertEquals(700, point.getDoubleExtra("srtm3_alt", 0), 0);
            assertEquals(700, point.getDoubleExtra("baro_alt", 0), 1e-3);     // calibrated to the tile

            h.fix(11.5, 47.5, 600, 5);                         // 22 m from the hut, 753 m from home
            point = h.last("STRACKS_UPDATE_TRACKPOINT");
            // Near the hut the barometric altitude takes its 820 m.
            assertEquals(820, point.getDoubleExtra("baro_alt", 0), 1e-3);
            assertEquals(753.4, point.getDoubleExtra("home_dist", 0), 0.5);
            // The ~ in Mountain~Hut becomes a space.
            assertEquals("Mountain Hut", h.service.waypointName);
        } finally {
            // Stopped in finally so that a failed assertion still frees the port.
            server.stop();
        }
    }
}
