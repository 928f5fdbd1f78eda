/*
 * Shows the message as a ColoredToast with black text on the toast_background drawable, using the
 * service's base context. The toast is built only when run() is called.
 */
package com.cyratia.service;

import android.graphics.Color;

import com.cyratia.stracks.R;

import ui.ColoredToast;

class  ColoredToastRunnable implements Runnable {
	final DataService service;
	final String message;
	
	ColoredToastRunnable(DataService service_, String message_) {
		service = service_;
		message = message_;
	}
	
	public void run() {
		ColoredToast toast = new ColoredToast(
				service.getBaseContext(),
				message,
				R.drawable.toast_background);

		toast.setTextColor(Color.BLACK);
		toast.show();
	}
}
