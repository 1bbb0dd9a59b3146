package com.tellalix.cardeasemobile;

import android.content.Context;

/**
 * The application context of the running CardEaseMobile instance.
 */
class ContextHolder {

	private static Context context;

	static synchronized void setContext(Context newContext) {
		context = newContext;
	}
}
