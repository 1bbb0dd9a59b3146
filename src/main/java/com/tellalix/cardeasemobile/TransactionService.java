package com.tellalix.cardeasemobile;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Responsible for communication with the web service for downloading transactions
 */
class TransactionService
{
	//region Fields (private)
	private String terminalId;
	private String merchantId;
	private SoapHttpClient soapClient;
	/**
	 * Time of the last successful log on or request, or null when there is no session. Set from
	 * the response callbacks and read by isLogOnDue and isSessionExpired to choose the log on
	 * path.
	 */
	private Date lastLogOnTime;
	//endregion

	//region Constructor (package-local)
	TransactionService(String endpointUrl, String userName, String password, String merchantId, String terminalId)
	{
		this.merchantId = merchantId;
		this.terminalId = terminalId;
		soapClient = new SoapHttpClient(endpointUrl, userName, password);
	}
	//endregion

	//region Methods (package-local)
	void clearSession()
	{
		//Reset lastLogOnTime, and delete the client so that it has to start a new session
		lastLogOnTime = null;
		// Together with clearing lastLogOnTime, dropping the client makes the next sendRequest see
		// an expired session and go straight to logOnWithDevice.
		soapClient.resetClient();
	}

	/**
	 * The date strings go to the request builder as given. Results and errors reach the listener
	 * on a new thread through ResponseHelper.
	 */
	void requestTransactionStatistics(ISOAPListener listener, String fromDate, String toDate)
	{
		final String request = SoapRequestBuilder.buildTransactionStatisticsRequest(fromDate, toDate);
		sendRequest(request, TransactionType.TransactionStatistics, listener);
	}

	void requestTransactions(ISOAPListener listener, String fromDate, String toDate)
	{
		final String request = SoapRequestBuilder.buildTransactionsRequest(fromDate, toDate);
		sendRequest(request, TransactionType.Transactions, listener);
	}

	void requestExtendedTransaction(ISOAPListener listener, String date, String guid)
	{
		final String request = SoapRequestBuilder.buildExtendedTransactionRequest(date, guid);
		sendRequest(request, TransactionType.ExtendedTransaction, listener);
	}
	//endregion

	//region Methods (private)
	/**
	 * The general method for requesting pending transactions or transaction statistics from the web
	 * service. Checks first that the client is still connected before sending the request.
	 *
	 * @param request
	 * 		  The plain text version of the SOAP request
	 * @param transactionType
	 * 		  Enum for the kind of transactions requested
	 * @param listener
	 * 		  A listener to update the user with the results of the request
	 */
	private synchronized void sendRequest(final String request, final TransactionType transactionType, final ISOAPListener listener)
	{
		//Log on with the device if the session has expired
		if (isSessionExpired()) {
			// Expiry is checked before log on due. So past 15 minutes, or with no HTTP client, the
			// plain log on is skipped and the device log on is used. Example: last log on 14
			// minutes ago is not expired (14 is not over 15) but is due (14 is over 13), so logOn
			// runs.
			logOnWithDevice(request, transactionType, listener);
		} else if (isLogOnDue()) {
			// SoapHttpClient.post blocks and calls its callback on the same thread. So the whole
			// chain of log on plus request runs inside this synchronized method, and a second
			// caller waits until the first chain has finished.
			logOn(request, transactionType, listener);
		} else {
			executeRequest(request, transactionType, listener);
		}
	}

