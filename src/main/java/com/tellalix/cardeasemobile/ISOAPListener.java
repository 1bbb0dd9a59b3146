package com.tellalix.cardeasemobile;

import java.util.List;

/**
 * Told the results of the SOAPTransactionHistory calls, each on a thread of its own. The error is
 * null on success; on failure the result is null.
 */
public interface ISOAPListener {

	void retrievedTransactions(List<SOAPTransaction> transactions, CardEaseMobileErrorCode error);

	void retrievedTransactionStatistics(List<SOAPTransactionStatistics> statistics, CardEaseMobileErrorCode error);

	void retrievedTransaction(SOAPExtendedTransaction transaction, CardEaseMobileErrorCode error);
}
