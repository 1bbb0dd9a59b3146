package com.tellalix.cardeasemobile;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.SignatureErrorCode;

/**
 * Thrown when a captured signature can't be used.
 */
public class SignatureException extends Exception {

	private static final long serialVersionUID = 1L;

	public SignatureException(SignatureErrorCode errorCode) {
		super(String.valueOf(errorCode.getCode()));
	}
}
