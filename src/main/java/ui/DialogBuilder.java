/*
 * Collects a title, a message, a view and up to three buttons, then builds the AlertDialog in
 * show(). Buttons are registered with a null listener; once the dialog is shown, ButtonClick
 * replaces each button's handler and either dismisses the dialog or calls the stored listener
 * without closing it. The shown dialog is kept in dialog, so dismiss and getPositiveButton work
 * only after show; before it they do nothing or return null.
 */
package ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Builds and shows an AlertDialog. A button given a listener leaves closing to that listener; a
 * button given none closes the dialog.
 */
public class DialogBuilder {
    final Context context;
    final AlertDialog.Builder builder;
    /**
     * Slots 0, 1 and 2 stand for positive, neutral and negative; texts and listeners are indexed
     * by the same slots.
     */
    final int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
    final DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[3];
    final String[] texts = new String[3];
    DialogInterface.OnClickListener messageListener;
    DialogInterface.OnShowListener showListener;
    AlertDialog dialog;

    public DialogBuilder(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
    }

    public void setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
    }

    public void setTitle(String title) {
        builder.setTitle(title);
    }

    public void setTitleResId(int resId) {
        // 0 is never a valid resource id, so a zero leaves the title as it was.
        if (resId != 0) builder.setTitle(resId);
    }

    public void setMessage(String message) {
        builder.setMessage(message);
    }

    /**
     * The message comes from a string resource; a tap on it calls the listener.
     */
    public void setMessage(int resId, DialogInterface.OnClickListener listener) {
        builder.setMessage(resId);
        // Kept for show(), which attaches it once the message view exists.
        messageListener = listener;
    }

    public void setView(View view) {
        builder.setView(view);
    }

    public TextView createTextView() {
        return new TextView(context);
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        setButton(0, text, listener);
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        setButton(2, text, listener);
    }

    /**
     * Takes the first free of the positive, neutral and negative buttons.
     */
    public void addButton(String text, DialogInterface.OnClickListener listener) {
        int slot = 0;
        while (slot < 2 && texts[slot] != null) slot++;
        setButton(slot, text, listener);
    }

    void setButton(int slot, String text, DialogInterface.OnClickListener listener) {
        texts[slot] = text;
        listeners[slot] = listener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        builder.setOnCancelListener(listener);
    }

    public void setOnShowListener(DialogInterface.OnShowListener listener) {
        showListener = listener;
    }

    public void show() {
        dialog = builder.create();
        for (int i = 0; i < 3; i++) {
            // Only buttons with text are created, and their null listener is replaced in onShow.
            if (texts[i] != null) dialog.setButton(buttons[i], texts[i], (DialogInterface.OnClickListener) null);
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The dialog's own handler closes it on every button; ours replace it.
                for (int i = 0; i < 3; i++) {
                    // getButton returns the buttons only once the dialog is shown, which is why
                    // their handlers are set here; a slot without text gives null.
                    Button button = dialog.getButton(buttons[i]);
                    if (button != null) button.setOnClickListener(new ButtonClick(i));
                }
                View message = dialog.findViewById(android.R.id.message);
                if (message != null && messageListener != null) {
                    message.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The message listener gets the dialog and which = 0, since a tap on
                            // the text belongs to no button.
                            messageListener.onClick(dialog, 0);
                        }
                    });
                }
                // The caller's show listener runs after the handlers are in place, so it sees the
                // final buttons.
                if (showListener != null) showListener.onShow(d);
            }
        });
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    public Button getPositiveButton() {
        return dialog == null ? null : dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    }

    class ButtonClick implements View.OnClickListener {
        final int slot;

        ButtonClick(int slot) {
            this.slot = slot;
        }

        @Override
        public void onClick(View v) {
            // A button without a listener closes the dialog. A button with one leaves closing to
            // that listener, which can keep the dialog open, for example on invalid input.
            if (listeners[slot] == null) dismiss();
            else listeners[slot].onClick(dialog, buttons[slot]);
        }
    }
}
