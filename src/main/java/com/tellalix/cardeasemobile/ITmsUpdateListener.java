package com.tellalix.cardeasemobile;

import java.util.Date;

/**
 * Told how an update from the TMS went.
 */
public interface ITmsUpdateListener {

	void updateFinished(Date updateTime);

	void updateFailed(CardEaseMobileErrorCode errorCode);
}
