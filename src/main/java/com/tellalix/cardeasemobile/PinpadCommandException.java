package com.tellalix.cardeasemobile;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.PinpadCommandErrorCode;

/**
 * Thrown when a pin pad command can't be carried out.
 */
public class PinpadCommandException extends Exception {

	private static final long serialVersionUID = 1L;

	public PinpadCommandException(PinpadCommandErrorCode errorCode) {
		super(String.valueOf(errorCode.getCode()));
	}
}
