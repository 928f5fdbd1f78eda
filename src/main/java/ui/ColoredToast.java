/*
 * Builds the TextView once in the constructor and shows it in a new long Toast on every show().
 */
package ui;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A long toast whose view is a text on a background drawable.
 */
public class ColoredToast {
    final Context context;
    final TextView view;

    public ColoredToast(Context context, String text, int backgroundDrawableResId) {
        this.context = context;
        view = new TextView(context);
        view.setText(text);
        view.setBackgroundResource(backgroundDrawableResId);
        // 12 dp converted to pixels: on a screen of density 2.0 the padding is 24 px on each side.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
    }

    public void setTextColor(int color) {
        view.setTextColor(color);
    }

    public void show() {
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }
}
