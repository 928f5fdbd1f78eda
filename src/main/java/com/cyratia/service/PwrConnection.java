/*
 * Abstract ServiceConnection holding just the service and one device address; subclasses supply
 * the connect and disconnect callbacks.
 */
package com.cyratia.service;

import android.content.ServiceConnection;

/**
 * Connection to PowerLeService for one device address; LeConnectTask and LeDataListener reach the
 * service through it.
 */
abstract class PwrConnection implements ServiceConnection {
	final DataService service;
	final String address;

	PwrConnection(DataService service_, String address_) {
		service = service_;
		address = address_;
	}
}
