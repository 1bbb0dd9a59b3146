package com.tellalix;

/**
 * The unit an amount is given in: Minor means whole minor units (1234 for 12.34).
 */
public enum AmountUnit
{
	Minor
}
