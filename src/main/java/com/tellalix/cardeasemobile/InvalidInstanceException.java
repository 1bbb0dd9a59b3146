package com.tellalix.cardeasemobile;

/**
 * Unchecked: thrown when a disposed CardEaseMobile instance is used.
 */
public class InvalidInstanceException extends IllegalStateException {

	private static final long serialVersionUID = 1L;
}
