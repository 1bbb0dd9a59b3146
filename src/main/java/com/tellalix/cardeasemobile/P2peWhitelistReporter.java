package com.tellalix.cardeasemobile;

import android.util.Log;

/**
 * Reports a pin pad whose serial number is not on the P2PE whitelist of the terminal it was
 * connected for.
 */
class P2peWhitelistReporter {

	private static P2peWhitelistReporter instance;

	private final CardEaseMobileProperties properties;

	private P2peWhitelistReporter(CardEaseMobileProperties properties) {
		this.properties = properties;
	}

	static synchronized void initialise(CardEaseMobileProperties properties) {
		instance = new P2peWhitelistReporter(properties);
	}

	static synchronized P2peWhitelistReporter getInstance() {
		if (instance == null) {
			instance = new P2peWhitelistReporter(CardEaseMobileProperties.fetch());
		}
		return instance;
	}

	void reportDeviceNotOnWhitelist(String serialNumber) {
		Log.w("CardEaseMobile", "Pin pad " + serialNumber + " is not on the P2PE whitelist of terminal "
				+ properties.getActiveTerminalId());
	}
}
