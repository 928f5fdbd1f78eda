/*
 * Checks how BluetoothLeService turns characteristic bytes into the space-separated EXTRA_DATA
 * text it broadcasts, and that connecting to a second address closes the first GATT. decode feeds
 * one value through broadcastCharacteristic on a fresh service and returns the text of the newest
 * broadcast. addHeartRateService also serves ServiceFeaturesTest, giving a shadow GATT something
 * to discover.
 */
package com.cyratia.share.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {

    /** Offers a heart rate service whose measurement notifies; gives the measurement. */
    public static BluetoothGattCharacteristic addHeartRateService(BluetoothGatt gatt) {
        BluetoothGattService heartRate = new BluetoothGattService(
                UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(
                UUID.fromString(BluetoothLeService.heartRateUuid), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The descriptor the service writes to turn on notification; ServiceFeaturesTest reads its
        // value back.
        measurement.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BluetoothLeService.descriptorUuid), 0));
        heartRate.addCharacteristic(measurement);
        shadowOf(gatt).addDiscoverableService(heartRate);
        shadowOf(gatt).allowCharacteristicNotification(measurement);
        return measurement;
    }

    static String decode(String uuid, int... bytes) {
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), 0, 0);
        byte[] value = new byte[bytes.length];
        // Taking ints lets callers write values such as 0xe8 without casts; the cast keeps the low
        // 8 bits.
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        characteristic.setValue(value);
        service.broadcastCharacteristic("ACTION_DATA_AVAILABLE", characteristic);
        // The newest recorded broadcast is the one this call just sent.
        List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getStringExtra("EXTRA_DATA");
    }

    @Test
    public void heartRateFlagsChooseWidthEnergyAndRrValues() {
        String hr = BluetoothLeService.heartRateUuid;
        assertEquals("hrt 72", decode(hr, 0x00, 72));
        // Flags 0x10 adds RR intervals after the 8-bit rate, as little-endian pairs: 00 04 = 1024
        // and 20 03 = 800.
        assertEquals("hrt 72 1024 800", decode(hr, 0x10, 72, 0x00, 0x04, 0x20, 0x03));
        // Flags 0x01 makes the rate 16-bit, 2c 01 = 300, and the trailing pair e8 03 = 1000
        // follows it in the text.
        assertEquals("hrt 300 1000", decode(hr, 0x01, 0x2c, 0x01, 0xe8, 0x03));
        // Flags 0x18 adds energy and RR: the energy pair 10 00 is skipped, and 00 02 = 512 is the
        // one RR value.
        assertEquals("hrt 150 512", decode(hr, 0x18, 150, 0x10, 0x00, 0x00, 0x02));
    }

    @Test
    public void connectToAnotherDeviceClosesTheOldConnection() {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        service.connect("00:11:22:33:44:55", 0);
        BluetoothGatt first = shadowOf(adapter.getRemoteDevice("00:11:22:33:44:55")).getBluetoothGatts().get(0);
        service.connect("00:11:22:33:44:66", 0);
        assertTrue(shadowOf(first).isClosed());
        // No assertion follows; the test passes when the late callback below runs without throwing
        // after unbind.
        service.onUnbind(new Intent());
        // a late report of the old connection discovers on that connection, not on a cleared one
        shadowOf(first).getGattCallback().onConnectionStateChange(first, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    @Test
    public void powerFlagsSelectOptionalFields() {
        String pwr = BluetoothLeService.powerUuid;
        // pwr power balance torque crank_revs crank_time wheel_revs wheel_time
        assertEquals("pwr 250 -1 -1 -1 -1 -1 -1", decode(pwr, 0x00, 0x00, 0xfa, 0x00));
        // Flags 21 00 add balance and crank data: power fb ff is signed, -5, balance 40, crank
        // revolutions 12, crank time 00 08 = 2048; fields the flags leave out print -1.
        assertEquals("pwr -5 40 -1 12 2048 -1 -1", decode(pwr, 0x21, 0x00, 0xfb, 0xff, 40, 12, 0x00, 0x00, 0x08));
        // Flags 14 00 add torque 7 and wheel data: a 4-byte wheel count of 9 and wheel time 2c 01
        // = 300.
        assertEquals("pwr 100 -1 7 -1 -1 9 300", decode(pwr, 0x14, 0x00, 100, 0x00, 7, 0x00, 9, 0, 0, 0, 0x2c, 0x01));
        // Flags 30 00 put wheel data before crank data in the bytes (count e8 03 00 00 = 1000,
        // time 2048, then crank 12 and 1024), yet the text lists crank first.
        assertEquals("pwr 200 -1 -1 12 1024 1000 2048", decode(pwr, 0x30, 0x00, 200, 0x00, 0xe8, 0x03, 0, 0, 0x00, 0x08, 12, 0x00, 0x00, 0x04));
        // A UUID with no parser gives each byte as upper-case hex followed by a space.
        assertEquals("AB 01 ", decode("00002a19-0000-1000-8000-00805f9b34fb", 0xab, 0x01));
    }
}
