package com.tellalix.cardeasemobile;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.BluetoothPairingErrorCode;

/**
 * Thrown when pairing with a Bluetooth device can't start.
 */
public class BluetoothPairingException extends Exception {

	private static final long serialVersionUID = 1L;

	public BluetoothPairingException(BluetoothPairingErrorCode errorCode) {
		super(String.valueOf(errorCode.getCode()));
	}
}
