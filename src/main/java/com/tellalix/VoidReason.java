package com.tellalix;

/**
 * Why a transaction is voided.
 */
public enum VoidReason
{
	TransactionFailure
}
