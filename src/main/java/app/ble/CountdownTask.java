package app.ble;

import util.TextBuilder;

/**
 * Counts the on-screen number down once per second until it reaches 0, then clears it.
 */
class CountdownTask implements Runnable {
    final ScanStartListener parent;

    CountdownTask(ScanStartListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        int cd = 0;
        String tmp = parent.countdownView.getText().toString();
        // Empty or non-numeric text leaves cd at 0, which ends the countdown.
        try {
            cd = Integer.parseInt(tmp);
        }
        catch (Exception ex) {
        }
        if (cd > 0) {
            parent.countdownView.setText(TextBuilder.from("").append(--cd).toString());
            // Reposts itself; from "10" the text goes 9, 8, … 0, and the next run blanks it.
            parent.owner.handler.postDelayed(parent.owner.countdownTask, 1000);
        }
        else {
            parent.countdownView.setText("");
        }
    }
}
