package com.tellalix.cardeasemobile;

/**
 * Holds the SDK's current PinPadStatus for every thread.
 */
class PinPadStatusReporter {

	private static volatile PinPadStatus status = PinPadStatus.Idle;

	static PinPadStatus getStatus() {
		return status;
	}

	static void setStatus(PinPadStatus newStatus) {
		status = newStatus;
	}
}
