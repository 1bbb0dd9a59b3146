package com.tellalix;

/**
 * What to do about a reliable exchange that failed part way: Void when the server may hold a
 * transaction that the client never completed.
 */
public enum RecoveryAction
{
	None,
	Void;

	public static RecoveryAction getRecoveryAction(RequestType requestType, Response response, KevlarState state)
	{
		// A Void is never voided again, and a non-reliable type leaves nothing pending.
		if (requestType == RequestType.Void || !Client.isKevlarMessageType(requestType))
		{
			return None;
		}
		// Nothing was sent, or the server was told the answer arrived.
		if (state == null || state == KevlarState.None || state == KevlarState.ResponseNotificationComplete)
		{
			return None;
		}
		// A declined or refused request leaves no transaction to void.
		if (response != null && (response.getResultCode() == ResultCode.Declined || response.getErrors().size() > 0))
		{
			return None;
		}
		return Void;
	}
}
