/*
 * Runs BluetoothControlActivity end to end against a real BluetoothLeService instance under
 * Robolectric. The service is bound through the shadow application, so the activity's bindService
 * receives that service's binder. The test then plays the remote device by calling the shadow
 * GATT's callback directly: connect, then a heart rate notification, then disconnect. After each
 * step it idles the main looper so the activity's UI updates run.
 * BluetoothLeServiceTest.addHeartRateService supplies the measurement characteristic and its
 * descriptor.
 */
package com.cyratia.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.cyratia.share.bluetooth.BluetoothLeService;
import com.cyratia.share.bluetooth.BluetoothLeServiceTest;
import com.cyratia.stracks.R;

import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothControlActivityTest {
    static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void connectsListsServicesAndShowsNotifiedHeartRate() {
        Context app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The service is created and its binder registered before the activity is built; otherwise
        // the bind made during setup would find no service.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent()));

        Intent intent = new Intent(app, BluetoothControlActivity.class);
        // The activity takes the device name and address from these extras.
        intent.putExtra("DEVICE_NAME", "HRM-1");
        intent.putExtra("DEVICE_ADDRESS", ADDRESS);
        BluetoothControlActivity activity = Robolectric.buildActivity(BluetoothControlActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // The activity's connect must have opened a GATT on this device; the first one is taken.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic measurement = BluetoothLeServiceTest.addHeartRateService(gatt);
        // Enabling notifications shows up as the value of this descriptor.
        BluetoothGattDescriptor config = measurement.getDescriptor(UUID.fromString(BluetoothLeService.descriptorUuid));

        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // Connection changes are driven by hand, and the service's reaction reaches the activity
        // through the main looper, hence the idle.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("connected", text(activity, R.id.connectionState));

        ExpandableListView list = activity.findViewById(R.id.servicesList);
        ExpandableListAdapter listAdapter = list.getExpandableListAdapter();
        // Groups and children are maps whose NAME entry holds the readable name of the service or
        // characteristic.
        assertEquals("Heart Rate", ((Map<?, ?>) listAdapter.getGroup(0)).get("NAME"));
        assertEquals("Heart Rate Measurement", ((Map<?, ?>) listAdapter.getChild(0, 0)).get("NAME"));

        // With group 0 expanded, flat position 1 is its first child, the measurement
        // characteristic; clicking it must write the enable-notification value into the
        // descriptor.
        list.expandGroup(0);
        list.performItemClick(null, 1, 0);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());

        // Per the assertion below, 72 is shown as the heart rate and the pair 0x00, 0x04, read
        // little-endian, as 1024; the leading 0x10 is the flags byte.
        measurement.setValue(new byte[] {0x10, 72, 0x00, 0x04});
        callback.onCharacteristicChanged(gatt, measurement);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hrt 72 1024", text(activity, R.id.dataValue));

        // On disconnect the state text changes and the data value falls back to No Data.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("disconnected", text(activity, R.id.connectionState));
        assertEquals("No Data", text(activity, R.id.dataValue));

        // the service goes away: connect does nothing until it is bound again
        shadowOf((android.app.Application) app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        // With no service held, clicking connect must leave the state at disconnected rather than
        // fail.
        activity.findViewById(R.id.connect).performClick();
        assertEquals("disconnected", text(activity, R.id.connectionState));
    }

    /**
     * Returns the current text of the view with the given id; a view that is not a TextView throws
     * ClassCastException.
     */
    static String text(BluetoothControlActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
