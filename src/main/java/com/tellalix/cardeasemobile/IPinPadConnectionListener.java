/*
 * Callback interface for a pin pad connection: the connect step reports a port comms error code,
 * while initialisation reports the general CardEaseMobileErrorCode.
 */
package com.tellalix.cardeasemobile;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.PortCommsConnectionErrorCode;

/**
 * Follows a pin pad connection from connect to disconnect.
 */
public interface IPinPadConnectionListener {

	void connected(boolean success, PortCommsConnectionErrorCode errorCode);

	void updatingConfiguration();

	void initialisationCompleted(boolean success, CardEaseMobileErrorCode errorCode);

	void rebootingDevice(boolean automaticRebootRequired);

	void disconnected();
}
