package com.tellalix.cardeasemobile;

/**
 * The kind of a card transaction.
 */
public enum TransactionTypeEnum {
	SALE, REFUND
}
