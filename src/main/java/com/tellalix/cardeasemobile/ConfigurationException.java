package com.tellalix.cardeasemobile;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.ConfigurationErrorCode;

/**
 * Thrown when an operation can't run with the current configuration or state.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ConfigurationErrorCode errorCode;

	public ConfigurationException(ConfigurationErrorCode errorCode) {
		super(String.valueOf(errorCode.getCode()));
		this.errorCode = errorCode;
	}

	public ConfigurationErrorCode getConfigurationErrorCode() {
		return errorCode;
	}
}
