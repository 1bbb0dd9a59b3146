package com.tellalix.cardeasemobile;

/**
 * How a transaction was paid (card, cash, cheque) as the transaction history service numbers it.
 */
public class CardTypeID {
	private final int cardTypeID;

	CardTypeID(int cardTypeID) {
		this.cardTypeID = cardTypeID;
	}

	public int getCardTypeID() {
		return cardTypeID;
	}
}
