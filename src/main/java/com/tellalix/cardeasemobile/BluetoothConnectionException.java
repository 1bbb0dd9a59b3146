package com.tellalix.cardeasemobile;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.BluetoothConnectionErrorCode;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.PortCommsConnectionErrorCode;

/**
 * A connection failure over Bluetooth. Built from a port comms code it has no Bluetooth code.
 */
public class BluetoothConnectionException extends ConnectionException {

	private static final long serialVersionUID = 1L;

	public BluetoothConnectionException(PortCommsConnectionErrorCode errorCode) {
		super(errorCode);
	}

	public BluetoothConnectionErrorCode getBluetoothConnectionErrorCode() {
		PortCommsConnectionErrorCode code = getPortCommsConnectionErrorCode();
		return code instanceof BluetoothConnectionErrorCode ? (BluetoothConnectionErrorCode) code : null;
	}
}
