package com.tellalix;

/**
 * The message types; the MessageType element carries the constant's name.
 */
public enum RequestType
{
	Auth,
	Conf,
	DeferredAuth,
	Offline,
	PartialConfirm,
	PreAuth,
	Recurring,
	Refund,
	Test,
	Update,
	VoiceReferralNotification,
	Void
}
