/*
 * onBind returns null, so binding to it fails; it can only be started and stopped.
 */
package com.cyratia.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The provider service that DataService stops when it ends; it holds no work of its own.
 */
public class ProviderService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
