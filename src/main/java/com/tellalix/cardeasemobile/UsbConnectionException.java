/*
 * A ConnectionException subtype for the USB link that only adds the type and passes the port error
 * code up.
 */
package com.tellalix.cardeasemobile;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.PortCommsConnectionErrorCode;

/**
 * A connection failure over USB.
 */
public class UsbConnectionException extends ConnectionException {

	private static final long serialVersionUID = 1L;

	public UsbConnectionException(PortCommsConnectionErrorCode errorCode) {
		super(errorCode);
	}
}
