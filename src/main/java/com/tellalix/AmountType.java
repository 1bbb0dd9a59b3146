package com.tellalix;

/**
 * Whether the amount is final or an estimate.
 */
public enum AmountType
{
	Unknown,
	Actual,
	Estimate
}
