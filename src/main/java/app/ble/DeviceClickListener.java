/*
 * Handles a tap on a device row: cancels the pending scan timers, stops the scan, hands the chosen
 * device to connectDevice and closes the dialog.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.view.View;

class DeviceClickListener implements View.OnClickListener {
    final DeviceScanCallback callback;

    DeviceClickListener(DeviceScanCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        callback.owner.handler.removeCallbacksAndMessages(null);
        callback.leScanner.stopScan(callback.owner.scanCallback);
        // The tag is the device's index in owner.devices, set by DeviceScanCallback just before
        // the device is added.
        int id = (Integer) view.getTag();
        BluetoothDevice device = callback.owner.devices.get(id);
        callback.owner.connectDevice(device.getName(), device.getAddress());
        callback.dialog.dismiss();
    }
}
