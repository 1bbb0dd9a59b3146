package com.tellalix.cardeasemobile;

/**
 * The result of a transaction (approved, declined, ...) as the transaction history service numbers it.
 */
public class ResultID {
	private final int resultID;

	ResultID(int resultID) {
		this.resultID = resultID;
	}

	public int getResultID() {
		return resultID;
	}
}
