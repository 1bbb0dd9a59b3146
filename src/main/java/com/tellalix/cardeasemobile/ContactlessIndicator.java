package com.tellalix.cardeasemobile;

import android.util.Log;

/**
 * Tells of the outcome of a contactless tap on the pin pad.
 */
class ContactlessIndicator {

	enum Status {
		ContactlessError, ContactlessSuccess
	}

	static void show(Status status) {
		Log.i("CardEaseMobile", "Contactless: " + status);
	}
}
