/*
 * Holds the XML attribute names for device config entries. DeviceConfigParser reads the device and
 * model keys from these.
 */
package com.tellalix.cardeasemobile;

class ConfigKeys {

	//Config file attribute names
	static final String DEVICE_KEY = "device";
	static final String MODEL_KEY = "model";
	static final String NAME_KEY = "name";
	static final String VERSION_KEY = "version";
	static final String HASH_KEY = "hash";
	static final String HASH_TYPE_KEY = "hashType";
	static final String PREFERRED_KEY = "preferred";

}
