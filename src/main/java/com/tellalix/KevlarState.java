package com.tellalix;

/**
 * How far a reliable (announced) exchange got, in order.
 */
public enum KevlarState
{
	None,
	TransactionRequestSent,
	TranasctionResponseReceived,
	ResponseNotificationSent,
	ResponseNotificationComplete
}
