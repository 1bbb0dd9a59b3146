/*
 * Enum that gives each pin pad transaction step a fixed numeric code, set by its constructor
 * argument; getCode returns that code unchanged. Because the code is stored per constant, it does
 * not depend on declaration order or on ordinal().
 */
package com.tellalix.cardeasemobile;

/**
 * A step of a transaction on the pin pad, reported to the listener. getCode() is the number
 * callers show and switch on (8001 to 8040; 8038 is not used).
 */
public enum ProcessUpdate {
	/**
	 * Up to PartialApprovalConfirmationCompleted, each code is ordinal() + 8001. For example,
	 * SmartcardInserted has ordinal 3 and code 8004.
	 */
	StartingTransaction(8001),
	OnlineAuthorisation(8002),
	CardEntryPrompted(8003),
	SmartcardInserted(8004),
	SmartcardRemovePrompted(8005),
	SmartcardRemoved(8006),
	CardEntryBypassed(8007),
	CardEntryTimedOut(8008),
	CardEntryAborted(8009),
	CardSwiped(8010),
	CardSwipeError(8011),
	ApplicationSelectionStarted(8012),
	ApplicationSelectionCompleted(8013),
	PinEntryStarted(8014),
	PinEntryCompleted(8015),
	PinEntryAborted(8016),
	PinEntryBypassed(8017),
	PinEntryTimedOut(8018),
	PinEntryIncorrect(8019),
	LastPinEntry(8020),
	AmountConfirmationStarted(8021),
	AmountConfirmationCompleted(8022),
	AmountConfirmationAborted(8023),
	AmountConfirmationBypassed(8024),
	AmountConfirmationTimedOut(8025),
	SignatureVerificationStarted(8026),
	SignatureVerificationCompleted(8027),
	VoiceReferralStarted(8028),
	VoiceReferralCompleted(8029),
	GratuityStarted(8030),
	GratuityCompleted(8031),
	IdVerificationStarted(8032),
	IdVerificationCompleted(8033),
	ForcedAcceptanceStarted(8034),
	ForcedAcceptanceCompleted(8035),
	PartialApprovalConfirmationStarted(8036),
	PartialApprovalConfirmationCompleted(8037),
	/**
	 * The numbering skips 8038 here, so from this constant on each code is ordinal() + 8002:
	 * ordinal 37 gives 8039. Mapping a number back to a constant therefore has to search values()
	 * rather than index by the number.
	 */
	ProcessGetCardDetailsStarted(8039),
	ProcessGetCardDetailsCompleted(8040),
	ProcessUpdateDeferredAuthorizationStarted(8041),
	ProcessUpdateDeferredAuthorizationCompleted(8042);

	private final int code;

	ProcessUpdate(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
