package com.tellalix.cardeasemobile;

/**
 * A step for the Miura driver's writer thread that is not a device command. It is queued
 * between the commands and run by the driver when the writer reaches it.
 */
class PinPadAction {

    enum ActionType {
        ActionTypeStartTransaction,
        ActionTypeCloseConnection,
        ActionTypeCheckConfiguration,
        ActionTypeSetIdle,
        ActionTypeNotifyRebootingDevice,
        ActionTypeOnlineAuthorisation,
        ActionTypeOnlineConfirmation,
        ActionTypeOnlineVoid,
        ActionTypeOfflineNotification,
        ActionTypeDeferredAuthorizationNotification,
        ActionTypeGetCardDetails,
        ActionTypeGetNextP2PEFile,
        ActionTypeGetNextConfigValidationFile,
        ActionTypeVoiceReferralNotification,
        ActionTypeMerchantTerminate,
        ActionTypeVoiceReferralCallback,
        ActionTypeSignatureVerificationCallback,
        ActionTypePartialApprovalCallback,
        ActionTypeForcedAcceptanceCallback,
        ActionTypeDeferredAuthCallback,
        ActionTypeIdVerificationCallback
    }

    private ActionType type;

    PinPadAction(ActionType type) {
        this.type = type;
    }

    ActionType getType() {
        return type;
    }
}
