package com.tellalix.cardeasemobile;

/**
 * The type of a transaction (sale, refund, ...) as the transaction history service numbers it.
 */
public class TransactionTypeID {
	private final int transactionTypeID;

	TransactionTypeID(int transactionTypeID) {
		this.transactionTypeID = transactionTypeID;
	}

	public int getTransactionTypeID() {
		return transactionTypeID;
	}
}
