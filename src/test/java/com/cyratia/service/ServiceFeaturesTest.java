/*
 * Runs DataService end to end under Robolectric through ServiceHost. Each test starts the service
 * as the main screen does, sends commands as start intents and advances the main looper. It then
 * checks what came out: broadcasts, a media player, speech, messages at a StandInServer or the
 * notification. JUnit makes a new instance per test, so each test gets its own host. host.start()
 * must come before any cmd, because cmd reuses the controller that start builds; looper work runs
 * with ServiceHost.tick, and background work is waited for with ServiceHost.await.
 */
package com.cyratia.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.cyratia.share.bluetooth.BluetoothLeService;
import com.cyratia.share.bluetooth.BluetoothLeServiceTest;
import com.cyratia.stracks.R;
import com.cyratia.stracks.sTracksActivity;
import com.dsi.ant.plugins.antplus.pcc.k_2;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceFeaturesTest {
    final ServiceHost host = new ServiceHost();

    /**
     * Looks through every broadcast so far for one with this action whose string extra equals
     * value; calling equals on value keeps a missing extra, which reads as null, from matching.
     */
    boolean sent(String action, String extra, String value) {
        return host.last(i -> action.equals(i.getAction()) && value.equals(i.getStringExtra(extra))) != null;
    }

    @Test
    public void soundPlaysTheAssetAndSpeakSpeaks() throws Exception {
        DataService service = host.start();
        // The assertions below require the asset to be copied here, and the content URI names the
        // same relative path, so the player reads the copy.
        File beep = new File(host.files, "tmp/beep1000.mp3");
        Uri uri = Uri.parse("content://com.cyratia.stracks/tmp/beep1000.mp3");
        // Gives that URI a 500 ms duration and no preparation delay, so the one second of looper
        // time at the tick below lets the sound complete.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, uri), new ShadowMediaPlayer.MediaInfo(500, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer the service creates, so the first one can be
        // checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AudioManager audio = host.app.getSystemService(AudioManager.class);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        host.cmd("sound", "beep", "");
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/audio/beep1000.mp3").toPath()), Files.readAllBytes(beep.toPath()));
        assertEquals(uri, players.get(0).getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // While the sound plays, the music stream sits one step below its maximum; after
        // completion it is back to the volume read before.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        ServiceHost.tick(1);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());         // completed and released
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Registers English as available with the shadow engine before the service creates it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        host.cmd("speak", "Total Distance", "10 Kilometers");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine reports initialisation only when the test calls the listener, so the
        // texts sent before must be held until now and are then spoken in order.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ServiceHost.tick(1);
        assertEquals(asList("Total Distance", "10 Kilometers"), tts.getSpokenTextList());
        // After speaking, the engine is shut down and the service drops its reference to it.
        assertTrue(tts.isShutdown());
        assertNull(service.tts);
    }

    @Test
    public void bluetoothHeartRateMonitorGivesHrt() throws Exception {
        String address = "00:11:22:33:44:55";
        BluetoothAdapter adapter = host.app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // HrateLeService is built here and its binder registered for its component, so the
        // service's bindService call is answered by this instance.
        HrateLeService le = Robolectric.buildService(HrateLeService.class).create().get();
        shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, HrateLeService.class), le.onBind(new Intent()));
        host.start();
        host.cmd("bt_connect", "hrt", address);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("HRM-1");
        // The shadow device lists a GATT once a connection has been requested; waits at most about
        // 5 s for it.
        ServiceHost.await(() -> !shadowOf(device).getBluetoothGatts().isEmpty());

        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Gives the GATT a discoverable heart rate service, so discovery after the connection
        // finds the measurement.
        BluetoothGattCharacteristic measurement = BluetoothLeServiceTest.addHeartRateService(gatt);
        BluetoothGattDescriptor config = measurement.getDescriptor(UUID.fromString(BluetoothLeService.descriptorUuid));
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // The test reports the connection itself; tick(0) then runs what the callback posted,
        // after which the device name has been broadcast and notification is enabled through the
        // descriptor.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ServiceHost.tick(0);
        assertTrue(sent("STRACKS_UPDATE_DEVICE_MESSAGE", "name", "HRM-1"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());

        // Flags byte 0 selects an 8-bit heart rate, so 72 is the reading.
        measurement.setValue(new byte[] {0x00, 72});
        callback.onCharacteristicChanged(gatt, measurement);
        ServiceHost.tick(1);
        assertEquals(72, host.last("STRACKS_UPDATE_TRACKPOINT").getIntExtra("hrt", 0));
        host.cmd("bt_disconnect", "hrt", "");
        ServiceHost.tick(1);
        // After disconnect the next trackpoint carries no hrt at all, rather than the old 72.
        assertFalse(host.last("STRACKS_UPDATE_TRACKPOINT").hasExtra("hrt"));
    }

    @Test
    public void antHeartRateSensorGivesHrt() {
        // AntPlusStandIn is filled through static calls, so devices put by other tests are cleared
        // first.
        AntPlusStandIn.clear();
        AntPlusStandIn.put("hrate", 11, "HR");
        host.start();
        // Searches start for all sensor types; the connect below then picks device 11 by its
        // number given as text.
        host.cmd("ant_start", "all", "");
        host.cmd("ant_connect", "hrate", "11");
        k_2 sensor = (k_2) AntPlusStandIn.handle(11);
        // Readings are fed into the handle for device 11; one second of looper time later the
        // trackpoint carries hrt 80 and hrr 1000.
        sensor.feedHeartRate(1000, 80, k_2.d_2.LIVE_DATA);
        sensor.feedBeat(1000, 80, 5, 3072, 2048);
        ServiceHost.tick(1);
        assertTrue(sent("STRACKS_UPDATE_DEVICE_MESSAGE", "msg", "connected"));
        Intent point = host.last("STRACKS_UPDATE_TRACKPOINT");
        assertEquals(80, point.getIntExtra("hrt", 0));
        assertEquals(1000f, point.getFloatExtra("hrr", 0), 0.001);
    }

    @Test
    public void liveTrackingSendsBeginPointsFinishAndStop() throws Exception {
        // Port 0 lets the system choose a free port, read back with getPort; received collects
        // each message the server gets.
        StandInServer server = new StandInServer(0, Files.createTempDirectory("server").toFile());
        List<String> received = server.getReceived();
        // commit writes synchronously, so both settings are stored before the service starts.
        host.prefs.edit().putBoolean("live_tracking", true).putString("server_host", "localhost").commit();
        DataService service = host.start();
        // The port is set while the network is still down, before login and begin.
        service.serverPort = server.getPort();
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        // Makes the active network report Wi-Fi and broadcasts the change; tick(0) delivers it and
        // the service marks the network up.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ServiceHost.tick(0);
        assertTrue(service.networkUp);

        // The login name starts every message the server receives, as the assertions below show.
        host.cmd("login", "anna", "");
        host.cmd("begin", "2024-05-01-10-00-00", "");
        ServiceHost.await(() -> service.trackingStarted);
        // Eight one-second fixes at longitude 11, latitude rising 0.00009 degrees each (about 10 m
        // a step), altitude 500, accuracy 5.
        for (int i = 0; i < 8; i++) host.fix(11, 47 + 0.00009 * i, 500, 5);
        ServiceHost.await(() -> received.size() >= 3);
        host.cmd("finish", "", "");
        host.cmd("exit", "", "");
        ServiceHost.await(() -> received.contains("anna 1.00 trk_finish") && received.contains("anna 1.00 service_stop"));
        // The server is stopped before the assertions, so a failing one does not leave it running.
        server.stop();
        assertEquals("anna 1.00 trk_begin 2024-05-01-10-00-00", received.get(0));
        assertTrue(received.stream().anyMatch(m -> m.startsWith("anna 1.0 trkpoint ")));
        assertTrue(received.contains("anna 1.00 trk_finish"));
        assertTrue(received.contains("anna 1.00 service_stop"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void notificationOpensMainScreenAndServiceStops() throws Exception {
        DataService service = host.start();
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        // Inflates the notification's custom view so its root can be clicked as a user would.
        View view = shadowOf(nm).getNotification(DataService.notificationId).contentView.apply(host.app, null);
        // Drops activities recorded so far, so the next one is the one the click starts.
        shadowOf(host.app).clearNextStartedActivities();
        view.findViewById(R.id.notification_root).performClick();
        assertEquals(sTracksActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        host.cmd("connect", "", "");
        // The answer to "connect" comes from background work, so it is awaited.
        ServiceHost.await(() -> sent("STRACKS_UPDATE_DEVICE_MESSAGE", "val", "start"));
        assertTrue(sent("STRACKS_UPDATE_DEVICE_MESSAGE", "val", "start"));
        host.cmd("begin", "2024-05-01-10-00-00", "");
        host.cmd("disconnect", "", "");
        // disconnect after begin leaves the service running; stop_self below stops it.
        assertFalse(shadowOf(service).isStoppedBySelf());
        host.cmd("stop_self", "", "");
        assertTrue(shadowOf(service).isStoppedBySelf());
        shadowOf(host.app).setUnbindServiceShouldThrowIllegalArgument(true);   // as on a device, for the unbound connections
        host.controller.destroy();
        // Destroying the service removes its notification, even with unbinding set to throw.
        assertEquals(0, nm.getActiveNotifications().length);
    }
}
