package com.tellalix.cardeasemobile;

/**
 * The settlement state of a transaction as the transaction history service numbers it.
 */
public class SettlementStateID {
	private final int settlementStateID;

	SettlementStateID(int settlementStateID) {
		this.settlementStateID = settlementStateID;
	}

	public int getSettlementStateID() {
		return settlementStateID;
	}
}
