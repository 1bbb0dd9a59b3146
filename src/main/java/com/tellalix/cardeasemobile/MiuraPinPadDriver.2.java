package com.tellalix.cardeasemobile;
import android.location.Location;
import android.util.Log;
import android.util.Pair;
import com.tellalix.CardEaseXMLRequestException;
import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import com.tellalix.RequestType;
import com.tellalix.VoiceReferralResult;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

class MiuraPinPadDriver extends PinPad {
    private int counter;
    private ArrayList<String> p2peFiles;
    private ArrayList<String> validationFiles;
    private ArrayList<String> versionLines;
    private int fileIndex;
    private CardEaseMobileErrorCode lastErrorCode;
    private int configFileIndex;
    private boolean idleMessageScheduled;
    private String transactionReference;
    private CardEaseMobileAmountTypeEnum amountType;
    private long gratuityAmount;
    private String amountText;
    private Location location;
    private String cardholderName;
    private volatile MessageExchange messageExchange;
    private Hashtable<String, ArrayList<Integer>> ctlvData;
    private String currentDisplayText;
    private String dukptKsn;
    private ArrayList<ICCTag> iccTags;
    private String[] fileNames = {"suggested-iksn.txt", "prod-sign.crt", "terminal.crt", "temp-keyload.crt"};
    private Flags configFlags = new Flags();
    private PropertyDatabase offlineTransactionStore;
    private volatile Vector<Object> actionQueue;
    private BaseChannel pinPadConnection;

    private static final String CHECKING_DEVICE_MESSAGE = "Checking Device\nInformation\n";
    private static final String MSG_UPDATING_SECURITY = "Updating Security\nConfiguration...\n";
    private static final String INITIALISING_SECURITY_MESSAGE = "Initialising Security\nConfiguration\n";
    private static final String CHECKING_SECURITY_MESSAGE = "Checking Security\nConfiguration\n";
    private static final String UPDATE_COMPLETE_MESSAGE = "Update Complete\n";

    static enum MessageType {
        MessageTypeEmpty, MessageTypeResponse, MessageTypeUnsolicited
    }

    private class Message {
        private ArrayList<Integer> data;
        private MessageType messageType;

        Message(ArrayList<Integer> pData, MessageType pMessageType) {
            data = pData;
            messageType = pMessageType;
        }
    }

    /**
     * Builds the tag list and extra request properties from the tags read off the device. With no
     * stored tags both lists come back empty, and the missing-tag and capability steps are
     * skipped.
     */
    Pair<List<ICCTag>, List<ExtendedProperty>> collectTagsAndProperties() {
        ArrayList<ICCTag> iccTags = new ArrayList();
        List<ExtendedProperty> additionalProperties = new ArrayList();
        Hashtable<String, ICCTag> tagLookup = new Hashtable();
        String tagID;
        if (this.iccTags != null && this.iccTags.size() > 0) {
            Iterator it = this.iccTags.iterator();
            while (it.hasNext()) {
                ICCTag iccTag = (ICCTag) it.next();
                tagID = iccTag.getID();
                // The renamed tag still goes into the lookup and the list, so its lookup key
                // becomes the new name in lower case.
                if (tagID.equalsIgnoreCase("0xdfae02")) {
                    iccTag.setID("EncryptedCardDetails");
                } else if (tagID.equalsIgnoreCase("0xdfae03")) {
                    additionalProperties.add(new ExtendedProperty("dukptproduct", "MI01"));
                    additionalProperties.add(new ExtendedProperty("dukptksn", iccTag.getValue().toUpperCase(Locale.US)));
                    continue;
                } else if (tagID.equalsIgnoreCase("0xdfae5a")) {
                    continue;
                } else if (tagID.equalsIgnoreCase("0xDFAE04") && (configFlags.flags & 2) == 2) {
                    this.checkList.onlinePinEntered = true;
                    additionalProperties.add(new ExtendedProperty("onlinepin-type", "DUKPT"));
                    additionalProperties.add(new ExtendedProperty("onlinepin-product", "MI01"));
                    additionalProperties.add(new ExtendedProperty("onlinepin-block", iccTag.getValue().toUpperCase(Locale.US)));
                    continue;
                } else if (tagID.equalsIgnoreCase("0xDFAE05")) {
                    additionalProperties.add(new ExtendedProperty("onlinepin-dukptksn", iccTag.getValue().toUpperCase(Locale.US)));
                    continue;
                } else if (tagID.equalsIgnoreCase("0xdfae57")) {
                    this.pan = iccTag.getValue().toUpperCase(Locale.US);
                    continue;
                } else if (tagID.equalsIgnoreCase("0xdfae6b")) {
                    this.pan = iccTag.getValue().toUpperCase(Locale.US);
                }
                // The lookup keys are lower case, which is why addMissingTags tests for "0x95" and
                // "0x9f03" in lower case.
                tagLookup.put(iccTag.getID().toLowerCase(Locale.getDefault()), iccTag);
                iccTags.add(normaliseTag(iccTag));
            }
            // Magstripe transactions get no filler tags and no terminal capability changes.
            if (interfaceType != PinPad.InterfaceType.ContactMag) {
                iccTags = addMissingTags(tagLookup, iccTags);
                applyTerminalCapabilities(iccTags, properties);
            }
        }
        return new Pair(iccTags, additionalProperties);
    }

