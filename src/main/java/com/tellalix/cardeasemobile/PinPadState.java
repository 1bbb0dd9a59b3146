/*
 * Lists the states the pin pad state machine can occupy while it runs commands: idle, start,
 * completion and termination, card entry, EMV and contactless starts, and request and Complete
 * pairs for online authorisation, confirmation, void, offline and voice referral notices,
 * signature and ID checks, clock sync, file and configuration updates, key status, gratuity and
 * partial approval.
 */
package com.tellalix.cardeasemobile;

/**
 * Possible states of the PinPad state machine while moving
 * through commands.
 */
enum PinPadState {
    Idle,
    Start,
    Complete,
    Terminate,
    Close,
    Restart,
    CardSwiped,
    CardInserted,
    AmountConfirmation,
    AmountConfirmed,
    StartEMV,
    EMVFallback,
    ContactlessStart,
    ContactlessFallforward,
    OnlineAuthorisation,
    OnlineAuthorisationComplete,
    OnlineConfirmation,
    OnlineConfirmationComplete,
    OnlineVoid,
    OnlineVoidComplete,
    OfflineNotification,
    OfflineNotificationComplete,
    SignatureVerification,
    SignatureVerificationComplete,
    VoiceReferral,
    VoiceReferralComplete,
    VoiceReferralNotification,
    VoiceReferralNotificationComplete,
    IdVerification,
    IdVerificationComplete,
    SystemClockCheck,
    SystemClockUpdate,
    SystemClockUpdateComplete,
    GetFileVersions,
    VerifyFileVersions,
    ConfigUpdateCheck,
    ConfigurationFileUpdate,
    ConfigUpdateVerification,
    ConfigurationFileUpdateComplete,
    TransactionConfiguration,
    LanguageSelection,
    SoftwareFileUpdate,
    KeyStatusCheck,
    KeyStatusCheckComplete,
    StartGratuity,
    RequestGratuity,
    GratuityComplete,
    PartialApprovalConfirmation,
    PartialApprovalConfirmationComplete
}
