package com.tellalix.cardeasemobile;

/**
 * How a transaction is paid.
 */
public enum PaymentMethod {
	Card, Cash, Cheque
}
