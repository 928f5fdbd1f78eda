/*
 * Checks course following in DataService through ServiceHost. A course file is written into the
 * host's files folder, then the service is started, a track begun and the course loaded. Fixes
 * near the course are fed and the latest trackpoint broadcast is read. at places a fix at the
 * latitude of course point 5, shifted east by a longitude offset, then ticks seconds - 1 more
 * times before reading the broadcast.
 */
package com.cyratia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CourseFollowingTest {
    final ServiceHost host = new ServiceHost();
    static final double STEP = 0.0002;          // 22.24 m of latitude between course points

    /** A course written as DataService writes tracks: 20 points going north, 10 m up, then 18 m down. */
    void writeCourse() throws IOException {
        try (FileWriter w = new FileWriter(new File(host.files, "current_course.trk"))) {
            w.write("Hill\ngps:enabled\n# t lon lat alt acc gps_alt srtm3_alt baro_alt spd prs hrt pwr cad tmp\n");
            for (int i = 0; i < 20; i++) {
                // Altitude rises 1 m a point to 110 at point 10, then falls 2 m a point to 92 at
                // point 19; points are 1000 ms apart.
                w.write(String.format("%d 11.000000 %.6f %d.0 5.0 0.0 0.0 -9999.0 0.00 0.0 0 0 0.0 -100.0\n", 1000L * i, 47 + STEP * i, 100 + Math.min(i, 10) - 2 * Math.max(0, i - 10)));
                // A lap marker between points 10 and 11, written as tracks carry it; indexes below
                // count points only.
                if (i == 10) w.write("#lap\n");
            }
        }
    }

    Intent at(double lonOffset, int seconds) {
        host.fix(11 + lonOffset, 47 + STEP * 5, 105, 5);
        ServiceHost.tick(seconds - 1);
        return host.last("STRACKS_UPDATE_TRACKPOINT");
    }

    @Test
    public void loadedCourseGivesIndexDistanceAndOnTrackWithHysteresis() throws IOException {
        writeCourse();
        host.start();
        host.cmd("begin", "2024-05-01-10-00-00", "");
        host.cmd("load_current_course", "load", "");
        Intent on = at(0, 1);
        // Point 5 is on course: 5 × 22.24 m along it and 5 m climbed so far.
        assertEquals(5, on.getIntExtra("crs_index", -1));
        assertEquals(5 * 22.24, on.getDoubleExtra("crs_dst", 0), 0.1);
        assertEquals(5.0, on.getDoubleExtra("crs_asc", 0), 0.001);
        assertTrue(on.getBooleanExtra("crs_on_track", false));

        // 98 m off: lost only on the fourth tick; 29 m back keeps it lost, 7 m finds it again
        assertTrue(at(0.0013, 3).getBooleanExtra("crs_on_track", false));
        assertFalse(at(0.0013, 1).getBooleanExtra("crs_on_track", true));
        assertFalse(at(0.0004, 1).getBooleanExtra("crs_on_track", true));
        assertTrue(at(0.0001, 1).getBooleanExtra("crs_on_track", false));

        // Reversed, original point 5 becomes index 19 - 5 = 14, and the way there climbs from 92 m
        // to 110 m, so crs_asc is 18.
        host.cmd("load_current_course", "reverse", "");
        Intent reversed = at(0, 1);
        assertEquals(14, reversed.getIntExtra("crs_index", -1));
        assertEquals(14 * 22.24, reversed.getDoubleExtra("crs_dst", 0), 0.1);
        assertEquals(18.0, reversed.getDoubleExtra("crs_asc", -1), 0.001);
    }
}
