package com.tellalix.cardeasemobile;

/**
 * What the SDK is busy with; a new operation starts only when Idle.
 */
enum PinPadStatus {
	Idle,
	UpdatingFromTMS,
	CheckingPinPadConfiguration,
	ConnectingToPinPad,
	GettingCardDetails,
	ProcessingTransaction,
	UpdatingPinPad
}
