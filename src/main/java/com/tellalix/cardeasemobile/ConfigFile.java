package com.tellalix.cardeasemobile;

/**
 * A configuration file on a PIN pad: its name and version as the device lists them, and the hash
 * computed over its contents once it has been read.
 */
class ConfigFile {
	private final String name;
	private final String version;
	private String hash;
	private String hashType;

	ConfigFile(String name, String version) {
		this.name = name;
		this.version = version;
	}

	String getName() {
		return name;
	}

	String getVersion() {
		return version;
	}

	/** Null until setComputedHash. */
	String getHash() {
		return hash;
	}

	String getHashType() {
		return hashType;
	}

	/** hashType names the algorithm the hash was computed with, e.g. "md5". */
	void setComputedHash(String hash, String hashType) {
		this.hash = hash;
		this.hashType = hashType;
	}
}
