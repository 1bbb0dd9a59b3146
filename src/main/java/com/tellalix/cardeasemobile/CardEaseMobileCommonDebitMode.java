package com.tellalix.cardeasemobile;

/**
 * How a US common debit application is chosen.
 */
public enum CardEaseMobileCommonDebitMode {
	ApplicationSelection, CommonAid, GlobalAid
}
