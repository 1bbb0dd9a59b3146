package com.tellalix;

/**
 * Thrown when a request is invalid and so is not sent.
 */
public class CardEaseXMLRequestException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CardEaseXMLRequestException()
	{
	}

	public CardEaseXMLRequestException(String message)
	{
		super(message);
	}
}
