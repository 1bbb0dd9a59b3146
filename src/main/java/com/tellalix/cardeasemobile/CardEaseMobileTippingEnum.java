package com.tellalix.cardeasemobile;

/**
 * Where a gratuity may be added.
 */
public enum CardEaseMobileTippingEnum {
	None, OnDevice, EndOfDay, Both
}
