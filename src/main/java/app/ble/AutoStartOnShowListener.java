/*
 * Clicks the dialog's positive button as soon as the dialog is shown, so a scan starts without the
 * user pressing SCAN.
 */
package app.ble;

import android.content.DialogInterface;

import ui.DialogBuilder;

class AutoStartOnShowListener implements DialogInterface.OnShowListener {
    final DialogBuilder dialog;

    AutoStartOnShowListener(BleScanner owner, DialogBuilder dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        this.dialog.getPositiveButton().performClick();
    }
}
