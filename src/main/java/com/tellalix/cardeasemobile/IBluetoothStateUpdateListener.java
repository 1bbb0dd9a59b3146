package com.tellalix.cardeasemobile;

/**
 * Told when the Bluetooth adapter is switched on or off.
 */
public interface IBluetoothStateUpdateListener {

	enum BluetoothState {
		PoweredOff, PoweredOn
	}

	void bluetoothStateUpdate(BluetoothState state);
}
