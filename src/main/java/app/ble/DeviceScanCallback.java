/*
 * Receives scan results and turns each new named device into a clickable row in the dialog list,
 * logging its name and a hex dump of its advertisement record. Rows and owner.devices grow
 * together, so each row's tag matches its device's index. Scan failures are logged and reported
 * through showError.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.TextBuilder;
import ui.DialogBuilder;

class DeviceScanCallback extends ScanCallback {
    final BleScanner owner;
    final DialogBuilder dialog;
    final BluetoothLeScanner leScanner;
    final LinearLayout listLayout;

    DeviceScanCallback(BleScanner owner, DialogBuilder dialog, BluetoothLeScanner leScanner, LinearLayout listLayout) {
        this.owner = owner;
        this.dialog = dialog;
        this.leScanner = leScanner;
        this.listLayout = listLayout;
    }

    @Override
    public void onScanFailed(int errorCode) {
        owner.logMessage("SCAN FAILED: error code = " + errorCode);
        owner.showError("BT Scan Failed: err = " + errorCode);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String name = device.getName();
        String hex = "";
        // contains relies on BluetoothDevice equality, so repeated advertisements from one device
        // add a single row.
        if (name == null || owner.devices.contains(device))
            return; // unnamed device or duplicate
        owner.logMessage(name);
        final byte[] record = result.getScanRecord().getBytes();
        if (record != null) {
            for (int i = 0; i < record.length; ++i) {
                // Each byte becomes two uppercase hex digits and a space, e.g. bytes 0x02 0x01
                // give "02 01 ".
                hex = TextBuilder.from(hex).append(String.format("%02X ", record[i])).toString();
            }
        }
        owner.logMessage(hex);
        owner.logMessage("");
        TextView label = dialog.createTextView();
        label.setOnTouchListener(new TouchHighlightListener(this, label));
        label.setOnClickListener(new DeviceClickListener(this));
        label.setClickable(true);
        label.setSingleLine(true);
        label.setPadding(20, 25, 0, 25);
        label.setTextSize(19);
        label.setText(device.getName());
        listLayout.addView(label);
        View line = new View(owner.activity);
        line.setBackgroundColor(0xFFC0C0C0); // gray color
        listLayout.addView(line);
        // A 1-pixel separator, set in raw pixels rather than through dpToPx.
        line.getLayoutParams().height = 1;
        // The tag is taken before the add, so it equals the new index: the first device gets 0,
        // the second 1.
        label.setTag(owner.devices.size());
        owner.devices.add(device);
    }
}
