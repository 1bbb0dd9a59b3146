/*
 * Static helpers that each pass a call name and alternating name/value strings to build. build
 * wraps them in one CallNameValue envelope and returns the XML text. Nothing is cached or shared
 * between calls.
 */
package com.tellalix.cardeasemobile;

/**
 * Builds the SOAP requests of the transaction history service. Every call is the one operation
 * CallNameValue, which names the call and carries its arguments as name/value pairs:
 * <pre>
 * &lt;soap:Envelope&gt;&lt;soap:Body&gt;&lt;CallNameValue&gt;&lt;Name&gt;Transactions&lt;/Name&gt;
 *  &lt;Values&gt;&lt;NameValue&gt;&lt;Name&gt;FromDateTime&lt;/Name&gt;&lt;Value&gt;..&lt;/Value&gt;&lt;/NameValue&gt;..&lt;/Values&gt;
 * &lt;/CallNameValue&gt;&lt;/soap:Body&gt;&lt;/soap:Envelope&gt;
 * </pre>
 * Dates are yyyy-MM-dd-HH-mm-ss in UTC.
 */
class SoapRequestBuilder {
	private static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
	/**
	 * Declared as the default namespace on CallNameValue, so under XML namespace rules the
	 * unprefixed Name, Values and NameValue elements inside it belong to it too.
	 */
	private static final String SERVICE_NAMESPACE = "http://tempuri.org/";

	static String buildLogOnRequest() {
		return build("LogOn");
	}

	static String buildLogOnWithDeviceRequest(String merchantId, String terminalId) {
		return build("LogOnWithDevice", "MerchantID", merchantId, "TerminalID", terminalId);
	}

	static String buildTransactionStatisticsRequest(String fromDate, String toDate) {
		return build("TransactionStatistics", "FromDateTime", fromDate, "ToDateTime", toDate);
	}

	static String buildTransactionsRequest(String fromDate, String toDate) {
		return build("Transactions", "FromDateTime", fromDate, "ToDateTime", toDate);
	}

	static String buildExtendedTransactionRequest(String date, String guid) {
		return build("ExtendedTransaction", "DateTime", date, "GUID", guid);
	}

	/**
	 * namesAndValues alternates name, value. The loop runs while i + 1 < length, so an odd
	 * trailing name is dropped. build("LogOn") has no pairs and yields an empty Values element.
	 */
	private static String build(String call, String... namesAndValues) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:soap=\"").append(SOAP_NAMESPACE).append("\"><soap:Body>");
		xml.append("<CallNameValue xmlns=\"").append(SERVICE_NAMESPACE).append("\"><Name>").append(call).append("</Name><Values>");
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			// Only values go through escape. The call name and the names are appended as given,
			// and every caller here passes literals for them.
			xml.append("<NameValue><Name>").append(namesAndValues[i]).append("</Name><Value>")
					.append(escape(namesAndValues[i + 1])).append("</Value></NameValue>");
		}
		return xml.append("</Values></CallNameValue></soap:Body></soap:Envelope>").toString();
	}

	/**
	 * A null value becomes an empty Value element. The ampersand is replaced first so that the
	 * ampersands added by the later replacements are not escaped again: "a<b" becomes "a&lt;b",
	 * not "a&amp;lt;b". Quotes need no escaping in element text, so they are left unchanged.
	 */
	private static String escape(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