    /**
     * Adds zero-filled 0x95 and 0x9F03 tags only when the device did not supply them, so a tag
     * already present is never duplicated.
     */
    private ArrayList<ICCTag> addMissingTags(Hashtable<String, ICCTag> theTags, ArrayList<ICCTag> theList) {
        if (!theTags.containsKey("0x95")) {
            theList.add(new ICCTag("0x95", "0000000000"));
        }
        if (!theTags.containsKey("0x9f03")) {
            theList.add(new ICCTag("0x9F03", "000000000000"));
        }
        return theList;
    }

    /**
     * Single-slot hand-off between the thread that reads from the device and the driver thread. A
     * second put blocks until the first message is taken.
     */
    private class MessageExchange {
        private boolean empty = true;
        private Message message;

        Message takeMessage() {
            synchronized (this) {
                while (this.empty) {
                    // Gives up waiting when the driver is no longer ready, or when an action is
                    // queued and device comms are ready. The caller then gets null and can service
                    // the action.
                    if (!MiuraPinPadDriver.this.isReady() || (MiuraPinPadDriver.this.actionQueue.size() != 0 && MiuraPinPadDriver.this.deviceCommsReady)) {
                        break;
                    }
                    try {
                        // An interrupt is ignored and the loop checks its conditions again.
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (this.empty) {
                    return null;
                }
                // Frees the slot and wakes a producer blocked in putMessage.
                this.empty = true;
                notifyAll();
                Message message = this.message;
                return message;
            }
        }

        void putMessage(Message pMessage) {
            synchronized (this) {
                while (!this.empty) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                this.empty = false;
                this.message = pMessage;
                Log.d("MiuraPinPad", "Message:setMessage");
                notifyAll();
            }
        }

        /**
         * Wakes waiters without delivering a message, so takeMessage re-checks readiness and the
         * action queue.
         */
        synchronized void stopWait() {
            Log.d("MiuraPinPad", "Message:stopWait");
            notifyAll();
        }
    }

    /**
     * Bit 2 of the config flags is the same bit that gates online-PIN handling in
     * collectTagsAndProperties. Debit-only setups without it terminate with an error. With neither
     * credit nor debit supported, the state is left unchanged.
     */
    private void routeCreditOrDebitSelection() {
        if (this.properties.isCreditSupported() && this.properties.isDebitSupported()) {
            if ((this.configFlags.flags & 2) == 2) {
                setState(ProcessState.StateRequestCreditOrDebitSelection);
            } else {
                setState(ProcessState.StateCreditOrDebitSelectionCompleted);
            }
        } else if (this.properties.isCreditSupported()) {
            setState(ProcessState.StateCreditOrDebitSelectionCompleted);
        } else if (this.properties.isDebitSupported()) {
            if ((this.configFlags.flags & 2) == 2) {
                this.checkList.debitSelected = true;
                setState(ProcessState.StateCreditOrDebitSelectionCompleted);
                return;
            }
            this.errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.OnlinePINKeyMissingForMagstripeDebit);
            setState(ProcessState.StateTerminate);
        }
    }

