/*
 * Reports a failed initialisation as an unchecked IllegalStateException that carries only a
 * message.
 */
package com.tellalix.cardeasemobile;

public class CardEaseMobileInitialisationException extends IllegalStateException {

	private static final long serialVersionUID = -6118936694354389266L;

	public CardEaseMobileInitialisationException(String string) {
		super(string);
	}

}
