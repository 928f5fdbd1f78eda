/*
 * Ends a scan, either from the ten-second timer or straight from a STOP click: it stops the LE
 * scan, hides the spinner and countdown, resets the button to SCAN, and shows the empty-status
 * text if nothing was found.
 */
package app.ble;

import android.view.View;
import android.widget.Button;

class ScanStopTask implements Runnable {
    final ScanStartListener parent;
    final Button button;

    ScanStopTask(ScanStartListener parent, Button button) {
        this.parent = parent;
        this.button = button;
    }

    @Override
    public void run() {
        parent.leScanner.stopScan(parent.owner.scanCallback);
        parent.progressBar.setVisibility(View.GONE);
        parent.countdownView.setVisibility(View.GONE);
        button.setText("SCAN");
        button.setTextColor(0xFF0000A0);
        if (parent.owner.devices.size() == 0) {
            parent.listLayout.addView(parent.statusView);
        }
    }
}
