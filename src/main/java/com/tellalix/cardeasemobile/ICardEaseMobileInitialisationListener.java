package com.tellalix.cardeasemobile;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.StorageErrorCode;

/**
 * Told how CardEaseMobile.initialise and setPassword went.
 */
public interface ICardEaseMobileInitialisationListener {

	/** No store exists yet: the password given to setPassword creates it. */
	void newPasswordRequired();

	/** The store exists: setPassword must give its password, with this many tries left. */
	void passwordRequired(int attemptsLeft);

	void cemInitialisationCompleted(boolean success, StorageErrorCode errorCode);
}
