/*
 * Gives the device rows of the scan dialog pressed-state feedback; DeviceScanCallback attaches one
 * listener per row.
 */
package app.ble;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Inverts a device row's colors while it is pressed and restores them on release or cancel.
 */
class TouchHighlightListener implements View.OnTouchListener {
    final TextView label;

    TouchHighlightListener(DeviceScanCallback parent, TextView label) {
        this.label = label;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            label.setBackgroundColor(0xFF000077);
            label.setTextColor(Color.WHITE);
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Alpha 0x0F makes the released background almost transparent.
            label.setBackgroundColor(0X0FFFFFFF);
            label.setTextColor(Color.BLACK);
        }
        // Returning false leaves the event unconsumed, so the row's click listener still fires.
        return false;
    }
}
