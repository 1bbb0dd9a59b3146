package com.tellalix.cardeasemobile;

/**
 * A transaction returned by the transaction history service.
 * 
 */
public class SOAPTransaction
{
	private String guid;
	private String dateAndTimeUtc;
	private String currencyAlpha;
	private int currencyCode;
	private double amount;
	private String cardDigits;
	private String dateAndTimeLocal;

	/**
	 * Sets nothing, so every field stays null, 0 or 0.0.
	 */
	SOAPTransaction()
	{

	}

	/**
	 * Dates are stored as the strings passed in, and nothing here parses or checks them.
	 * currencyCode is the numeric ISO 4217 code, e.g. 826, and currencyAlpha the letter code, e.g.
	 * GBP.
	 */
	SOAPTransaction(String guid, String dateAndTimeUtc, String currencyAlpha, int currencyCode, double amount, String cardDigits, String dateAndTimeLocal)
	{
		this.guid = guid;
		this.dateAndTimeUtc = dateAndTimeUtc;
		this.currencyAlpha = currencyAlpha;
		this.currencyCode = currencyCode;
		this.amount = amount;
		this.cardDigits = cardDigits;
		this.dateAndTimeLocal = dateAndTimeLocal;
	}

	/**
	 * The Globally Unique Identifier (GUID) for the Transaction
	 */
	public String getGUID()
	{
		return guid;
	}

	/**
	 * The date and time of the Transaction (UTC time).
	 */
	public String getDateAndTimeUtc()
	{
		return dateAndTimeUtc;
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
	 * The amount of the Transaction
	 */
	public double getAmount()
	{
		return amount;
	}

	/**
	 * The last four digits of the Card/PAN number
	 */
	public String getCardDigits()
	{
		return cardDigits;
	}

	/**
	 * The date and time of the Transaction (local time zone).
	 */
	public String getDateAndTimeLocal()
	{
		return dateAndTimeLocal;
	}
}
