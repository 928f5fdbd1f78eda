/*
 * Fills the given course's name and appends its parsed points to the caller's list; the course's
 * own points array is not set here. The file is read line by line in one pass.
 */
package com.cyratia.service;

import android.location.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a course from a track file as DataService writes it: the name on the first line, then one
 * point per line "t lon lat alt acc ..."; other lines and points without a fix (acc -1) are
 * skipped. The distance is summed point to point and the ascent counted as the reverse branch of
 * load_current_course counts it.
 */
class CourseLoader {
	final Course course;
	final File file;
	final ArrayList<CoursePoint> points;

	CourseLoader(Course course_, File file_, ArrayList<CoursePoint> points_) {
		course = course_;
		file = file_;
		points = points_;
	}

	void load() {
		try(BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line = reader.readLine();
			// An empty file leaves both the name and the list unchanged.
			if(line == null) return;
			course.name = line.trim();
			double distance = 0.0;
			double asc = 0.0;
			double last_alt = 0.0;
			double last_dst = 0.0;
			Location last = null;
			while((line = reader.readLine()) != null) {
				String[] fields = line.trim().split(" ");
				// A field that is not a number throws NumberFormatException, which the IOException
				// catch does not take.
				if(line.startsWith("#") || fields.length < 5 || Float.parseFloat(fields[4]) < 0) continue;
				Location l = new Location("gps");
				l.setTime(Long.parseLong(fields[0]));
				l.setLongitude(Double.parseDouble(fields[1]));
				l.setLatitude(Double.parseDouble(fields[2]));
				l.setAltitude(Double.parseDouble(fields[3]));
				l.setAccuracy(Float.parseFloat(fields[4]));
				if(last == null) {
					last_alt = l.getAltitude();
				}
				else {
					distance += l.distanceTo(last);
					double deltaDist = distance - last_dst;
					double deltaAlt = l.getAltitude() - last_alt;
					// Gate: with accuracy 3 the distance since the last reference must pass 5 m. A
					// 2 m rise over 12 m (grade 0.17) is added; a 10 m rise over 12 m (grade 0.83)
					// or any drop only moves the reference.
					if(deltaDist > Math.max(l.getAccuracy(), 5.0) && Math.abs(deltaAlt) >= 0.9f) {
						if(Math.abs(deltaAlt / deltaDist) < 0.5 && deltaAlt > 0) asc += deltaAlt;
						last_alt = l.getAltitude();
						last_dst = distance;
					}
				}
				points.add(new CoursePoint(course, l, distance, asc));
				last = l;
			}
		}
		catch(IOException e) {}
	}
}
