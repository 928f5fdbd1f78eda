/*
 * Abstract ServiceConnection that stores only the service and one device address; the bind
 * callbacks come from subclasses.
 */
package com.cyratia.service;

import android.content.ServiceConnection;

/**
 * Connection to HrateLeService for one device address; LeConnectTask and LeDataListener reach the
 * service through it.
 */
abstract class HrtConnection implements ServiceConnection {
	final DataService service;
	final String address;

	HrtConnection(DataService service_, String address_) {
		service = service_;
		address = address_;
	}
}
