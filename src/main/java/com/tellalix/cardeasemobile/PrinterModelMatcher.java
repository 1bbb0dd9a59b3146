package com.tellalix.cardeasemobile;

/**
 * Matches an Android Device Name to determine if it is a supported printer
 * 
 */
class PrinterModelMatcher {

	/**
	 * Unlike DeviceNameMatcher, these checks need an exact, case-sensitive model name, so suffixed
	 * names do not match.
	 */
	static boolean isKnownModel(String deviceName) {
		return (isDppModel(deviceName) || isSppModel(deviceName));
	}

	static boolean isDppModel(String deviceName) {
		return (deviceName != null && deviceName.length() > 0 && (deviceName
				.equals("DPP-250") || deviceName.equals("DPP-250C")));
	}

	static boolean isSppModel(String deviceName) {
		return (deviceName != null && deviceName.length() > 0 && (deviceName
				.equals("SPP-R200") || deviceName.equals("SPP-R200II")));
	}
}
