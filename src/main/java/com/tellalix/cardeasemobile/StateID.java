package com.tellalix.cardeasemobile;

/**
 * The state of a transaction (committed, voided, ...) as the transaction history service numbers it.
 */
public class StateID {
	private final int stateID;

	StateID(int stateID) {
		this.stateID = stateID;
	}

	public int getStateID() {
		return stateID;
	}
}