    private void handleAction(PinPadAction pPinPadAction) {
        switch (pPinPadAction.getType()) {
            case ActionTypeStartTransaction:
                Log.d("MiuraPinPad", "Action: StartTransaction");
                resetTransaction();
                setState(ProcessState.StateStart);
                return;
            case ActionTypeCloseConnection:
                setState(ProcessState.StateCloseConnection);
                return;
            case ActionTypeCheckConfiguration:
                Log.d("MiuraPinPad", "Action: CheckConfiguration");
                setState(ProcessState.StateGetSoftwareVersion);
                return;
            case ActionTypeSetIdle:
                Log.d("MiuraPinPad", "Action: SetIdle");
                setState(ProcessState.StateIdle);
                return;
            case ActionTypeNotifyRebootingDevice:
                if (this.idleMessageScheduled) {
                    notifyRebooting(true);
                }
                return;
            case ActionTypeOnlineAuthorisation:
                performOnlineAuthorisation();
                setState(ProcessState.StateOnlineAuthComplete);
                return;
            case ActionTypeOnlineConfirmation:
                Log.d("MiuraPinPad", "Action: OnlineConfirmation");
                completeActionRequest(PinPadAction.ActionType.ActionTypeOnlineConfirmation);
                setState(ProcessState.StateOnlineConfComplete);
                return;
            case ActionTypeOnlineVoid:
                Log.d("MiuraPinPad", "Action: OnlineVoid");
                completeActionRequest(PinPadAction.ActionType.ActionTypeOnlineVoid);
                setState(ProcessState.StateOnlineVoidComplete);
                return;
            case ActionTypeOfflineNotification:
                Log.d("MiuraPinPad", "Action: OfflineNotification");
                completeActionRequest(PinPadAction.ActionType.ActionTypeOfflineNotification);
                setState(ProcessState.StateOfflineNotificationComplete);
                return;
            case ActionTypeDeferredAuthorizationNotification:
                Log.d("MiuraPinPad", "Action: DeferredAuthorizationNotification");
                completeActionRequest(PinPadAction.ActionType.ActionTypeDeferredAuthorizationNotification);
                setState(ProcessState.StateDeferredAuthorizationNotificationComplete);
                return;
            case ActionTypeGetCardDetails:
                Log.d("MiuraPinPad", "Action: Get Card Details");
                resetTransaction();
                this.checkList.getCardDetailsOnly = true;
                setState(ProcessState.StateGetCardDetails);
                return;
            case ActionTypeGetNextP2PEFile:
                // The index moves forward before the state is entered, so that state reads the
                // next file.
                this.fileIndex++;
                setState(ProcessState.StateP2PEGetFile);
                return;
            case ActionTypeGetNextConfigValidationFile:
                this.configFileIndex++;
                setState(ProcessState.StateConfigValidationValidationGetFile);
                return;
            case ActionTypeVoiceReferralNotification:
                Log.d("MiuraPinPad", "Action: ActionTypeVoiceReferralNotification");
                completeActionRequest(PinPadAction.ActionType.ActionTypeVoiceReferralNotification);
                setState(ProcessState.StateVoiceReferralNotificationComplete);
                return;
            // Only acts while the transaction is cancellable. completeActionRequest clears that
            // flag, so a terminate that arrives during a server request is ignored.
            case ActionTypeMerchantTerminate:
                Log.d("MiuraPinPad", "Action: ActionTypeCancelTransaction");
                if (this.checkList.cancellable) {
                    this.errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.MerchantTerminatedTransaction);
                    this.checkList.merchantTerminated = true;
                    if (this.checkList.commandInProgress) {
                        // Clears any pending actions so the abort is the next thing taken from the
                        // queue.
                        this.actionQueue.clear();
                        this.actionQueue.add(abortCommand());
                        return;
                    }
                    return;
                }
                return;
            case ActionTypeVoiceReferralCallback:
                Log.d("MiuraPinPad", "Action: ActionTypeVoiceReferralCallback");
                runVoiceReferral();
                return;
            case ActionTypeSignatureVerificationCallback:
                Log.d("MiuraPinPad", "Action: ActionTypeSignatureVerificationCallback");
                runSignatureVerification();
                return;
            case ActionTypePartialApprovalCallback:
                Log.d("MiuraPinPad", "Action: ActionTypePartialApprovalCallback");
                runPartialApprovalConfirmation();
                return;
            case ActionTypeForcedAcceptanceCallback:
                Log.d("MiuraPinPad", "Action: ActionTypeForcedAcceptanceCallback");
                runForcedAcceptance();
                return;
            case ActionTypeDeferredAuthCallback:
                Log.d("MiuraPinPad", "Action: ActionTypeDefferedAuthCallback");
                runDeferredAuthorization();
                return;
            case ActionTypeIdVerificationCallback:
                Log.d("MiuraPinPad", "Action: ActionTypeIdVerificationCallback");
                runIdVerification();
                return;
            default:
                return;
        }
    }

