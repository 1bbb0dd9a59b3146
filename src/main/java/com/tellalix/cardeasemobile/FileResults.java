package com.tellalix.cardeasemobile;

import java.util.HashMap;

/**
 * The files a key server reply handed out, by name, with the reference it gave each one (null for
 * a reply without references). The references go back in the result report.
 */
class FileResults {
	private final HashMap<String, String> results;
	private final HashMap<String, byte[]> files;

	FileResults(HashMap<String, String> references, HashMap<String, byte[]> files) {
		this.results = references;
		this.files = files;
	}

	/** The reference of each file, by file name. */
	HashMap<String, String> getResults() {
		return results;
	}

	HashMap<String, byte[]> getFiles() {
		return files;
	}
}
