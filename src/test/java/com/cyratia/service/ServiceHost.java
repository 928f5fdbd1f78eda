/*
 * Runs DataService inside one Robolectric application. The constructor grants location and fixes a
 * preference; start builds the main activity and turns the service intent it issued into a
 * ServiceController. Later commands, fixes and clock steps all act on that same controller, the
 * shadow location manager and the paused main looper. Broadcasts are never consumed: last searches
 * the whole recorded history, newest first.
 */
package com.cyratia.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.cyratia.stracks.sTracksActivity;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts DataService as the app does (sTracksActivity) and drives it: commands, fixes, ticks.
 */
class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Edits here reach the service only through this file name; commit writes them before start
     * builds the service.
     */
    final SharedPreferences prefs = app.getSharedPreferences("sTracksPrefsFile", 0);
    final File files = app.getFilesDir();
    /**
     * Null until start; cmd needs it.
     */
    ServiceController<DataService> controller;
    DataService service;

    ServiceHost() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // without a tile every fix waits up to 10 s for SRTM3; tests that want SRTM3 turn it on
        prefs.edit().putBoolean("use_srtm3_altitude", false).commit();
    }

    /** Starts the main screen, which starts DataService with "connect". */
    DataService start() {
        Robolectric.buildActivity(sTracksActivity.class).setup();
        // Robolectric only records the activity's startService, so the recorded intent builds the
        // service, and startCommand(0, 1) delivers it as the "connect".
        controller = Robolectric.buildService(DataService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return service = controller.get();
    }

    void cmd(String cmd, String param1, String param2) {
        Intent intent = new Intent(app, DataService.class);
        intent.putExtra("cmd", cmd);
        intent.putExtra("param1", param1);
        intent.putExtra("param2", param2);
        // Every command goes to the same service instance, each with start id 2.
        controller.withIntent(intent).startCommand(0, 2);
    }

    /** A GNSS fix, then one second of the main looper (one timer tick). */
    void fix(double lon, double lat, double alt, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lon);
        l.setLatitude(lat);
        l.setAltitude(alt);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(l);
        // One second per fix, so the service's one-second timer runs once for each fix.
        tick(1);
    }

    static void tick(int seconds) {
        // The main looper is paused; idleFor advances its clock and runs everything then due, so
        // tick(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The newest broadcast of that action, or null. */
    Intent last(String action) {
        return last(action, null);
    }

    /** The newest broadcast of that action about that device (extra "device"), or null. */
    Intent last(String action, String device) {
        return last(intent -> action.equals(intent.getAction()) && (device == null || device.equals(intent.getStringExtra("device"))));
    }

    /** The newest broadcast that passes the test, or null. */
    Intent last(Predicate<Intent> test) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (test.test(sent.get(i))) return sent.get(i);
        }
        return null;
    }

    /** Waits for work of the service's background threads, running the main looper meanwhile. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s; on timeout it returns quietly and the caller's
        // assertion fails instead.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Runs tasks that background threads posted to the main looper, without moving its
            // clock.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