    /**
     * Builds and sends the server request for one post-authorisation action. If the result is
     * FAILED and the rules allow it, the request is also stored for later delivery.
     */
    private void completeActionRequest(PinPadAction.ActionType pActionType) {
        this.checkList.cancellable = false;
        // An aborted transaction's offline notification is never built or stored, and the voice
        // referral approval is reset.
        if (this.checkList.transactionAborted && pActionType == PinPadAction.ActionType.ActionTypeOfflineNotification) {
            this.checkList.voiceReferralApproved = false;
            return;
        }
        addCvmResultsTag();
        Pair<List<ICCTag>, List<ExtendedProperty>> collectTagsAndProperties = collectTagsAndProperties();
        List<ICCTag> iccTags = collectTagsAndProperties.first;
        List<ExtendedProperty> reqProperties = collectTagsAndProperties.second;
        if (this.signature != null) {
            reqProperties.add(new ExtendedProperty("signature-image", signature.getEncodedImage()));
            reqProperties.add(new ExtendedProperty("signature-image-media-type", "image/png"));
        }
        // The magstripe DUKPT KSN is attached only for ContactMag, only when a KSN is present, and
        // never to voice referral requests.
        if (!(pActionType == PinPadAction.ActionType.ActionTypeVoiceReferralNotification || this.interfaceType != PinPad.InterfaceType.ContactMag || this.dukptKsn == null || this.dukptKsn.length() <= 0)) {
            reqProperties.add(new ExtendedProperty("dukptproduct", "MI01"));
            reqProperties.add(new ExtendedProperty("dukptksn", this.dukptKsn));
        }
        String strRequest;
        try {
            switch (pActionType) {
                case ActionTypeVoiceReferralNotification: {
                    VoiceReferralResult voiceReferralResult;
                    if (this.checkList.voiceReferralApproved) {
                        voiceReferralResult = VoiceReferralResult.Approved;
                    } else {
                        voiceReferralResult = VoiceReferralResult.Declined;
                    }
                    strRequest = this.requestFactory.createVoiceReferralRequest(this.cardData, voiceReferralResult, reqProperties);
                    break;
                }
                case ActionTypeOnlineConfirmation:
                    if (ConfigurationManager.INSTANCE.isExtendedConfirmationEnabled() && this.transactionType == TransactionTypeEnum.SALE) {
                        strRequest = this.requestFactory.createConfirmationRequest(this.cardData, iccTags, reqProperties, this.currentDisplayText, true, this.transactionType);
                    } else {
                        strRequest = this.requestFactory.createConfirmationRequest(this.cardData, iccTags, reqProperties, this.currentDisplayText, false, this.transactionType);
                    }
                    break;
                case ActionTypeOnlineVoid:
                    strRequest = this.requestFactory.createVoidRequest(this.cardData.getCardEaseReference(), iccTags, reqProperties, this.currentDisplayText);
                    break;
                case ActionTypeOfflineNotification:
                    if (this.checkList.forcedAcceptance) {
                        reqProperties.add(new ExtendedProperty("force-accept", "true"));
                    }
                    strRequest = buildOfflineRequest(pActionType, iccTags, reqProperties, this.currentDisplayText, this.pan);
                    break;
                case ActionTypeDeferredAuthorizationNotification:
                    strRequest = buildOfflineRequest(pActionType, iccTags, reqProperties, this.currentDisplayText, this.pan);
                    break;
                default:
                    strRequest = null;
                    break;
            }
        } catch (CardEaseXMLRequestException capturedException2) {
            this.cardResponse = new TransactionResult2();
            this.cardResponse.setResultStatus(ProcessingOutcome.FAILED);
            this.cardResponse.addTransactionError(CardEaseMobileErrorCode.TransactionErrorCode.ServerRequestError);
            return;
        } catch (TransactionException capturedException) {
            this.cardResponse = new TransactionResult2();
            this.cardResponse.setResultStatus(ProcessingOutcome.DECLINED);
            this.cardResponse.addTransactionError(capturedException.getTransactionErrorCode());
            return;
        }
        // Offline and deferred notifications are not sent when offline processing is supported
        if ((pActionType != PinPadAction.ActionType.ActionTypeOfflineNotification && pActionType != PinPadAction.ActionType.ActionTypeDeferredAuthorizationNotification
                || this.properties.isOfflineProcessingSupported())
                && (pActionType == PinPadAction.ActionType.ActionTypeOfflineNotification || pActionType == PinPadAction.ActionType.ActionTypeDeferredAuthorizationNotification)) {
            // After the outer test this branch only handles offline or deferred notifications with
            // offline processing supported. Nothing is sent, and the FAILED outcome below is what
            // isOfflineRecordable needs before it will store the request.
            if (pActionType != PinPadAction.ActionType.ActionTypeOfflineNotification && pActionType != PinPadAction.ActionType.ActionTypeDeferredAuthorizationNotification
                    || !this.properties.isOfflineProcessingSupported()) {
                this.cardResponse = new TransactionResult2();
                this.cardResponse.setResultStatus(ProcessingOutcome.DECLINED);
            } else {
                this.cardResponse = new TransactionResult2();
                this.cardResponse.setResultStatus(ProcessingOutcome.FAILED);
            }
        } else {
            this.cardResponse = this.requestFactory.sendRequest(strRequest);
            if (pActionType == PinPadAction.ActionType.ActionTypeVoiceReferralNotification) {
                // The reference and time from the voice referral response replace those on the
                // card data. The offline record below then takes its request id from that card
                // data.
                this.cardData.setCardEaseReference(this.cardResponse.getCardEaseReference());
                this.cardData.setLocalDateTime(this.cardResponse.getLocalDateTime());
            }
        }
        // strRequest is null for action types the switch does not handle, so those are never
        // stored.
        if (isOfflineRecordable(pActionType) && strRequest != null && strRequest.length() > 0) {
            String strRequestId = this.cardData != null ? this.cardData.getCardEaseReference() : null;
            OfflineTransactionRecord offlineTransactionRecord = new OfflineTransactionRecord(TransactionUtils.formatIsoDate(new Date()), this.transactionReference, CardDataUtils.longToString(this.gratuityAmount), this.amountText, this.properties.getServerUrl(), this.properties.getServerTimeout(), getOfflineRequestType(pActionType), OfflineRequest.CEMOfflineRequestState.Pending, strRequest, getAuthTypeFor(pActionType), OfflineTransactionRecord.Scope.PUBLIC, strRequestId);
            try {
                this.offlineTransactionStore.insertRecord(offlineTransactionRecord);
                this.checkList.offlineRecordStored = true;
            } catch (StorageException sart) {
                this.errorCodes.add(sart.getStorageErrorCode());
                this.checkList.offlineRecordStored = false;
            }
        }
    }

