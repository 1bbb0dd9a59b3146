package com.tellalix;

/**
 * Thrown when the server could not be reached or its answer could not be read. When a reliable
 * exchange may have left a transaction on the server, recoveryAction says what to do with it and
 * operationReference names it.
 */
public class CardEaseXMLCommunicationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RecoveryAction recoveryAction = RecoveryAction.None;

	public String operationReference;

	public CardEaseXMLCommunicationException(String message)
	{
		super(message);
	}

	public CardEaseXMLCommunicationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CardEaseXMLCommunicationException(String message, String operationGuid, RecoveryAction recoveryAction)
	{
		super(message);
		this.operationReference = operationGuid;
		this.recoveryAction = recoveryAction;
	}
}
