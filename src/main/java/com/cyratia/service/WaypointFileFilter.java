/*
 * Matching is case-sensitive and needs a regular file, so "a.WPT" and a folder named "b.wpt" are
 * refused.
 */
package com.cyratia.service;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the waypoint files (*.wpt).
 */
class WaypointFileFilter implements FileFilter {
	final DataService service;

	WaypointFileFilter(DataService service_) {
		service = service_;
	}

	public boolean accept(File file) {
		return file.isFile() && file.getName().endsWith(".wpt");
	}
}
