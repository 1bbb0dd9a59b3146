package com.tellalix.cardeasemobile;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.StorageErrorCode;

/**
 * Thrown when the encrypted property store can't be opened, read or written.
 */
public class StorageException extends Exception {

	private static final long serialVersionUID = 1L;

	private final StorageErrorCode errorCode;

	public StorageException(StorageErrorCode errorCode) {
		super(String.valueOf(errorCode.getCode()));
		this.errorCode = errorCode;
	}

	public StorageErrorCode getStorageErrorCode() {
		return errorCode;
	}
}
