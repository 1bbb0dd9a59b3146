package com.tellalix.cardeasemobile;

import android.util.Log;

/**
 * Reports a pin pad set-up error by its code.
 */
class ErrorReporter {

	private static final ErrorReporter instance = new ErrorReporter();

	static ErrorReporter getInstance() {
		return instance;
	}

	void report(int code) {
		Log.e("CardEaseMobile", "Pin pad error " + code);
	}
}
