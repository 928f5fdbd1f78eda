package app.ble;

import android.content.DialogInterface;

import ui.DialogBuilder;

/**
 * Cancel button: drops pending stop and countdown tasks, ends a running scan, then closes the
 * dialog.
 */
class CancelClickListener implements DialogInterface.OnClickListener {
    final BleScanner owner;
    final DialogBuilder dialog;

    CancelClickListener(BleScanner owner, DialogBuilder dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Clears the pending tasks first so no timer touches the views after dismissal.
        owner.handler.removeCallbacksAndMessages(null);
        // The stop task was just dropped, so the scan is stopped here.
        ((DeviceScanCallback) owner.scanCallback).leScanner.stopScan(owner.scanCallback);
        this.dialog.dismiss();
    }
}
