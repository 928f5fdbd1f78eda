/*
 * Keeps the settings in fields until the first show(), which builds the bar and the AlertDialog
 * from them. Later calls reuse that dialog, so a style, title, message or cancelable flag changed
 * afterwards has no effect. setMax and setProgress also update the live bar once it exists.
 */
package ui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A dialog with a progress bar: style 1 is a horizontal bar that shows a value out of a maximum,
 * any other style a spinner. The dialog is built on the first show(); the bar's value and maximum
 * may change while it is shown.
 */
public class ProgressDialog {
    final Context context;
    int style = 0;
    String title;
    String message;
    boolean cancelable = true;
    int max = 100;
    int progress = 0;
    ProgressBar bar;
    AlertDialog dialog;

    public ProgressDialog(Context context) {
        this.context = context;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setProgressValue(int value) {
        setProgress(value);
    }

    public void setMax(int max) {
        this.max = max;
        if (bar != null) bar.setMax(max);
    }

    public void setProgress(int value) {
        progress = value;
        if (bar != null) bar.setProgress(value);
    }

    public void show() {
        if (dialog == null) {
            // The horizontal style attribute gives a determinate bar; the one-argument constructor
            // gives the default spinner, which shows neither max nor progress.
            bar = style == 1 ? new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal) : new ProgressBar(context);
            bar.setId(android.R.id.progress);
            // This padding is in raw pixels, not dp.
            bar.setPadding(40, 20, 40, 20);
            bar.setMax(max);
            bar.setProgress(progress);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setView(bar);
            builder.setCancelable(cancelable);
            dialog = builder.create();
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
}
