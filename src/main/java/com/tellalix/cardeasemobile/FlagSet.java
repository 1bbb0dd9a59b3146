package com.tellalix.cardeasemobile;

/**
 * A setting stored as bit flags, one bit per card interface or option.
 */
class FlagSet {
	int bits;
}
