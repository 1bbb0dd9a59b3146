package com.tellalix;

/**
 * The answer the merchant got on a voice referral call.
 */
public enum VoiceReferralResult
{
	Approved,
	Declined
}
