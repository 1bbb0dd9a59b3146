/*
 * Gives a read-only view of one stored offline transaction, built from a database record with its
 * display date, amount, reference, public request type, state and error codes. The storage id and
 * state are package-private, so removal and resend can find the record and refuse anything not
 * Failed, while the application sees only the public getters. The public request types pair
 * one-to-one with the internal types, and fromInternalType turns a stored internal type back into
 * the public one.
 */
package com.tellalix.cardeasemobile;

import java.util.List;

/**
 * This class represents stored Offline transaction
 */

public class OfflineRequest {

	/**
	 * Database key of the backing record; removal and resend use it to check that the record
	 * exists and then to delete or fetch it.
	 */
	private int storageId;
	private String dateAndTime;
	private String amount;
	private String userReference;
	private CEMOfflineRequestType type;
	private CEMOfflineRequestState state;
	private List<CardEaseMobileErrorCode> errorCodes;

	private OfflineRequest() {
	}

	OfflineRequest(int storageId, String dateAndTime, String amount,
			String userReference, CEMOfflineRequestType type,
			CEMOfflineRequestState state,
			List<CardEaseMobileErrorCode> errorCodes) {
		this.storageId = storageId;
		this.dateAndTime = dateAndTime;
		this.amount = amount;
		this.userReference = userReference;
		this.type = type;
		this.state = state;
		this.errorCodes = errorCodes;
	}

	int getStorageId() {
		return storageId;
	}

	public String dateAndTime() {
		return dateAndTime;
	}

	public String amount() {
		return amount;
	}

	public String userReference() {
		return userReference;
	}

	public CEMOfflineRequestType type() {
		return type;
	}

	/**
	 * Package-private because the offline manager reads it to reject removal or resend of any
	 * request whose state is not Failed.
	 */
	CEMOfflineRequestState getState() {
		return state;
	}

	public List<CardEaseMobileErrorCode> errorCodes() {
		return errorCodes;
	}

	enum CEMOfflineRequestState {
		Pending, Failed
	}

	public enum CEMOfflineRequestType {
		/**
		 * Offline sale request.
		 */
		Sale(CEMInternalOfflineRequestType.Sale),
		/**
		 * Confirmation request for an offline sale.
		 */
		SaleConf(CEMInternalOfflineRequestType.SaleConf),
		/**
		 * Void of an offline sale.
		 */
		SaleVoid(CEMInternalOfflineRequestType.SaleVoid),
		/**
		 * Offline refund request.
		 */
		Refund(CEMInternalOfflineRequestType.Refund),
		/**
		 * Confirmation request for an offline Refund.
		 */
		RefundConf(CEMInternalOfflineRequestType.RefundConf),
		/**
		 * Void of an offline refund.
		 */
		RefundVoid(CEMInternalOfflineRequestType.RefundVoid);

		/**
		 * The internal constant each public constant is built with; the reverse mapping in
		 * fromInternalType uses its own switch instead of this field.
		 */
		final CEMInternalOfflineRequestType internalType;

		private CEMOfflineRequestType(CEMInternalOfflineRequestType internalType) {
			this.internalType = internalType;
		}

		/**
		 * Maps each internal constant to the public constant of the same name; any other value
		 * falls through to the RuntimeException, and a null intType makes the enum switch throw
		 * NullPointerException.
		 */
		static CEMOfflineRequestType fromInternalType(
				CEMInternalOfflineRequestType intType) {
			switch (intType) {
			case Sale:
				return CEMOfflineRequestType.Sale;
			case SaleConf:
				return CEMOfflineRequestType.SaleConf;
			case SaleVoid:
				return CEMOfflineRequestType.SaleVoid;
			case Refund:
				return CEMOfflineRequestType.Refund;
			case RefundConf:
				return CEMOfflineRequestType.RefundConf;
			case RefundVoid:
				return CEMOfflineRequestType.RefundVoid;
			}
			throw new RuntimeException(
					"Attempted to convert package private enum to public enum");
		}
	}

}
