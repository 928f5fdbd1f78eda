/*
 * Adds only the service reference to BackgroundTask; the restart work comes from each subclass.
 */
package com.cyratia.service;

import task.BackgroundTask;

/**
 * Background task that restarts ANT+; DelayedCheckRunnable reaches the service through it.
 */
abstract class AntRestarter extends BackgroundTask {
	final DataService service;

	AntRestarter(DataService service_) {
		service = service_;
	}
}
