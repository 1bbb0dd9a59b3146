/*
 * Value object that carries an authorisation request: the constructor stores its twelve arguments
 * in final fields, and each getter returns its field unchanged, with no validation, defaulting or
 * copying. The two lists are held by reference, so changes a caller makes to them after
 * construction show through getIccTags and getExtendedProperties.
 */
package com.tellalix.cardeasemobile;

import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;

import java.util.List;

/**
 * What a pin pad driver sends the gateway to authorise a card sale or refund.
 */
class OnlineRequest {

	private final TransactionTypeEnum transactionType;
	/**
	 * Amounts are kept as text exactly as given; nothing here parses or checks their format.
	 */
	private final String amount;
	private final CardEaseMobileAmountTypeEnum amountType;
	private final String tipAmount;
	private final String userReference;
	private final String track2;
	private final String cardData;
	private final String authCode;
	private final PinPad.InterfaceType interfaceType;
	/**
	 * Stored as passed, so it may be null or empty.
	 */
	private final List<ICCTag> iccTags;
	private final List<ExtendedProperty> extendedProperties;
	private final boolean iccFallback;

	/**
	 * Parameters follow the field order. Six of them in a row after amountType are Strings, so
	 * swapping two of them, for example track2 and cardData, still compiles.
	 */
	OnlineRequest(TransactionTypeEnum transactionType, String amount, CardEaseMobileAmountTypeEnum amountType,
			String tipAmount, String userReference, String track2, String cardData, String authCode,
			PinPad.InterfaceType interfaceType, List<ICCTag> iccTags, List<ExtendedProperty> extendedProperties,
			boolean iccFallback) {
		this.transactionType = transactionType;
		this.amount = amount;
		this.amountType = amountType;
		this.tipAmount = tipAmount;
		this.userReference = userReference;
		this.track2 = track2;
		this.cardData = cardData;
		this.authCode = authCode;
		this.interfaceType = interfaceType;
		this.iccTags = iccTags;
		this.extendedProperties = extendedProperties;
		this.iccFallback = iccFallback;
	}

	TransactionTypeEnum getTransactionType() {
		return transactionType;
	}

	String getAmount() {
		return amount;
	}

	CardEaseMobileAmountTypeEnum getAmountType() {
		return amountType;
	}

	String getTipAmount() {
		return tipAmount;
	}

	String getUserReference() {
		return userReference;
	}

	String getTrack2() {
		return track2;
	}

	String getCardData() {
		return cardData;
	}

	String getAuthCode() {
		return authCode;
	}

	PinPad.InterfaceType getInterfaceType() {
		return interfaceType;
	}

	List<ICCTag> getIccTags() {
		return iccTags;
	}

	List<ExtendedProperty> getExtendedProperties() {
		return extendedProperties;
	}

	boolean isIccFallback() {
		return iccFallback;
	}
}
