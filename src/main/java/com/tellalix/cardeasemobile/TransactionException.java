/*
 * Carries a TransactionErrorCode and uses the code's number, as text, for the exception message,
 * so getMessage and getTransactionErrorCode report the same error.
 */
package com.tellalix.cardeasemobile;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.TransactionErrorCode;

/**
 * Thrown when a transaction request is refused before it starts.
 */
public class TransactionException extends Exception {

	private static final long serialVersionUID = 1L;

	private final TransactionErrorCode errorCode;

	public TransactionException(TransactionErrorCode errorCode) {
		super(String.valueOf(errorCode.getCode()));
		this.errorCode = errorCode;
	}

	public TransactionErrorCode getTransactionErrorCode() {
		return errorCode;
	}
}
