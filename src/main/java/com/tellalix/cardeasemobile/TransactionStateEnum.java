package com.tellalix.cardeasemobile;

/**
 * Whether a transaction is committed, voided, or neither yet.
 */
public enum TransactionStateEnum {
	Committed, UnCommitted, Void, UnCommittedVoid
}
