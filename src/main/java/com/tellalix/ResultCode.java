package com.tellalix;

/**
 * The outcome a reply reports; Empty when it reports none.
 */
public enum ResultCode
{
	Empty,
	Approved,
	Declined,
	PartialApproval,
	TestOK,
	VoiceReferralRequired
}