    private OfflineTransactionRecord.AuthType getAuthTypeFor(PinPadAction.ActionType pType) {
        if (pType == PinPadAction.ActionType.ActionTypeOfflineNotification) {
            return OfflineTransactionRecord.AuthType.OFFLINE;
        }
        if (pType == PinPadAction.ActionType.ActionTypeDeferredAuthorizationNotification) {
            return OfflineTransactionRecord.AuthType.DEFERRED_AUTH;
        }
        if (pType == PinPadAction.ActionType.ActionTypeVoiceReferralNotification) {
            return OfflineTransactionRecord.AuthType.VOICE_REFERRAL;
        }
        return OfflineTransactionRecord.AuthType.EMPTY;
    }

    /**
     * The order of checks matters. Only FAILED requests with offline processing enabled qualify,
     * and EMV expiry or date checks can rule out a card. Confirmations, voids and voice referrals
     * then qualify at once. Offline and deferred notifications also need the offline limit enabled
     * and loadKeyFile to accept the reference with gratuity.
     */
    private boolean isOfflineRecordable(PinPadAction.ActionType pActionType) {
        if (this.cardResponse.getResultStatus() != ProcessingOutcome.FAILED) {
            return false;
        }
        if (!this.properties.isOfflineProcessingSupported()) {
            return false;
        }
        if (this.interfaceType == PinPad.InterfaceType.ContactEMV && !validateEmvExpiry()) {
            return false;
        }
        if (this.interfaceType.isContactless() && !validateEmvDates()) {
            return false;
        }
        if (pActionType != PinPadAction.ActionType.ActionTypeOfflineNotification && pActionType != PinPadAction.ActionType.ActionTypeDeferredAuthorizationNotification) {
            return true;
        }
        if (!this.properties.isOfflineLimitEnabled()) {
            return false;
        }
        if (loadKeyFile(CardDataUtils.addToNumericString(this.transactionReference, this.gratuityAmount))) {
            return true;
        }
        return false;
    }

