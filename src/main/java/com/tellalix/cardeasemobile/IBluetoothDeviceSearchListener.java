package com.tellalix.cardeasemobile;

/**
 * Told of each device a Bluetooth search finds, and when it ends.
 */
public interface IBluetoothDeviceSearchListener {

	void deviceFound(String deviceName);

	void discoveryFinished();
}
