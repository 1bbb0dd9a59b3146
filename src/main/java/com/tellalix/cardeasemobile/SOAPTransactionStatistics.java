package com.tellalix.cardeasemobile;

/**
 * Calculated transaction values for a given time period.
 * 
 */
public class SOAPTransactionStatistics
{
	private ResultID resultID;
	private StateID stateID;
	private TransactionTypeID transactionTypeID;
	private String currencyAlpha;
	private int currencyCode;
	private int volume;
	private double amount;

	/**
	 * Sets nothing, so every field stays null or zero.
	 */
	SOAPTransactionStatistics()
	{

	}

	/**
	 * volume and amount are stored exactly as given, and no total or average is derived here.
	 */
	SOAPTransactionStatistics(ResultID resultID, StateID stateID, TransactionTypeID transactionTypeID, String currencyAlpha,
		int currencyCode, int volume, double amount)
	{
		this.resultID = resultID;
		this.stateID = stateID;
		this.transactionTypeID = transactionTypeID;
		this.currencyAlpha = currencyAlpha;
		this.currencyCode = currencyCode;
		this.volume = volume;
		this.amount = amount;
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
	 * The Transaction Type ID Token for the Transaction
	 */
	public TransactionTypeID getTransactionTypeID()
	{
		return transactionTypeID;
	}

	/**
	 * The 3 letter ISO4217 currency alpha code (e.g.GBP, USD)
	 */
	public String getCurrencyAlpha()
	{
		return currencyAlpha;
	}

	/**
	 * The 3 digit ISO4217 currency numeric code (e.g.826, 840)
	 */
	public int getCurrencyCode()
	{
		return currencyCode;
	}

	/**
	 * The volume of the Transactions
	 */
	public int getVolume()
	{
		return volume;
	}

	/**
	 * The amount of the Transactions
	 */
	public double getAmount()
	{
		return amount;
	}
}