    private String buildOfflineRequest(PinPadAction.ActionType pCurrentAction, List<ICCTag> pIccTags, List<ExtendedProperty> reqParameters, String pCardDate, String pMaskedPan) throws CardEaseXMLRequestException, TransactionException {
        RequestType type;
        String transRef = CardDataUtils.addToNumericString(this.transactionReference, this.gratuityAmount);
        // The value built here is kept in cardholderName, and it is what the offline request
        // carries in that position.
        this.cardholderName = TransactionUtils.buildLuhnCode(TransactionUtils.formatIsoDate(new Date()), transRef, getMaskedPan());
        RequestType offlineType = RequestType.Offline;
        // A refund takes precedence over a deferred authorisation.
        if (this.transactionType == TransactionTypeEnum.REFUND) {
            type = RequestType.Refund;
        } else if (pCurrentAction == PinPadAction.ActionType.ActionTypeDeferredAuthorizationNotification) {
            type = RequestType.DeferredAuth;
        } else {
            type = offlineType;
        }
        return this.requestFactory.createOfflineRequest(type, transRef, this.amountType, CardDataUtils.longToString(this.gratuityAmount), this.amountText, pCardDate, pMaskedPan, this.cardholderName, this.checkList.tokenRequested, pIccTags, reqParameters, this.interfaceType);
    }

    /**
     * Any transaction type other than SALE follows the refund mapping. In each branch, actions not
     * matched explicitly map to the void type.
     */
    private CEMInternalOfflineRequestType getOfflineRequestType(PinPadAction.ActionType pCurrentAction) {
        if (this.transactionType == TransactionTypeEnum.SALE) {
            if (pCurrentAction == PinPadAction.ActionType.ActionTypeOfflineNotification || pCurrentAction == PinPadAction.ActionType.ActionTypeVoiceReferralNotification || pCurrentAction == PinPadAction.ActionType.ActionTypeDeferredAuthorizationNotification) {
                return CEMInternalOfflineRequestType.Sale;
            }
            if (pCurrentAction == PinPadAction.ActionType.ActionTypeOnlineConfirmation) {
                return CEMInternalOfflineRequestType.SaleConf;
            }
            return CEMInternalOfflineRequestType.SaleVoid;
        } else if (pCurrentAction == PinPadAction.ActionType.ActionTypeOfflineNotification || pCurrentAction == PinPadAction.ActionType.ActionTypeVoiceReferralNotification) {
            return CEMInternalOfflineRequestType.Refund;
        } else {
            if (pCurrentAction == PinPadAction.ActionType.ActionTypeOnlineConfirmation) {
                return CEMInternalOfflineRequestType.RefundConf;
            }
            return CEMInternalOfflineRequestType.RefundVoid;
        }
    }

    /**
     * Reads the display text, KSN and PAN from the parsed CTLV data. Missing display text fails at
     * once. A KSN or PAN left from an earlier call still satisfies the final check, because
     * neither field is cleared here.
     */
    private boolean parseCardDetails() {
        if (this.ctlvData == null || this.ctlvData.size() <= 0) {
            return false;
        }
        ArrayList<Integer> displayText = this.ctlvData.get("dfae02");
        if (displayText == null) {
            return false;
        }
        this.currentDisplayText = TlvUtils.toHexString(displayText, displayText.size()).toUpperCase(Locale.US);
        ArrayList<Integer> ksn = this.ctlvData.get("dfae03");
        if (ksn != null) {
            this.dukptKsn = TlvUtils.toHexString(ksn, ksn.size()).toUpperCase(Locale.US);
        }
        ArrayList<Integer> pan = this.ctlvData.get("dfae22");
        if (pan != null && pan.size() > 0) {
            this.pan = bytesToString(pan).toUpperCase(Locale.US);
        }
        if (this.currentDisplayText == null || this.dukptKsn == null || this.pan == null) {
            return false;
        }
        return true;
    }

    private void performOnlineAuthorisation() {
        Log.d("MiuraPinPad", "Action: OnlineAuthorisation");
        notifyProcessUpdate(ProcessUpdate.OnlineAuthorisation);
        this.cardData = this.requestFactory.processOnlineRequest(buildOnlineAuthRequest());
    }

