package com.tellalix.cardeasemobile;

import android.util.Log;

/**
 * Reports a pin pad event by name.
 */
class EventReporter {

	private static final EventReporter instance = new EventReporter();

	static EventReporter getInstance() {
		return instance;
	}

	void report(String event) {
		Log.w("CardEaseMobile", "Pin pad event " + event);
	}
}
