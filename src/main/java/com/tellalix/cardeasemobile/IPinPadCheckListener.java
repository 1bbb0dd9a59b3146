package com.tellalix.cardeasemobile;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.PortCommsConnectionErrorCode;

/**
 * Told how a pin pad check went.
 */
public interface IPinPadCheckListener {

	void checkCompleted(boolean success, PortCommsConnectionErrorCode errorCode);
}