    private OnlineRequest buildOnlineAuthRequest() {
        Pair<List<ICCTag>, List<ExtendedProperty>> tagsAndProperties = collectTagsAndProperties();
        List<ExtendedProperty> reqParam = (List) tagsAndProperties.second;
        // Same KSN rule as in completeActionRequest: ContactMag only, and only when a KSN is
        // present.
        if (!(this.interfaceType != PinPad.InterfaceType.ContactMag || this.dukptKsn == null || this.dukptKsn.length() <= 0)) {
            reqParam.add(new ExtendedProperty("dukptproduct", "MI01"));
            reqParam.add(new ExtendedProperty("dukptksn", this.dukptKsn));
        }
        this.location = CardEaseMobile.getInstance().getTransactionLocation();
        reqParam.addAll(getLocationProperties(this.location));
        String transactionReferenceWithGratuity = CardDataUtils.addToNumericString(this.transactionReference, this.gratuityAmount);
        String gratuityAmountAsString = CardDataUtils.longToString(this.gratuityAmount);
        // Location updates stop only after the location has been read for this request.
        CardEaseMobile.getInstance().stopUpdatingLocation();
        return new OnlineRequest(this.transactionType, transactionReferenceWithGratuity, this.amountType, gratuityAmountAsString, this.amountText, this.currentDisplayText, this.pan, null, this.interfaceType, (List) tagsAndProperties.first, reqParam, this.checkList.tokenRequested);
    }

    /**
     * Returns false when takeMessage gives up because the driver stopped or an action is waiting.
     * Every message goes through processList, and unsolicited ones get further handling.
     */
    private boolean waitForMessage() {
        Log.d("MiuraPinPad", "waitForMessage");
        Message msg = this.messageExchange.takeMessage();
        if (msg == null) {
            return false;
        }
        processList(msg.data, true);
        switch (msg.messageType) {
            case MessageTypeUnsolicited:
                processUnsolicited(msg.data);
                break;
        }
        return true;
    }

    /**
     * Loops until a response arrives, an abort is seen, or the driver stops being ready. It
     * returns true only when something other than loss of readiness ended the wait.
     */
    private boolean waitForResponse(PinPadCommand.CommandType pCommandType) {
        Log.d("MiuraPinPad", "waitForResponse");
        boolean waiting = true;
        while (waiting && isReady()) {
            Message msg = this.messageExchange.takeMessage();
            if (msg != null) {
                Log.d("MiuraPinPad", "received response");
                processList(msg.data, true);
                StringBuffer lsData = new StringBuffer();
                Iterator it = msg.data.iterator();
                while (it.hasNext()) {
                    lsData.append(String.format("%02x", ((Integer) it.next()).intValue()));
                }
                switch (msg.messageType) {
                    case MessageTypeResponse:
                        Log.d("MiuraPinPad", "MessageTypeResponse");
                        processResponse(pCommandType, msg.data);
                        waiting = false;
                        break;
                    case MessageTypeUnsolicited:
                        Log.d("MiuraPinPad", "MessageTypeUnsolicited:" + pCommandType.toString());
                        if (pCommandType == PinPadCommand.CommandType.CardStatus) {
                            // For CardStatus, an unsolicited message with these values at index 0
                            // and at the index after the length read from offset 1 ends the wait
                            // like a response. It is still processed as unsolicited.
                            if (((Integer) msg.data.get(0)).intValue() == 225) {
                                TlvUtils.LengthValue tagLengthValue = TlvUtils.readLength(msg.data, 1);
                                if (((Integer) msg.data.get(tagLengthValue.getLength() + 1)).intValue() == 72) {
                                    waiting = false;
                                }
                            }
                            processUnsolicited(msg.data);
                            break;
                        } else if (pCommandType != PinPadCommand.CommandType.Abort) {
                            processUnsolicited(msg.data);
                            break;
                        } else {
                            // While aborting, unsolicited messages are logged and dropped.
                            Log.d("MiuraPinPad", "Unexpected unsolicited message received during abort.");
                            break;
                        }
                    default:
                        break;
                }
            } else if (this.checkList.transactionAborted) {
                waiting = false;
            }
        }
        return waiting ? false : true;
    }

    private class ComponentCodes {
        static final String MPI_VERSION = "M000-MPI";
        static final String OS_VERSION = "M000-OS";
        static final String TEST_OS_VERSION = "M000-TESTOS";
    }
}
