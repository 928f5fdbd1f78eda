/*
 * Plain holder starting with an empty name and an empty point array.
 */
package com.cyratia.service;

/**
 * A course to follow: its name and points.
 */
class Course {
	String name = "";
	CoursePoint[] points = new CoursePoint[0];
}