	/**
	 * Call the service's log on method
	 *
	 * @param request
	 * 		  The plain text version of the SOAP request
	 * @param transactionType
	 * 		  Enum for the kind of transactions requested
	 * @param listener
	 * 		  A listener to update the user with the results of the request
	 */
	private void logOn(final String request, final TransactionType transactionType, final ISOAPListener listener)
	{
		// The plain log on carries no merchant or terminal ID. It goes through the existing HTTP
		// client, so any session cookies that client holds are sent with it.
		String logOnRequest = SoapRequestBuilder.buildLogOnRequest();
		soapClient.post(logOnRequest, new SoapHttpClient.ResponseCallback() {
			@Override
			public void onResponse(String response, CardEaseMobileErrorCode error) {
				if (error != null) {
					// A log on failure is reported with the original transactionType, so the
					// caller gets it through the same listener method as the data.
					ResponseHelper.notifyError(listener, transactionType, error);
				} else {
					//Parse the response, look out for parsing errors or a SOAP error code
					XmlResponseParser parser = new XmlResponseParser();
					if (!parser.parse(response)) {
						ResponseHelper.notifyError(listener, transactionType, CardEaseMobileErrorCode.ConnectionErrorCode.ErrorParsingResponseXml);
					} else {
						String soapErrorCode = parser.getErrorCode();
						if (soapErrorCode != null) {
							CardEaseMobileErrorCode errorCode = ResponseHelper.toSoapError(soapErrorCode);
							ResponseHelper.notifyError(listener, transactionType, errorCode);
						} else {
							//If all ok then check the response value
							if (Boolean.parseBoolean(parser.getResponseValue())) {
								//If true then set the date of the last successful request
								lastLogOnTime = new Date();
								executeRequest(request, transactionType, listener);
							} else {
								//If false then logon with the device
								logOnWithDevice(request, transactionType, listener);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Call the service's log on with device method using the merchant ID and terminal ID
	 *
	 * @param request
	 * 		  The plain text version of the SOAP request
	 * @param transactionType
	 * 		  Enum for the kind of transactions requested
	 * @param listener
	 * 		  A listener to update the user with the results of the request
	 */
	private void logOnWithDevice(final String request, final TransactionType transactionType, final ISOAPListener listener)
	{
		String logOnRequest = SoapRequestBuilder.buildLogOnWithDeviceRequest(merchantId, terminalId);
		soapClient.post(logOnRequest, new SoapHttpClient.ResponseCallback() {
			@Override
			public void onResponse(String response, CardEaseMobileErrorCode error) {
				if (error != null) {
					ResponseHelper.notifyError(listener, transactionType, error);
				} else {
					//Parse the response, look out for parsing errors or a SOAP error code
					XmlResponseParser parser = new XmlResponseParser();
					if (!parser.parse(response)) {
						ResponseHelper.notifyError(listener, transactionType, CardEaseMobileErrorCode.ConnectionErrorCode.ErrorParsingResponseXml);
					} else {
						String soapErrorCode = parser.getErrorCode();
						if (soapErrorCode != null) {
							CardEaseMobileErrorCode errorCode = ResponseHelper.toSoapError(soapErrorCode);
							ResponseHelper.notifyError(listener, transactionType, errorCode);
						} else {
							//If all ok then set the date of the last successful request
							lastLogOnTime = new Date();
							executeRequest(request, transactionType, listener);
						}
					}
				}
			}
		});
	}

	/**
	 * Execute the request, parse the response and then send the data to the listener
	 *
	 * @param request
     * 			Plain text XML SOAP request
	 * @param transactionType
     * 			Type of request
	 * @param listener
     * 			Listener to update with data or error
	 */
	private void executeRequest(String request, final TransactionType transactionType, final ISOAPListener listener) {
		soapClient.post(request, new SoapHttpClient.ResponseCallback() {
			@Override
			public void onResponse(String response, CardEaseMobileErrorCode error) {
				if (error != null) {
					ResponseHelper.notifyError(listener, transactionType, error);
				} else {
					//Parse the response, look out for parsing errors or a SOAP error code
					XmlResponseParser parser = new XmlResponseParser();
					if (!parser.parse(response)) {
						ResponseHelper.notifyError(listener, transactionType, CardEaseMobileErrorCode.ConnectionErrorCode.ErrorParsingResponseXml);
					} else {
						String soapErrorCode = parser.getErrorCode();
						if (soapErrorCode != null) {
							CardEaseMobileErrorCode errorCode = ResponseHelper.toSoapError(soapErrorCode);
							ResponseHelper.notifyError(listener, transactionType, errorCode);
						} else {
							//If all ok then set the date of the last successful request
							lastLogOnTime = new Date();
							String xml = parser.getResponseValue();
							// Each TransactionType value has its own branch. A value added to the
							// enum without a branch here would get no callback.
							if (transactionType == TransactionType.TransactionStatistics) {
								parseTransactionStatistics(listener, xml);
							} else if (transactionType == TransactionType.Transactions){
								parseTransactions(listener, xml);
							} else if (transactionType == TransactionType.ExtendedTransaction) {
								parseExtendedTransaction(listener, xml);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Parse an XML encoded string into a list of transaction objects
	 *
	 * @param listener
	 * 		  The listener that will receive the parsed transactions or an error
	 * @param xml
	 * 		  The transaction info encoded in an XML string
	 */
	private void parseTransactions(ISOAPListener listener, String xml)
	{
		if ("".equals(xml)) {
			ResponseHelper.notifyTransactions(listener, (List<SOAPTransaction>) null, CardEaseMobileErrorCode.SOAPErrorCode.DataNotAvailable);
		} else {
			List<SOAPTransaction> transactions;
			try {
				// A parser IOException is reported as DataNotAvailable, the same code used for an
				// empty response.
				transactions = TransactionParser.parseTransactions(xml);
			} catch (IOException e) {
				ResponseHelper.notifyTransactions(listener, (List<SOAPTransaction>) null, CardEaseMobileErrorCode.SOAPErrorCode.DataNotAvailable);
				return;
			}
			ResponseHelper.notifyTransactions(listener, transactions, null);
		}
	}

	/**
	 * Pass on the transaction statistics or handle any error returned with the parser
	 *
	 * @param listener
	 * 		  The listener that will receive the parsed statistics or an error
	 * @param xml
	 * 		  The transaction statistics info encoded in an XML string
	 */
	private void parseTransactionStatistics(ISOAPListener listener, String xml)
	{
		if ("".equals(xml)) {
			ResponseHelper.notifyTransactionStatistics(listener, null, CardEaseMobileErrorCode.SOAPErrorCode.DataNotAvailable);
		} else {
			List<SOAPTransactionStatistics> statistics;
			try {
				statistics = TransactionParser.parseTransactionStatistics(xml);
			} catch (IOException e) {
				ResponseHelper.notifyTransactionStatistics(listener, null, CardEaseMobileErrorCode.SOAPErrorCode.DataNotAvailable);
				return;
			}
			ResponseHelper.notifyTransactionStatistics(listener, statistics, null);
		}
	}

	/**
	 * Parse an XML encoded string into an extended transaction object
	 *
	 * @param listener
	 * 		  The listener that will receive the parsed extended transaction or an error
	 * @param xml
	 * 		  The transaction info encoded in an XML string
	 */
	private void parseExtendedTransaction(ISOAPListener listener, String xml)
	{
		if ("".equals(xml)) {
			ResponseHelper.notifyExtendedTransaction(listener, (SOAPExtendedTransaction) null, CardEaseMobileErrorCode.SOAPErrorCode.DataNotAvailable);
		} else {
			SOAPExtendedTransaction transaction;
			try {
				transaction = TransactionParser.parseExtendedTransaction(xml);
			} catch (IOException e) {
				ResponseHelper.notifyExtendedTransaction(listener, (SOAPExtendedTransaction) null, CardEaseMobileErrorCode.SOAPErrorCode.DataNotAvailable);
				return;
			}
			ResponseHelper.notifyExtendedTransaction(listener, transaction, null);
		}
	}

	/**
	 * Check if a new log on is due
	 *
	 * @return True if there was no log on within the last 13 minutes, false otherwise
	 */
	private boolean isLogOnDue()
	{
		//No last logon time => no active session
		if (lastLogOnTime == null) {
			return true;
		}
		//Otherwise, if the last log on time was more than 13 mins ago then assume logon is due
		else {
			// The session is refreshed with a plain log on from 14 whole minutes on. This is below
			// the 15 minutes after which isSessionExpired forces a device log on.
			final long LOGON_INTERVAL_MINS = 13;
			Date now = new Date();
			long msDiff = now.getTime() - lastLogOnTime.getTime();
			// Integer division truncates. 13 min 59 s gives 13, so no log on is due yet.
			long minsDiff = msDiff / 60000;
			return  minsDiff > LOGON_INTERVAL_MINS;

		}
	}

	/**
	 * Check if the current session has expired
	 *
	 * @return True if current session has expired, false otherwise
	 */
	private boolean isSessionExpired()
	{
		//If there's no session then it must have expired
		if (!soapClient.isConnected()) {
			// No HTTP client, either before first use or after resetClient, counts as expired.
			return true;
		}
		//No last logon time => no active session
		if (lastLogOnTime == null) {
			return true;
		}
		//Otherwise, if the last log on time was more than 15 mins ago then assume session has expired
		else {
			final long LOGON_INTERVAL_MINS = 15;
			Date now = new Date();
			long msDiff = now.getTime() - lastLogOnTime.getTime();
			long minsDiff = msDiff / 60000;
			// Truncated like isLogOnDue, so 15 min 59 s still counts as live.
			return  minsDiff > LOGON_INTERVAL_MINS;

		}
	}
	//endregion

	//region TransactionType Enum
	enum TransactionType
	{
		/**
		 * The type selects both the parser for the result and the listener method that receives
		 * errors.
		 */
		TransactionStatistics,
		Transactions,
		ExtendedTransaction
	}
	//endregion
}
