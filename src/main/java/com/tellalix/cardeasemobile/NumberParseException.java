package com.tellalix.cardeasemobile;

/**
 * Thrown when a text value is not a number.
 */
class NumberParseException extends Exception {

	private static final long serialVersionUID = 1L;
}
