/*
 * Holds the outcome of a transaction in a serializable form built from a host Response.
 * populateFrom copies references, timestamps, card data and extended properties, maps the result
 * code to a ProcessingOutcome, converts the approved amount into minor currency units and turns
 * the provider error string into an ErrorCode2. Setters and addTransactionError let later steps
 * adjust the status and record errors.
 */
package com.tellalix.cardeasemobile;

import com.tellalix.ExtendedProperty;
import com.tellalix.Response;
import com.tellalix.ResultCode;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.TransactionErrorCode;

import java.io.Serializable;
import java.util.ArrayList;

class TransactionResult2  implements Serializable, ITransactionResult {

	private static final long serialVersionUID = -2067421144549654335L;
	/**
	 * Stays FAILED until populateFrom or setResultStatus changes it.
	 */
	private ProcessingOutcome resultStatus = ProcessingOutcome.FAILED;
	private String cardEaseReference;
	private String localDateTime;
	private String utc;
	/**
	 * Starts empty rather than null, so addTransactionError needs no setup; the getter returns
	 * this live list.
	 */
	private ArrayList<TransactionErrorCode> transactionErrors = new ArrayList<TransactionErrorCode>();
	private String amount;
	private ArrayList<ExtendedProperty> extendedProperties;
	protected String cardReference;
	protected String cardHash;
	protected String cardSchemeId;
	protected ErrorCode2 paymentProviderErrorCode;
	protected Currency currency;

	void populateFrom(Response response, Currency currency) {
	    
	    this.cardEaseReference = response.getCardEaseReference();
	    this.localDateTime = response.getLocalDateTime();
	    this.utc = response.getUTC();
	    mapResultCode(response.getResultCode());
	    // Copying into a new list keeps later changes to the response's list out of this result.
	    this.extendedProperties = new ArrayList<ExtendedProperty>(response.getExtendedProperties());
	    this.cardHash = response.getCardHash();
	    this.cardReference = response.getCardReference();
	    String amountApproved = response.getAmountOnlineApproved();
	    this.cardSchemeId = response.getCardSchemeId();
	    
	    // Amount becomes an integer count of minor units: "12.34" with exponent 2 gives 12.34 ×
	    // 100 = 1234, stored as "1234"; intValue drops any remaining fraction, so "12.345" also
	    // gives 1234. If either value is null the amount keeps its previous value.
	    if (amountApproved != null && currency != null) {
		    this.amount = String.valueOf(
		    		(new java.math.BigDecimal(amountApproved))
		    		.multiply(new java.math.BigDecimal(Math.pow(10, currency.getExponent()))).intValue());
	    }
	    
	    // Both a missing string and an unrecognised one end as None.
	    this.paymentProviderErrorCode = response.getPaymentProviderErrorCode() == null ? ErrorCode2.None : ErrorCode2.fromMessage(response.getPaymentProviderErrorCode());
	    this.currency = currency;
	}
	
	private void mapResultCode(ResultCode resultCode) {
	    
	    // Codes not listed leave resultStatus unchanged; a null code throws.
	    switch (resultCode) {
	        
	        case Declined:
	            this.resultStatus = ProcessingOutcome.DECLINED;
	            break;
	        
	        case Approved:
	            this.resultStatus = ProcessingOutcome.APPROVED;
	            break;
	            
	        case VoiceReferralRequired:
	            this.resultStatus = ProcessingOutcome.CANCELLED;
	            break;
	            
	        case PartialApproval:
	            this.resultStatus = ProcessingOutcome.VOIDED;
	            break;
	            
	        case Empty:
	            this.resultStatus = ProcessingOutcome.FAILED;
	            break;
	            
	        default:
	            break;
	    }
	}

	ProcessingOutcome getResultStatus() {
		return resultStatus;
	}

	void setResultStatus(ProcessingOutcome resultStatus) {
		this.resultStatus = resultStatus;
	}

	String getCardEaseReference() {
		return this.cardEaseReference;
	}

	void setCardEaseReference(String cardEaseReference) {
		this.cardEaseReference = cardEaseReference;
	}

	public String getLocalDateTime() {
		return this.localDateTime;
	}
	
	public String getUtc() {
		return this.utc;
	}

	void setLocalDateTime(String localDateTime) {
		this.localDateTime = localDateTime;
	}

	String getAmount() {
		return this.amount;
	}

	ArrayList<TransactionErrorCode> getTransactionErrors() {
		return this.transactionErrors;
	}

	ArrayList<ExtendedProperty> getExtendedProperties() {
		return this.extendedProperties;
	}
	
	void addTransactionError(TransactionErrorCode error) {
		this.transactionErrors.add(error);
	}
	
	String getCardReference() {
		return this.cardReference;
	}
	
	String getCardHash() {
	    return this.cardHash;
	}
	
	String getCardSchemeId() {
	    return this.cardSchemeId;
	}
	
	ErrorCode2 getPaymentProviderErrorCode() {
	    return paymentProviderErrorCode;
	}
	
	Currency getCurrency() {
	    return this.currency;
	}
}
