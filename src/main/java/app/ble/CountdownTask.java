/*
 * Counts the dialog's countdown label down by one each second, with the label text itself serving
 * as the counter.
 */
package app.ble;

import util.TextBuilder;

class CountdownTask implements Runnable {
    final ScanStartListener parent;

    CountdownTask(ScanStartListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        int count = 0;
        String text = parent.countdownView.getText().toString();
        // Empty or non-numeric text leaves count at 0, which ends the countdown.
        try {
            count = Integer.parseInt(text);
        }
        catch (Exception ex) {
        }
        if (count > 0) {
            parent.countdownView.setText(TextBuilder.from("").append(--count).toString());
            // Re-posts owner.countdownTask, not this instance. With the label set to 10 by
            // ScanStartListener, runs show 9 through 0 one second apart, and the run after 0
            // clears the label.
            parent.owner.handler.postDelayed(parent.owner.countdownTask, 1000);
        }
        else {
            parent.countdownView.setText("");
        }
    }
}
