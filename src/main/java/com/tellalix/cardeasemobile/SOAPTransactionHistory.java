package com.tellalix.cardeasemobile;

/**
 * Represents the SOAP service used to download transaction history.
 *
 */
public class SOAPTransactionHistory
{
	private TransactionService client;
	private static SOAPTransactionHistory instance;

	/**
	 * Throws IllegalStateException when history is unsupported or WebMIS credentials are unset.
	 * Support is checked first, so its message wins when both fail.
	 */
	private SOAPTransactionHistory()
	{
		CardEaseMobileProperties p = CardEaseMobileProperties.fetch();

		if(!p.isTransactionHistorySupported())
		{
			throw new IllegalStateException("Transaction history not supported");
		}
		if(!p.isTransactionHistorySetUp())
		{
			throw new IllegalStateException("WebMIS Username or/and Password not set");
		}

		String terminalID = p.getActiveTerminalId();
		String apikey = p.getActiveTransactionKey();
		String liveUrl = "https://soap.payments.example/SOAP.asmx";

		String testUrl = "https://testsoap.payments.example/SOAP.asmx";

		String url;
		String webmisUserName;
		String webmisPassword;

		// The live flag picks the endpoint and the matching WebMIS credential pair together, so
		// live credentials never go to the test URL.
		if(p.isLiveMode())
		{
			url = liveUrl;
			webmisUserName = p.getLiveWebMISUsername();
			webmisPassword = p.getLiveWebMISPassword();
		}
		else
		{
			url = testUrl;
			webmisUserName = p.getTestWebMISUsername();
			webmisPassword = p.getTestWebMISPassword();
		}

		// The WebMIS login is the service's HTTP login; the terminal and its key log the device on.
		client = new TransactionService(url, webmisUserName, webmisPassword, apikey, terminalID);
	}

	/**
	 * Used to return an instance of SOAPTransactionHistory - singleton pattern
	 * 
	 * @return SOAPTransactionHistory object
	 */
	public static SOAPTransactionHistory getInstance()
	{
		if(instance != null)
		{
			return instance;
		}

		// instance is assigned only after the constructor returns, so a failed construction caches
		// nothing and throws again on the next call.
		instance = new SOAPTransactionHistory();

		return instance;
	}

	/**
	 * Disposes of active instance.
	 */
	public static void dispose()
	{
		if(instance != null)
		{
			// The session is cleared before the instance is dropped. The next getInstance then
			// rereads the properties, picking up a changed live/test mode or changed credentials.
			instance.client.clearSession();

			instance = null;
		}
	}

	/**
	 * Performs an asynchronous request for transaction history.
	 * 
	 * @param fromDateTime
	 *            The date and time of the first transaction to retrieve
	 * @param toDateTime
	 *            The date and time of the last transaction to retrieve
	 * @param listener
	 *            The listener to notify.
	 */
	public void getTransactions(final String fromDateTime, final String toDateTime, final ISOAPListener listener)
	{
		// Dates are validated on the caller's thread, so bad input throws here before any thread
		// starts.
		ResponseHelper.validateDateRange(fromDateTime, toDateTime);

		// Each call starts its own thread, and concurrent calls share the one client.
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				client.requestTransactions(listener, ResponseHelper.displayDateToXml(fromDateTime), ResponseHelper.displayDateToXml(toDateTime));
			}
		};
		t.start();
	}

	/**
	 * Performs an asynchronous request to return extended information about an transaction.
	 * 
	 * @param referenceDate
	 *            The date and time of the transaction
	 * @param guid
	 *            The guid of the transaction.
	 * @param listener
	 *            The listener to notify.
	 */
	public void getTransaction(final String referenceDate, final String guid, final ISOAPListener listener)
	{
		if(referenceDate == null)
		{
			throw new IllegalArgumentException("transactionDate should not be null");
		}
		// Called only for its checks, and the result is discarded. The date is checked before
		// guid, so a null date is reported first.
		ResponseHelper.parseDisplayDate(referenceDate);

		if(guid == null)
		{
			throw new IllegalArgumentException("guid should not be null");
		}

		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				client.requestExtendedTransaction(listener, ResponseHelper.displayDateToXml(referenceDate), guid);
			}
		};
		t.start();
	}

	/**
	 * Performs an asynchronous request to return the transaction statistics between 2 dates.
	 * 
	 * @param fromDateTime
	 *            The date and time of the first transaction to retrieve
	 * @param toDateTime
	 *            The date and time of the last transaction to retrieve
	 * @param listener
	 *            The listener to notify.
	 */
	public void getTransactionsStatistics(final String fromDateTime, final String toDateTime, final ISOAPListener listener)
	{
		ResponseHelper.validateDateRange(fromDateTime, toDateTime);

		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				client.requestTransactionStatistics(listener, ResponseHelper.displayDateToXml(fromDateTime), ResponseHelper.displayDateToXml(toDateTime));
			}
		};
		t.start();
	}
}
