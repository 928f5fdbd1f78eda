/*
 * Hands doInBackground to the activity's UI thread through runOnUiThread, so no body runs on a
 * background thread.
 */
package ui;

import androidx.fragment.app.FragmentActivity;

/**
 * A task whose body, doInBackground(), runs on the activity's UI thread, where it may build and
 * show dialogs and start background work. execute() called on another thread posts it there.
 */
public class ProgressTask {
    protected final FragmentActivity context;
    public final String title;
    public final String message;

    public ProgressTask(FragmentActivity context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    public void doInBackground() {
    }

    public void execute() {
        // runOnUiThread runs the body at once when called on the UI thread and otherwise queues
        // it, so execute may return before or after the body has run.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doInBackground();
            }
        });
    }
}
