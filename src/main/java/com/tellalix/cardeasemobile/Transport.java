package com.tellalix.cardeasemobile;

/**
 * The link the current pin pad driver uses.
 */
class Transport {

	enum TransportType {
		Bluetooth, Usb, Unknown
	}

	static volatile TransportType activeType = TransportType.Unknown;
}
