package com.tellalix.cardeasemobile;

/**
 * Told whether pairing with a device succeeded.
 */
public interface IDevicePairingListener {

	void pairingCompleted(boolean success);
}
