package com.tellalix.cardeasemobile;

/**
 * A gateway result that carries the transaction's local and UTC date and time.
 */
interface ITransactionResult {

	String getLocalDateTime();

	String getUtc();
}
