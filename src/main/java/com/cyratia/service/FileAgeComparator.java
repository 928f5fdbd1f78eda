/*
 * Compares lastModified times in ascending order; a missing file reads as 0 and so sorts before
 * every existing one.
 */
package com.cyratia.service;

import java.io.File;
import java.util.Comparator;

/**
 * Sorts files oldest first.
 */
class FileAgeComparator implements Comparator<File> {
	final DataService service;

	FileAgeComparator(DataService service_) {
		service = service_;
	}

	public int compare(File a, File b) {
		return Long.compare(a.lastModified(), b.lastModified());
	}
}
