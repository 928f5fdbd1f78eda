/*
 * One course point with the running distance in metres from Location.distanceTo and the ascent
 * summed so far; ascent alone stays writable.
 */
package com.cyratia.service;

import android.location.Location;

/**
 * A course point with the distance and ascent from the course start.
 */
class CoursePoint {
	final Course course;
	final Location location;
	final double distance;
	double ascent;

	CoursePoint(Course course_, Location location_, double distance_, double ascent_) {
		course = course_;
		location = location_;
		distance = distance_;
		ascent = ascent_;
	}
}
