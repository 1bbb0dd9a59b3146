package com.tellalix.cardeasemobile;

import java.util.HashMap;

/**
 * One Setting element of a PciP2PEConfig entry: a kind (its type attribute) and the attributes
 * named in ConfigKeys (name, version, hash, hashType, preferred).
 */
class DeviceConfigSetting {
	final String type;
	final HashMap<String, String> attributes;

	DeviceConfigSetting(String type, HashMap<String, String> attributes) {
		this.type = type;
		this.attributes = attributes;
	}

	String getName() {
		return attributes.get(ConfigKeys.NAME_KEY);
	}
}
