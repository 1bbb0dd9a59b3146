package com.tellalix.cardeasemobile;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.PropertyFormatErrorCode;

/**
 * Thrown by a property setter that refuses its value.
 */
public class PropertyFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public PropertyFormatException(PropertyFormatErrorCode errorCode) {
		super(String.valueOf(errorCode.getCode()));
	}
}
