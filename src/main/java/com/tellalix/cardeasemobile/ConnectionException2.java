package com.tellalix.cardeasemobile;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.ConnectionErrorCode;

/**
 * An exception that indicates connection errors occurred during configuration
 * and status checks.
 */
class ConnectionException2 extends Exception {
	
    private static final long serialVersionUID = -1975756323481174984L;
    
    private final ConnectionErrorCode errorCode;
    
	/**
	 * Carries no message or cause. The error code is the only detail callers get.
	 */
	ConnectionException2(ConnectionErrorCode code) {
	    errorCode = code;
	}
	
	ConnectionErrorCode getErrorCode() {
	    return errorCode;
	}

}
