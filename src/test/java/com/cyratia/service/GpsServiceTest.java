/*
 * Tests GpsService's play and stop commands, which replay a recorded track as mock GPS locations.
 * MockFixes replaces Robolectric's LocationManager shadow, so every mock location set for the gps
 * provider lands in the static fixes list. The test reads that list while the player runs on
 * another thread, which is why it is copy-on-write. send builds a service on first use or reuses
 * the given controller, passing the command, the file, speed factor 4 and accuracy 3.
 * allowMockLocation sets the app op that decides whether play may run.
 */
package com.cyratia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpsServiceTest.MockFixes.class)
public class GpsServiceTest {
    /**
     * Static so the shadow can reach it; it outlives each play and is cleared only by the test
     * itself.
     */
    static final List<Location> fixes = new CopyOnWriteArrayList<>();

    /** Records the mock fixes, which Robolectric's location manager drops. */
    @Implements(LocationManager.class)
    public static class MockFixes extends ShadowLocationManager {
        @Implementation
        protected void setTestProviderLocation(String provider, Location location) {
            if (provider.equals("gps")) fixes.add(location);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();

    ServiceController<GpsService> send(ServiceController<GpsService> service, String cmd, String file) {
        Intent intent = new Intent(app, GpsService.class).putExtra("cmd", cmd).putExtra("file", file)
                .putExtra("speed", 4f).putExtra("accuracy", 3f);
        // Start id 1 and no flags.
        return (service == null ? Robolectric.buildService(GpsService.class, intent).create() : service.withIntent(intent)).startCommand(0, 1);
    }

    void allowMockLocation(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void playSetsMockFixesAtTheGivenSpeedAndStopEndsIt() throws Exception {
        // a track recorded without a barometer: one point a second at 2.5 m/s
        File track = new File(app.getFilesDir(), "ride.gps");
        try (FileWriter w = new FileWriter(track)) {
            w.write("ride\ngps:enabled\n# t lon lat alt acc gps_alt srtm3_alt baro_alt spd prs hrt pwr cad tmp\n");
            for (int i = 0; i < 12; i++) {
                // Points 1 s apart and 0.00002 degrees of latitude apart, each recorded at 2.50
                // m/s with accuracy 8.0.
                w.write((1700000000000L + 1000 * i) + " 11.000000 " + (47 + 0.00002 * i) + " 500.0 8.0 500.0 0.0 -9999.0 2.50 0.0 0 0 0.0 -100.0\n");
            }
        }
        allowMockLocation(AppOpsManager.MODE_ALLOWED);
        ServiceController<GpsService> player = send(null, "play", track.getPath());
        ServiceHost.await(() -> fixes.size() >= 3);
        // Speed factor 4 scales the recorded 2.5 m/s to 10.
        assertEquals(10f, fixes.get(2).getSpeed(), 0.001);
        // The accuracy comes from the intent, not from the 8.0 in the file.
        assertEquals(3f, fixes.get(2).getAccuracy(), 0.001);
        // The third fix is point 2: 47 + 2 × 0.00002.
        assertEquals(47.00004, fixes.get(2).getLatitude(), 1e-9);
        long gaps = fixes.get(2).getTime() - fixes.get(0).getTime();
        // At 4× the 990 ms gaps shrink to about 250 ms, so two gaps take roughly 500 ms; the
        // bounds leave room for thread timing.
        assertTrue("two gaps of 990 ms at 4 x: " + gaps, gaps >= 490 && gaps < 1500);

        send(player, "stop", null);
        int count = fixes.size();
        Thread.sleep(600);
        // At most one more fix may slip in after stop, and the track is never played to its end.
        assertTrue(count + " " + fixes.size(), fixes.size() <= count + 1 && fixes.size() < 12);
        // The player's working file is removed on stop.
        assertFalse(new File(app.getFilesDir(), "gps_player.trk").exists());
        assertTrue(shadowOf(player.get()).isStoppedBySelf());

        fixes.clear();
        send(player, "play", track.getPath());                 // the same service plays again after a stop
        ServiceHost.await(() -> !fixes.isEmpty());
        assertFalse(fixes.isEmpty());
        send(player, "stop", null);

        // With the app op refused, play shows a toast and stops the service itself.
        allowMockLocation(AppOpsManager.MODE_ERRORED);
        ServiceController<GpsService> refused = send(null, "play", track.getPath());
        ServiceHost.tick(0);
        assertEquals("Mock Location not enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(refused.get()).isStoppedBySelf());
    }
}
