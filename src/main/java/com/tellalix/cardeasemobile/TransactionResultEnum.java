package com.tellalix.cardeasemobile;

/**
 * The outcome of a completed transaction.
 */
public enum TransactionResultEnum {
	Approved, Declined, PartialApproval
}
