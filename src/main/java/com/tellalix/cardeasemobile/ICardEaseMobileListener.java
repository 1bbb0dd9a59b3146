/*
 * Callbacks that report a transaction's progress, ask the merchant to decide on voice referrals,
 * signatures, ID checks, forced acceptance and partial approvals, and deliver the outcome of each
 * kind of transaction together with the errors found.
 */
package com.tellalix.cardeasemobile;

import java.util.List;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.TransactionErrorCode;

/**
 * Receives the progress, the merchant's decisions asked for and the results of transactions.
 */
public interface ICardEaseMobileListener {

	void progressUpdated(ProcessUpdate processUpdate);

	/**
	 * The authorisation code got by phone must be one to six letters and digits, the rule
	 * CardEaseMobileUtils.validateVoiceReferralCode enforces.
	 */
	void voiceReferral(boolean operatorPinRequired, String telephoneNumber, boolean idRequired);

	void verifySignature(boolean signatureRequired, boolean onPinPad, boolean operatorPinRequired, ReceiptData receiptData);

	void verifyID(boolean operatorPinRequired);

	void forceAcceptance(boolean operatorPinRequired);

	void deferredAuthorization(boolean online, boolean approved, DeferredAuthorizationReason reason);

	void confirmPartialApproval(String amount, boolean operatorPinRequired);

	void standaloneTransactionCompleted(StandaloneTransactionResult result, List<CardEaseMobileErrorCode> errors);

	void cardDetails(String pan, String expiryDate, String cardholderName, boolean manualEntry, List<CardEaseMobileErrorCode> errors);

	/**
	 * Refunds, test checks and closes report only TransactionErrorCode lists, while the
	 * standalone, card detail, cash and cheque callbacks take the wider CardEaseMobileErrorCode.
	 */
	void refundCompleted(TransactionResult result, List<TransactionErrorCode> errors);

	void cashTransactionCompleted(TransactionResult result, List<CardEaseMobileErrorCode> errors);

	void chequeTransactionCompleted(TransactionResult result, List<CardEaseMobileErrorCode> errors);

	void testCheckComplete(boolean success, List<TransactionErrorCode> errors);

	void closeTransactionCompleted(boolean success, String cardEaseReference, List<TransactionErrorCode> errors);
}
