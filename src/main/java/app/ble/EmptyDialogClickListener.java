/*
 * A do-nothing click handler for the dialog message; its owner argument is not kept.
 */
package app.ble;

import android.content.DialogInterface;

class EmptyDialogClickListener implements DialogInterface.OnClickListener {

    EmptyDialogClickListener(BleScanner owner) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
