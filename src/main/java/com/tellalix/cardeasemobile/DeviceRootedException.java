package com.tellalix.cardeasemobile;

/**
 * Thrown by a TMS update on a rooted device, after the stored data has been deleted.
 */
public class DeviceRootedException extends Exception {

	private static final long serialVersionUID = 1L;
}
