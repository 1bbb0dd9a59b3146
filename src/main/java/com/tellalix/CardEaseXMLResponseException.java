package com.tellalix;

/**
 * Thrown when the server's answer is not a readable reply document.
 */
public class CardEaseXMLResponseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CardEaseXMLResponseException()
	{
	}
}
