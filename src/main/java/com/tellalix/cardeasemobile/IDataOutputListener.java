package com.tellalix.cardeasemobile;

/**
 * Told whether a receipt was printed, texted or e-mailed.
 */
public interface IDataOutputListener {

	void printDataCompleted(boolean success);

	void smsDataCompleted(boolean success);

	void emailDataCompleted(boolean success);
}
