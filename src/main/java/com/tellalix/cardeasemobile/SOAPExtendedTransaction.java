package com.tellalix.cardeasemobile;

/**
 * Detail for a single transaction, adding result, state, settlement, card and refund/void flags to
 * the base transaction fields.
 */
public class SOAPExtendedTransaction extends SOAPTransaction
{
	private ResultID resultID;
	private StateID stateID;
	private SettlementStateID settlementID;
	private String userReference;
	private CardSchemeID cardSchemeID;
	private CardTypeID cardTypeID;
	private TransactionTypeID transactionTypeID;
	private double amountRefunded;
	private String expiryDate;
	private boolean refundable;
	private boolean voidable;

	/**
	 * amountRefunded arrives as an int and is widened to double on assignment, while
	 * amountTransacted is already a double. dateTimeLocal, the last parameter, goes to the base
	 * class with the other shared fields.
	 */
	SOAPExtendedTransaction(String guid, String dateTimeUTC, String currencyAlpha, int currencyValue,
		double amountTransacted, String last4PAN, ResultID resultID, StateID stateID,
		SettlementStateID settlementID, String userReference, CardSchemeID cardSchemeID, CardTypeID cardTypeID,
		TransactionTypeID transactionTypeID, int amountRefunded, String expiryDate, boolean refundable,
		boolean voidable, String dateTimeLocal)
	{
		super(guid, dateTimeUTC, currencyAlpha, currencyValue, amountTransacted, last4PAN, dateTimeLocal);
		this.resultID = resultID;
		this.stateID = stateID;
		this.settlementID = settlementID;
		this.userReference = userReference;
		this.cardSchemeID = cardSchemeID;
		this.cardTypeID = cardTypeID;
		this.transactionTypeID = transactionTypeID;
		this.amountRefunded = amountRefunded;
		this.expiryDate = expiryDate;
		this.refundable = refundable;
		this.voidable = voidable;
	}

	/**
	 * Leaves every field at its default: null references, 0.0 for the refund amount and false for
	 * refundable and voidable.
	 */
	SOAPExtendedTransaction()
	{
	}

	/**
	 * The Result ID token for the Transaction.
	 */
	public ResultID getResultID()
	{
		return resultID;
	}

	/**
	 * The State ID token for the Transaction.
	 */
	public StateID getStateID()
	{
		return stateID;
	}

	/**
	 * The Settlement Status ID token for the Transaction.
	 */
	public SettlementStateID getSettlementID()
	{
		return settlementID;
	}

	/**
	 * An optional reference to apply to the Transaction.
	 */
	public String getUserReference()
	{
		return userReference;
	}

	/**
	 * The type of Card Scheme.
	 */
	public CardSchemeID getCardSchemeID()
	{
		return cardSchemeID;
	}

	/**
	 * The type of Card.
	 */
	public CardTypeID getCardTypeID()
	{
		return cardTypeID;
	}

	/**
	 * The Transaction Type ID Token for the Transaction
	 */
	public TransactionTypeID getTransactionTypeID()
	{
		return transactionTypeID;
	}

	/**
	 * The amount refunded against the Transaction
	 */
	public double getAmountRefunded()
	{
		return amountRefunded;
	}

	/**
	 * The expiry date of the card
	 */
	public String getExpiryDate()
	{
		return expiryDate;
	}

	/**
	 * Indicates whether the Transaction is refundable
	 */
	public boolean isRefundable()
	{
		return refundable;
	}

	/**
	 * Indicates whether the Transaction can be voided
	 */
	public boolean isVoidable()
	{
		return voidable;
	}
}
