/*
 * Holds one queued item: a request, its date and time, its state, its error codes and its last
 * retry date. Most accessors read fields with other names. getRequestXml returns transactionId,
 * getServerUrl returns requestId, getServerTimeout returns amount, getGuid returns attempts, and
 * getLastRetryDate returns completedDate. Sorting compares dateAndTime as plain strings. Error
 * codes are stored as one string of numeric codes, each followed by a comma.
 */
package com.tellalix.cardeasemobile;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for queued offline requests and device events. Holds the request XML, date and time,
 * server URL, server timeout, state, storage id (guid), last retry date and error codes.
 */
class QueuedRequest implements Comparable {
		
//-------------------------------------------------------------------------
//Protected members
//-------------------------------------------------------------------------
	protected String transactionId;
	/**
	 * Sorting compares this field as text, so its order matches time order only when every value
	 * has the same fixed-width layout.
	 */
	protected String dateAndTime;
	protected String requestId;
	protected String completedDate;
	protected int amount;
	protected OfflineRequest.CEMOfflineRequestState state;
	protected int attempts;
	/**
	 * Stays null until setErrorCodes or decodeErrorCodes sets it.
	 */
	protected List<CardEaseMobileErrorCode> errorCodes;
	
//Internal construction
	protected QueuedRequest() {}
	
//-------------------------------------------------------------------------
//Construction
//-------------------------------------------------------------------------
	QueuedRequest (String transactionId, String dateAndTime, String requestId, int amount, OfflineRequest.CEMOfflineRequestState state) {
		this.requestId = requestId;
		this.amount = amount;
		this.state = state;
		this.transactionId = transactionId;
		this.dateAndTime = dateAndTime;
	}
	
//-------------------------------------------------------------------------
//Public accessors
//-------------------------------------------------------------------------
	int getGuid() {
		// Reads the attempts field, which holds the storage id.
		return attempts;
	}
	
	void setGuid(int value) {
		attempts = value;
	}

	String getServerUrl() {
		return requestId;
	}
	
	int getServerTimeout() {
		return amount;
	}
	
	OfflineRequest.CEMOfflineRequestState getState() {
		return state;
	}
	
	String getRequestXml() {
		return transactionId;
	}
	
	String getDateAndTime() {
		return dateAndTime;
	}
	
	String getLastRetryDate() {
		return completedDate;
	}
	
	List<CardEaseMobileErrorCode> getErrorCodes() {
		return errorCodes;
	}
	
	void setErrorCodes(List<CardEaseMobileErrorCode> errorCodes) {
		this.errorCodes = errorCodes;
	}
	
	void setLastRetryDate(String value) {
		completedDate = value;
	}
	
	@Override
	public int compareTo (Object rhs) {
		// Throws ClassCastException if rhs is not a QueuedRequest.
		return compareDateAndTime((QueuedRequest)rhs);
	}
	
//-------------------------------------------------------------------------
//Protected methods
//------------------------------------------------------------------------
	String encodeErrorCodes() {
		// Null and empty lists both encode to an empty string.
		if (errorCodes == null || errorCodes.size() == 0) {
			return "";
		}
		String codes = "";
		for (CardEaseMobileErrorCode c : errorCodes) {
			String code = String.valueOf(c.getCode());
			// Each code ends with a comma, so codes 5 and 12 encode as "5,12,".
			codes += code + ",";
		}
		return codes;
	}
	
	void decodeErrorCodes(String compressed) {
		//Empty input yields an empty list
		if (compressed == null || compressed.length() == 0) {
			errorCodes = new ArrayList<CardEaseMobileErrorCode>();
			return;
		}
		List<CardEaseMobileErrorCode> codes = new ArrayList<CardEaseMobileErrorCode>();
		// split drops trailing empty strings, so "5,12," gives ["5","12"].
		String[] results = compressed.split(",");
		int code;
		for (String str : results) {
			if (compressed.length() > 0) {
				// A token that is not an integer makes parseInt throw, and errorCodes then keeps
				// its earlier value.
				code = Integer.parseInt(str);
				codes.add(new CardEaseMobileErrorCode(code));
			}
		}
		errorCodes = codes;
	}
	
	public int compareDateAndTime(QueuedRequest rhs) {
		// A plain lexicographic comparison; a null dateAndTime on either side throws
		// NullPointerException.
		int result = dateAndTime.compareTo(rhs.dateAndTime);
		return result;
	}
	
}
