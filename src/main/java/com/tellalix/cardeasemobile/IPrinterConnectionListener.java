/*
 * Printer connection callbacks: success takes no arguments, and failure carries a Bluetooth
 * connection error code.
 */
package com.tellalix.cardeasemobile;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.BluetoothConnectionErrorCode;

/**
 * Told whether the printer connected.
 */
public interface IPrinterConnectionListener {

	void connectionSuccessful();

	void connectionFailed(BluetoothConnectionErrorCode errorCode);
}
