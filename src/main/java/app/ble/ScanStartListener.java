/*
 * Handles the SCAN/STOP button, using the button's own label as the scanning state. A STOP click
 * cancels the timers and stops at once. A SCAN click clears the previous results, starts an LE
 * scan (filtered by service for scan types 1 and 2) and shows the spinner and countdown. The scan
 * then ends after ten seconds through ScanStopTask unless it is stopped sooner.
 */
package app.ble;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ui.DialogBuilder;

class ScanStartListener implements DialogInterface.OnClickListener {
    final BleScanner owner;
    final DialogBuilder dialog;
    final BluetoothLeScanner leScanner;
    final ProgressBar progressBar;
    final TextView countdownView;
    final LinearLayout listLayout;
    final TextView statusView;

    ScanStartListener(BleScanner owner, DialogBuilder dialog, BluetoothLeScanner leScanner, ProgressBar progressBar, TextView countdownView, LinearLayout listLayout, TextView statusView) {
        this.owner = owner;
        this.dialog = dialog;
        this.leScanner = leScanner;
        this.progressBar = progressBar;
        this.countdownView = countdownView;
        this.listLayout = listLayout;
        this.statusView = statusView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Button button = this.dialog.getPositiveButton();
        // New tasks replace the owner's on every click; CountdownTask re-posts
        // owner.countdownTask, so only the newest instance keeps ticking.
        owner.stopTask= new ScanStopTask(this, button);
        owner.countdownTask = new CountdownTask(this);

        // if timeout is already active, then cancel stop timeout task
        if (button.getText().equals("STOP")) {
            owner.handler.removeCallbacksAndMessages(null); // cancel stopTask and countdownTask
            owner.stopTask.run(); // immediately stop scan
        } else { // start device scan
            // Clearing both the devices and the rows keeps row tags aligned with list indexes;
            // this also removes the empty-status view left by a previous scan.
            owner.devices.clear();
            listLayout.removeAllViews();
            owner.showStatus("");

            // Stays null for scan type 0, where the filter built below is not used.
            ParcelUuid serviceUuid = null;
            if (owner.scanType == 1)
                serviceUuid = new ParcelUuid(UUID.fromString(BleScanner.heartRateServiceUuid));
            if (owner.scanType == 2)
                serviceUuid = new ParcelUuid(UUID.fromString(BleScanner.cyclingPowerServiceUuid));

            // build scan filters
            List<ScanFilter> scanFilters = new ArrayList<>();
            ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
            scanFilterBuilder.setServiceUuid(serviceUuid);
            scanFilters.add(scanFilterBuilder.build());

            // build scan settings
            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
            // Balanced mode applies only to filtered scans; scan type 0 calls startScan with its
            // default settings.
            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            ScanSettings scanSettings = scanSettingsBuilder.build();

            // start scan
            if (owner.scanType == 0)
                leScanner.startScan(owner.scanCallback);
            else
                leScanner.startScan(scanFilters, scanSettings, owner.scanCallback);

            progressBar.setVisibility(View.VISIBLE);
            countdownView.setVisibility(View.VISIBLE);
            // Starts at 10 to match the 10-second stop delay; CountdownTask lowers it each second.
            countdownView.setText("10");
            button.setText("STOP");
            button.setTextColor(Color.RED);
            // Both tasks go on the shared handler, so Cancel, a device tap, dialog cancel or STOP
            // can drop them with one removeCallbacksAndMessages call.
            owner.handler.postDelayed(owner.stopTask, 10 * 1000); // 10 sec
            owner.handler.postDelayed(owner.countdownTask, 1 * 1000); // 1 sec
        }
    }
}
