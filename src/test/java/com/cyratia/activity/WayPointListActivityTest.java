/*
 * Exercises WayPointListActivity's download and import against a StandInServer that serves files
 * from a temporary folder. Preferences are set so the activity asks localhost as user bob.
 * Download and import finish off the main thread, so waitFor polls a condition while idling the
 * main looper, letting posted UI updates run, and fails after 10 s. names and read check the
 * results: the list adapter's items and the files written into the activity's tmpDir and
 * wayPointDir. The server is stopped after each test.
 */
package com.cyratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WayPointListActivityTest {
    // a blank line and one of two fields are no waypoints: the split goes on past them
    static final String LINES = "8.5 47.3 Name~One 400\n\n9.1 46.2 Hill~Top~Two 1200\n8.0 47.0\n7.4 46.9 Three 550\n";

    /**
     * A fresh folder for each test, deleted afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    StandInServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    WayPointListActivity startActivity(int port) {
        // Committed before the activity is built, so the host and user are in place when it
        // starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE).edit()
                .putString("server_host", "localhost").putString("user", "bob").commit();
        WayPointListActivity activity = Robolectric.buildActivity(WayPointListActivity.class).setup().get();
        // Set after setup; it takes effect because downloadWayPoints is called only afterwards.
        activity.serverPort = port;
        return activity;
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Each round sleeps 20 ms so background threads can progress, then idles the main looper;
        // the assert fails the test once 10 s pass without done turning true.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String names(WayPointListActivity activity) {
        ListAdapter adapter = activity.wayPointList.getAdapter();
        StringBuilder names = new StringBuilder();
        // Joins the items with a trailing semicolon each, e.g. three names give A;B;C;.
        for (int i = 0; i < adapter.getCount(); i++) names.append(adapter.getItem(i)).append(';');
        return names.toString();
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    static File write(File file, String text) throws IOException {
        // Creates missing parent folders, such as waypoints under the served root.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    @Test
    public void downloadShowsProgressAndSplitsIntoWayPoints() throws Exception {
        // The file is named after the user set in the preferences, bob.
        write(new File(folder.getRoot(), "waypoints/bob.wpt"), LINES);
        // Port 0 lets the server pick a free port, which getPort reports.
        server = new StandInServer(0, folder.getRoot());
        final WayPointListActivity activity = startActivity(server.getPort());
        activity.downloadWayPoints();
        // Only three of the five lines are waypoints: the blank line and the two-field line are
        // skipped.
        waitFor(() -> activity.wayPointList.getAdapter().getCount() == 3);

        // The download is kept verbatim in tmp.wpt before splitting.
        assertEquals(LINES, read(new File(activity.tmpDir, "tmp.wpt")));
        // Items come out in alphabetical order, not in file order.
        assertEquals("Hill Top Two;Name One;Three;", names(activity));
        assertEquals("8.5 47.3 Name~One 400\n", read(new File(activity.wayPointDir, "Name One.wpt")));
        assertEquals("9.1 46.2 Hill~Top~Two 1200\n", read(new File(activity.wayPointDir, "Hill Top Two.wpt")));
        // Exactly one file per waypoint, named after it and holding its single line.
        assertEquals(3, activity.wayPointDir.list().length);
        // the progress went to its maximum of 10-byte steps, then ShowWayPointsRunnable closed it
        Dialog progress = ShadowDialog.getLatestDialog();
        ProgressBar bar = progress.findViewById(android.R.id.progress);
        // Integer division: LINES has 78 characters, so the bar's maximum and its final progress
        // are both 7.
        assertEquals(LINES.length() / 10, bar.getMax());
        assertEquals(LINES.length() / 10, bar.getProgress());
        assertFalse(progress.isShowing());
    }

    @Test
    public void failedConnectShowsContinueDialogAndReceivesNothing() throws Exception {
        int port;
        // The port comes from a socket that is closed again, so nothing listens there and the
        // connect fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        WayPointListActivity activity = startActivity(port);
        activity.downloadWayPoints();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // longer than the split's pauses: no progress dialog follows, nothing is written
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the failure dialog was ever shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Download failed", shadowOf(dialog).getTitle().toString());
        // Its message starts with connect:, and neither tmp.wpt nor any waypoint file exists
        // afterwards.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("connect:"));
        assertFalse(new File(activity.tmpDir, "tmp.wpt").exists());
        assertEquals(0, activity.wayPointDir.list().length);
    }

    @Test
    public void importCopiesChosenFilesIntoWayPoints() throws Exception {
        File one = write(new File(folder.getRoot(), "Lake.wpt"), "8.1 47.0 Lake 420\n");
        File two = write(new File(folder.getRoot(), "Peak.wpt"), "8.2 47.1 Peak 2100\n");
        // No server is started here, so import must work from the given files alone.
        final WayPointListActivity activity = startActivity(8888);
        // Each chosen file is copied into wayPointDir under its own name and listed without the
        // .wpt extension.
        activity.importWayPoints(new File[] {one, two});
        waitFor(() -> activity.wayPointList.getAdapter().getCount() == 2);

        assertEquals("Lake;Peak;", names(activity));
        assertEquals("8.2 47.1 Peak 2100\n", read(new File(activity.wayPointDir, "Peak.wpt")));
        // The dialog shown during the import is closed once it ends.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
