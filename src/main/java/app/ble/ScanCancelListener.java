/*
 * On dialog cancel, drops the pending stop and countdown tasks from the shared handler and
 * dismisses the dialog.
 */
package app.ble;

import android.content.DialogInterface;

class ScanCancelListener implements DialogInterface.OnCancelListener {
    final BleScanner owner;

    ScanCancelListener(BleScanner owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        owner.handler.removeCallbacksAndMessages(null);
        dialog.dismiss();
    }
}
