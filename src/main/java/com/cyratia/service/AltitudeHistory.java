/*
 * Holds state only; nothing here fills points or computes meanAltitude.
 */
package com.cyratia.service;

import android.location.Location;

/**
 * Ring of the last 32 fixes and the mean altitude of the newest ones.
 */
class AltitudeHistory {
	Location[] points = new Location[32];
	int count = 0;
	float meanAltitude = 0.0f;
}
