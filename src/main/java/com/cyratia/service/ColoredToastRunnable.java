package com.cyratia.service;

import android.graphics.Color;

import ui.ColoredToast;

class  ColoredToastRunnable implements Runnable {
	final DataService service;
	final String message;
	
	ColoredToastRunnable(DataService service_, String message_) {
		service = service_;
		message = message_;
	}
	
	public void run() {
		// third argument: drawable resource id
		ColoredToast toast = new ColoredToast(
				service.getBaseContext(),
				message,
				2131099826);

		// Text is black on the drawable background.
		toast.setTextColor(Color.BLACK);
		toast.show();
	}
}
