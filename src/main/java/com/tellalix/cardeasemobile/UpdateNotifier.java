package com.tellalix.cardeasemobile;

import android.util.Log;

/**
 * Tells that the pin pad needs a configuration file or software that the SDK can't load itself,
 * and where the TMS offers it.
 */
class UpdateNotifier {

	private static final UpdateNotifier instance = new UpdateNotifier();

	static UpdateNotifier getInstance() {
		return instance;
	}

	void fileUpdateRequired(String name, String version, String url) {
		Log.w("CardEaseMobile", "Pin pad file " + name + " " + version + " required from " + url);
	}

	void softwareUpdateRequired(String name, String version, String url) {
		Log.w("CardEaseMobile", "Pin pad software " + name + " " + version + " required from " + url);
	}
}
