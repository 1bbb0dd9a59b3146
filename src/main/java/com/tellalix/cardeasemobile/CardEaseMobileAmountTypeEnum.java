package com.tellalix.cardeasemobile;

/**
 * Whether an amount is final or an estimate.
 */
public enum CardEaseMobileAmountTypeEnum {
	Unknown, Actual, Estimate
}
