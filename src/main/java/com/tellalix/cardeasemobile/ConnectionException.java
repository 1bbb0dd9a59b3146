package com.tellalix.cardeasemobile;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.PortCommsConnectionErrorCode;

/**
 * Thrown when the pin pad can't be reached. Not the TMS client's ConnectionException2.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	private final PortCommsConnectionErrorCode errorCode;

	public ConnectionException(PortCommsConnectionErrorCode errorCode) {
		super(String.valueOf(errorCode.getCode()));
		this.errorCode = errorCode;
	}

	public PortCommsConnectionErrorCode getPortCommsConnectionErrorCode() {
		return errorCode;
	}
}
