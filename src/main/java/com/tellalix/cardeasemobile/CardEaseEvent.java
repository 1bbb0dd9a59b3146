/*
 * Defines the event objects that carry one step of a card transaction, with one nested subclass
 * for each EventType value. The base constructor is private, so only the nested classes can extend
 * it. Each subclass passes its own fixed EventType up, so a consumer can read getType and downcast
 * to the matching subclass to reach its data. Each subclass stores its constructor arguments
 * unchanged and exposes them through getters. The two that receive a set of error codes copy it
 * into a list.
 */
package com.tellalix.cardeasemobile;

import java.util.ArrayList;
import java.util.Set;

class CardEaseEvent {

	/**
	 * Private, so the nested classes below are the only possible subclasses, and each one fixes
	 * its type here.
	 */
	private CardEaseEvent(EventType type){
		this.type = type;
	}

	EventType getType(){
		return this.type;
	}

	/**
	 * Set once by the constructor; nothing in the class changes it afterwards.
	 */
	EventType type;

  static class CardDetailsEvent extends CardEaseEvent {

		CardDetailsEvent(String cardNumber, String expiryDate, String cardholderName, boolean manualEntry, Set<CardEaseMobileErrorCode> errorCodes){
    	
    	super(EventType.CardDetails);
    	
    	this.cardNumber = cardNumber;
    	this.expiryDate = expiryDate;
    	this.cardholderName = cardholderName;
    	this.manualEntry = manualEntry;

			// The list is created only for a non-null, non-empty set, so an absent or empty set
			// leaves errorCodes null and getErrorCodes returns null rather than an empty list; the
			// list order is the set's iteration order.
			if (errorCodes != null && errorCodes.size() > 0){
				this.errorCodes = new ArrayList<CardEaseMobileErrorCode>(errorCodes);
			}
    }
    
    String getCardNumber(){ return cardNumber; }
    String getExpiryDate() { return expiryDate; }
    String getCardholderName() { return cardholderName; }
    boolean isManualEntry() { return manualEntry; }

		/**
		 * Returns the stored list itself, so a caller that changes it changes this event.
		 */
		ArrayList<CardEaseMobileErrorCode> getErrorCodes(){ return this.errorCodes; }

    private String cardNumber;
    private String expiryDate;
    private String cardholderName;
    private boolean manualEntry;

		/**
		 * Package-visible and null unless the constructor received at least one error code.
		 */
		ArrayList<CardEaseMobileErrorCode> errorCodes;
  }
  
  static class DeferredAuthorizationEvent extends CardEaseEvent{
  	
  	DeferredAuthorizationEvent(boolean online, boolean approved, DeferredAuthorizationReason reason){
    	
    	super(EventType.DeferredAuthorization);
    	
    	this.online = online;
    	this.approved = approved;
    	this.reason = reason;
    }
  	
  	boolean isOnline() { return online; }
  	boolean isApproved() { return approved; }
  	DeferredAuthorizationReason getReason() { return reason; }
    
    private boolean online;
    private boolean approved;
    private DeferredAuthorizationReason reason;
  }
  
  static class ForcedAcceptanceEvent extends CardEaseEvent {
    
  	ForcedAcceptanceEvent(boolean accepted){
    	
    	super(EventType.ForcedAcceptance);
    	
    	this.accepted = accepted;
    }
  	
  	boolean isAccepted() { return accepted; }
    
    private boolean accepted;
  }
  
  static class IdVerificationEvent extends CardEaseEvent{
    
  	IdVerificationEvent(boolean verified){
    	
    	super(EventType.IdVerification);
    	
    	this.verified = verified;
    }
  	
  	boolean isVerified() { return verified; }
    
    private boolean verified;
  }
  
  static class PartialApprovalEvent extends CardEaseEvent{
    
  	/**
  	 * The amount is kept as the string given, with no parsing or formatting here.
  	 */
  	PartialApprovalEvent(String amount, boolean partial){
    	
    	super(EventType.PartialApproval);
    	
    	this.amount = amount;
    	this.partial = partial;
    }
  	
  	String getAmount() { return amount; }
  	boolean isPartial() { return partial; }
    
    private String amount;
    private boolean partial;
  }
  
  static class ProcessUpdateEvent extends CardEaseEvent{
   
  	ProcessUpdateEvent(ProcessUpdate update){
    	
    	super(EventType.ProcessUpdate);
    	
    	this.processUpdate = update;
    }
  	
    ProcessUpdate getProcessUpdate(){ return processUpdate; }
    
    /**
     * Package-visible and not final, so other classes in the package can read or replace the
     * update directly.
     */
    ProcessUpdate processUpdate;
  }
  
  static class SignatureEvent extends CardEaseEvent{
    
  	SignatureEvent(boolean required, boolean captured, boolean verified, ReceiptData receiptData){
    	
    	super(EventType.Signature);
    	
    	this.required = required;
    	this.captured = captured;
    	this.verified = verified;
			this.receiptData = receiptData;
    }
  	
  	boolean isRequired() { return required; }
  	boolean isCaptured() { return captured; }
  	boolean isVerified() { return verified; }
		ReceiptData getReceiptData() { return receiptData; }
    
    private boolean required;
    private boolean captured;
    private boolean verified;
		private ReceiptData receiptData;
  }
  
  static class TransactionResultEvent extends CardEaseEvent{
    
  	TransactionResultEvent(StandaloneTransactionResult transactionResult, Set<CardEaseMobileErrorCode> errorCodes){
    	super(EventType.TransactionResult);
    	
    	this.transactionResult = transactionResult;

			// Same rule as for card details: null for an absent or empty set, otherwise a list
			// copy in the set's iteration order.
			if (errorCodes != null && errorCodes.size() > 0){
				this.errorCodes = new ArrayList<CardEaseMobileErrorCode>(errorCodes);
			}
    }
  	
  	StandaloneTransactionResult getTransactionResult(){ return transactionResult; }
  	ArrayList<CardEaseMobileErrorCode> getErrorCodes(){ return this.errorCodes; }

    /**
     * Package-visible like errorCodes below, unlike the private fields of most other event
     * classes.
     */
    StandaloneTransactionResult transactionResult;
		ArrayList<CardEaseMobileErrorCode> errorCodes;
  }
  
  static class VoiceReferralEvent extends CardEaseEvent{
    
  	VoiceReferralEvent(boolean callRequired, String reason, boolean resolved){
    	
    	super(EventType.VoiceReferral);
    	
    	this.callRequired = callRequired;
    	this.reason = reason;
    	this.resolved = resolved;
    }
  	
  	boolean isCallRequired() { return callRequired; }
  	String getReason() { return reason; }
  	boolean isResolved() { return resolved; }
    
    private boolean callRequired;
    private String reason;
    private boolean resolved;
  }
  
  /**
   * The discriminator returned by getType; each constant is used by exactly one nested subclass
   * above.
   */
  enum EventType{
    ProcessUpdate, VoiceReferral, Signature, IdVerification, ForcedAcceptance, PartialApproval, TransactionResult, CardDetails, DeferredAuthorization 
  }
}
