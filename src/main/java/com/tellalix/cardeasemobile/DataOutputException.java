package com.tellalix.cardeasemobile;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.DataOutputErrorCode;

/**
 * Thrown when a receipt can't be printed, texted or e-mailed.
 */
public class DataOutputException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataOutputException(DataOutputErrorCode errorCode) {
		super(String.valueOf(errorCode.getCode()));
	}
}
