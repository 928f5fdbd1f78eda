/*
 * Drives a BleScanner's scan dialog under Robolectric, with the shadow Bluetooth adapter enabled
 * in setUp. showScanner overrides the scanner's output methods so that only connectDevice records
 * anything, into the shared connected list. It then opens the dialog and runs the main looper so
 * the scan is registered. advertise pushes fake results straight into every callback registered
 * with the shadow LE scanner, and rows reads back the TextViews that the scan callback added to
 * its list layout. idle advances the main looper's clock, which is what drives the countdown.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {
    FragmentActivity activity;
    BluetoothLeScanner leScanner;
    /**
     * Holds one name|address entry per connectDevice call, in call order; JUnit builds a new test
     * object for each test, so every test starts with it empty.
     */
    final List<String> connected = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is enabled before the LE scanner is fetched, since Android hands out no LE
        // scanner while Bluetooth is off.
        shadowOf(adapter).setEnabled(true);
        leScanner = adapter.getBluetoothLeScanner();
    }

    BleScanner showScanner() {
        BleScanner scanner = new BleScanner(activity) {
            public void showStatus(String message) {}
            public void showError(String error) {}
            public void logMessage(String message) {}
            public void connectDevice(String name, String address) {
                connected.add(name + "|" + address);
            }
        };
        scanner.showScanDialog();
        // Runs whatever showScanDialog posted, so the dialog is showing and the scan callback is
        // registered when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return scanner;
    }

    void advertise(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        if (name != null) shadowOf(device).setName(name);
        // A minimal parsable scan record; the tests only look at the device name and address.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[] {2, 1, 6});
        // Every registered callback gets the result, so once a scan is stopped and its callback
        // removed, advertising reaches nothing.
        for (ScanCallback callback : shadowOf(leScanner).getScanCallbacks()) {
            // -60 is the RSSI and 0 the timestamp of the result.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, record, -60, 0));
        }
    }

    static List<TextView> rows(BleScanner scanner) {
        List<TextView> rows = new ArrayList<>();
        // Reaches into the scanner's scanCallback, which must be a DeviceScanCallback, and reads
        // its listLayout; children that are not TextViews are skipped.
        ViewGroup list = ((DeviceScanCallback) scanner.scanCallback).listLayout;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof TextView) rows.add((TextView) child);
        }
        return rows;
    }

    /**
     * Advances the main looper's clock by the given seconds and runs the tasks that fall due in
     * that time, such as countdown steps.
     */
    static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void scanListsEachNamedDeviceOnceAndTapConnects() {
        BleScanner scanner = showScanner();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1, shadowOf(leScanner).getScanCallbacks().size());
        // The countdown starts at 10 and drops by one per idled second; its view is reached
        // through the CountdownTask's parent.
        TextView countdown = ((CountdownTask) scanner.countdownTask).parent.countdownView;
        assertEquals("10", countdown.getText().toString());
        idle(1);
        assertEquals("9", countdown.getText().toString());

        advertise("HRM-1", "00:11:22:33:44:55");
        advertise("PWR-2", "00:11:22:33:44:66");
        // Repeated advertisements of the same device add no row, and a device with no name gets
        // none: five results give two rows, in first-seen order.
        advertise("HRM-1", "00:11:22:33:44:55");
        advertise("PWR-2", "00:11:22:33:44:66");
        advertise(null, "00:11:22:33:44:77");
        List<TextView> rows = rows(scanner);
        assertEquals(2, rows.size());
        assertEquals("HRM-1", rows.get(0).getText().toString());
        assertEquals("PWR-2", rows.get(1).getText().toString());

        // The positive button reads STOP while scanning; clicking it unregisters the callback and
        // relabels the button SCAN, but the dialog stays open so a listed device can still be
        // picked.
        assertEquals("STOP", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("SCAN", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(shadowOf(leScanner).getScanCallbacks().isEmpty());
        assertTrue(dialog.isShowing());

        // Tapping a row passes that device's name and address to connectDevice and closes the
        // dialog.
        rows.get(1).performClick();
        assertEquals(List.of("PWR-2|00:11:22:33:44:66"), connected);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void emptyScanCountsDownAndShowsNoDevices() {
        BleScanner scanner = showScanner();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // After ten idled seconds the countdown has run out, the scan is stopped, and with no
        // results the list holds a single placeholder row.
        idle(10);
        assertTrue(shadowOf(leScanner).getScanCallbacks().isEmpty());
        List<TextView> rows = rows(scanner);
        assertEquals(1, rows.size());
        assertEquals("No devices detected.", rows.get(0).getText().toString());

        // Cancel closes the dialog without calling connectDevice.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(connected.isEmpty());
    }

    @Test
    public void cancelDuringScanStopsIt() {
        showScanner();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, shadowOf(leScanner).getScanCallbacks().size());
        // Cancelling while the scan runs must also unregister its callback, not just close the
        // dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(leScanner).getScanCallbacks().isEmpty());
    }
}
