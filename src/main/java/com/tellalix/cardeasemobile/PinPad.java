/*
 * Base for card reader drivers: it holds the transaction state a concrete reader fills in (card
 * data and response, PAN, tags, interface type, a large set of checklist flags) and leaves the
 * reader-specific steps abstract. Prompts and results go out as events queued on the
 * CardEaseMobile instance, while connection and check results go to their listeners, each on a new
 * thread. Shared helpers derive values from the current state: location properties, card hash,
 * reference and scheme, masked PAN, whether amount confirmation or a cashback prompt is needed,
 * and normalised ICC tags. It also reports whether the idle pending intents are still scheduled.
 */
package com.tellalix.cardeasemobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import com.tellalix.PointOfInteraction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

abstract class PinPad {
    /**
     * Types of interface supported.
     */
    protected enum InterfaceType {

        /**
         * Unknown type.
         */
        Unknown,

        /**
         * IC chip card via contact interface.
         */
        ContactEMV,

        /**
         * magnetic stripe card via contact interface.
         */
        ContactMag,

        /**
         * IC chip card via contactless interface.
         */
        ContactlessEMV,

        /**
         * magnetic stripe card via contactless interface.
         */
        ContactlessMag;

        /**
         * True only for the two contactless variants; Unknown counts as not contactless.
         */
        public boolean isContactless(){
            return this == ContactlessEMV || this == ContactlessMag;
        }
    }

    protected enum ProcessType {
        Unknown,
        Online,
        OfflineApproval,
        OfflineDecline
    }

    protected CardEaseMobileProperties properties;
    protected TransactionTypeEnum transactionType;

    /**
     * Handle PinPad initialisation and comms check
     */
    protected IPinPadConnectionListener connectionListener;
    protected IPinPadCheckListener checkListener;

    Signature signature;

    /**
     * Handle the main transaction events and errors
     */
    protected ICardEaseMobileListener transactionListener;

    /**
     * Android context
     */
    protected Context context;

    /**
     * Volatile, so a write made on one thread is seen by the others without taking the lock.
     */
    protected volatile boolean aborted;

    protected Set<CardEaseMobileErrorCode> errorCodes;

    /**
     * Information related to the current transaction
     */
    protected String pan;
    protected String encryptedPan;
    protected boolean amountConfirmed;
    protected ArrayList<ICCTag> tags;
    protected CardEaseXmlTransactionClient requestFactory;
    protected ResponseDetails cardData;
    protected TransactionResult2 cardResponse;
    protected PointOfInteraction pointOfInteraction;
    /**
     * Starts as Unknown, and while it stays Unknown isAmountConfirmationRequired applies only the
     * global confirmation setting, not the per-interface bits.
     */
    protected InterfaceType interfaceType = InterfaceType.Unknown;
    /**
     * Alarm manager for the idle timers.
     */
    protected AlarmManager alarmManager;
    /**
     * Volatile for the same cross-thread visibility as aborted.
     */
    protected volatile boolean idleTimerSet;
    protected PendingIntent idleMessageIntent;
    /**
     * The idle check methods build a fresh Intent with this action to find the pending broadcast,
     * so the action must stay identical to the one used when the alarm is scheduled.
     */
    protected static final String IDLE_MESSAGE_ACTION = "com.tellalix.cardeasemobile.gui.idleMessage";
    protected PendingIntent idleCloseIntent;
    protected static final String IDLE_CLOSE_ACTION = "com.tellalix.cardeasemobile.gui.idleClose";
    protected ProcessType processType = ProcessType.Unknown;

    /**
     * Per-transaction flags, all false by default except enabled and active, which start true; the
     * volatile fields give cross-thread visibility without the lock.
     */
    protected class TransactionCheckList {
        boolean confirmationSkipped;
        boolean cashbackPending;
        boolean cardRemovalRequested;
        boolean reversalRequired;
        volatile boolean voiceReferral;
        volatile boolean timeoutExpired;
        volatile boolean enabled = true;
        boolean idleTimeoutSet;
        boolean retryAllowed;
        boolean completionSent;
        volatile boolean onlineAuthorised;
        boolean finalised;
        boolean ratingsChecked;
        volatile boolean offlineApproved;
        boolean declineReceived;
        boolean pinRequired;
        volatile boolean pinBypassed;
        boolean signatureRequired;
        boolean scriptSent;
        boolean resultReceived;
        boolean messageDisplayed;
        volatile boolean cardHolderVerified;
        boolean pinEntered;
        boolean signatureCaptured;
        boolean amountConfirmed;
        boolean cashbackEntered;
        boolean emvCompleted;
        boolean cardRemoved;
        boolean receiptPrinted;
        boolean active = true;
        volatile boolean cancelRequested;
        boolean signatureVerified;
        boolean idVerified;
        boolean forceAccepted;
        boolean deferredAuthorizationContinued;
        boolean partialApprovalConfirmed;
        boolean transactionStarted;
        boolean transactionFinished;
        boolean onlinePinEntered;
        boolean debitSelected;
        boolean cardDetailsOnly;
        boolean cancellable;
        boolean commandInProgress;
        boolean forcedAcceptance;
        boolean offlineRecordStored;
        boolean tokenRequested;
        boolean transactionInProgress;
        boolean contactlessErrorSignalled;
        boolean online;
        boolean voidPending;
        boolean contactlessSuccessSignalled;
        boolean contactlessStatusErrorSignalled;
        boolean onlineAttempted;
        boolean deferredAuthorization;
        boolean gratuityPrompted;
        boolean creditDebitSelected;
        boolean onlinePinRequired;
        boolean swipeFallback;
        boolean authorisationAttempted;
        boolean offlineNotification;
        boolean approved;
        boolean idVerificationRequired;
        boolean commitOnFailure;
        boolean authorisationPending;
        boolean cardInserted;
        boolean contactlessFallback;
        boolean contactlessCompleted;
        boolean contactlessCancelled;
        boolean sentOnline;
        boolean voidOnFailure;
        boolean signaturePending;
        boolean deferredAuthorizationBlocked;
        boolean lowerConfidence;
        boolean iccOrSwipeRequested;
        boolean terminalRiskManagement;
        boolean refundOnlineAttempted;
        boolean contactlessAllowed;
        boolean insertPending;
        boolean offline;
    }

    /**
     * Read by isAmountConfirmationRequired (confirmationSkipped), isCashbackPromptRequired
     * (cashbackPending) and sendDeferredAuthorisation (signatureCaptured).
     */
    protected TransactionCheckList checkList = new TransactionCheckList();
    /**
     * Final, so any code that synchronizes on it for this instance always uses the same monitor.
     */
    protected final Object lock = new Object();

    /**
     * checkListener, signature and transactionType are not set here and stay null until assigned;
     * in that state notifyCheckCompleted skips its callback and isAmountConfirmationRequired
     * throws IllegalStateException unless the confirmation step is skipped.
     */
    PinPad(CardEaseMobileProperties properties, IPinPadConnectionListener connectionListener, ICardEaseMobileListener transactionListener, Context context) {
        this.properties = properties;
        this.connectionListener = connectionListener;
        this.transactionListener = transactionListener;
        this.context = context;
        pointOfInteraction = new PointOfInteraction();
    }

    void setTransactionListener(ICardEaseMobileListener transactionListener) {
        this.transactionListener = transactionListener;
    }

    Signature getSignature() {
        return signature;
    }

    /**
     * Returns an empty list when location tracking is disabled or no location is given; otherwise
     * it adds format, time, latitude, longitude, accuracy, optional altitude and source. The
     * provider name is matched case-insensitively against the GPS and network providers, and any
     * other provider is reported as Unknown.
     */
    protected List<ExtendedProperty> getLocationProperties(Location location) {
        List<ExtendedProperty> extendedProperties = new ArrayList<ExtendedProperty>();

        if (CardEaseMobile.getInstance().isTransactionLocationTrackingEnabled() && location != null) {
            String source = "Unknown";
            if (location.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                source = "Gps";
            } else if (location.getProvider().equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
                source = "Network";
            }

            // The Calendar only carries the fix time in milliseconds; the formatter below renders
            // it in UTC, whatever the device's time zone.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(location.getTime());

            //Add location details that accompany transaction
            extendedProperties.add(new ExtendedProperty("location-fix-utc-format", "yyyyMMddHHmmss"));
            // Locale.US keeps the digits ASCII, so the stamp matches the yyyyMMddHHmmss format
            // declared just above on any device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            extendedProperties.add(new ExtendedProperty("location-fix-utc", sdf.format(calendar.getTime())));
            extendedProperties.add(new ExtendedProperty("location-format", "DDD.DDDDDD")); //Decimal degrees
            // Locale.US forces a dot as the decimal separator; a latitude of 51.5 becomes
            // "51.500000", where some locales would write "51,500000".
            extendedProperties.add(new ExtendedProperty("location-latitude", String.format(Locale.US, "%.6f", location.getLatitude())));
            extendedProperties.add(new ExtendedProperty("location-longitude", String.format(Locale.US, "%.6f", location.getLongitude())));
            // The accuracy is sent under the pdop key with one decimal, so 12.34 becomes "12.3".
            extendedProperties.add(new ExtendedProperty("location-pdop", String.format(Locale.US, "%.1f", location.getAccuracy())));
            // Altitude is sent only when the fix has one, so consumers must accept a missing
            // location-altitude key.
            if (location.hasAltitude()) {
                extendedProperties.add(new ExtendedProperty("location-altitude", String.format(Locale.US, "%.1f", location.getAltitude())));
            }
            extendedProperties.add(new ExtendedProperty("location-source", source));

        }
        return extendedProperties;
    }

    protected void sendProcessUpdate(ProcessUpdate processUpdate) {
        CardEaseMobile.getInstance().queueEvent(new CardEaseEvent.ProcessUpdateEvent(processUpdate));
    }

    protected void sendReceipt(boolean isManualSig, boolean isSignatureNeeded, ReceiptData receiptDetails) {
        CardEaseMobile.getInstance().queueEvent(new CardEaseEvent.SignatureEvent(isManualSig, properties.isSignatureCaptureSupported(), isSignatureNeeded, receiptDetails));
    }

    /**
     * Queues a VoiceReferralEvent carrying the online-PIN flag, amount and currency-symbol flag;
     * the event type is not what the method name suggests.
     */
    protected void sendPinEntryResult(boolean onlinePinRequired, String amount, boolean currencySymbol) {
        CardEaseMobile.getInstance().queueEvent(new CardEaseEvent.VoiceReferralEvent(onlinePinRequired, amount, currencySymbol));
    }

    /**
     * Queues an IdVerificationEvent carrying only the operator-PIN setting.
     */
    protected void sendCardDetected() {
        CardEaseMobile.getInstance().queueEvent(new CardEaseEvent.IdVerificationEvent(properties.isOperatorPinRequiredForVerification()));
    }

    /**
     * Queues a ForcedAcceptanceEvent carrying only the operator-PIN setting.
     */
    protected void sendCardRemoved() {
        CardEaseMobile.getInstance().queueEvent(new CardEaseEvent.ForcedAcceptanceEvent(properties.isOperatorPinRequiredForVerification()));
    }

    protected void sendDeferredAuthorisation() {
        // Defaults to ConnectionFailed when no card data has arrived; once cardData exists, its
        // own deferred reason is used as it is.
        DeferredAuthorizationReason reason = DeferredAuthorizationReason.ConnectionFailed;
        if (cardData != null) {
            reason = cardData.getDeferredReason();
        }

        CardEaseMobile.getInstance().queueEvent(new CardEaseEvent.DeferredAuthorizationEvent(properties.isOperatorPinRequiredForVerification(), checkList.signatureCaptured, reason));
    }

    /**
     * Queues a PartialApprovalEvent with the message and the operator-PIN setting.
     */
    protected void sendMessage(String msg) {
        CardEaseMobile.getInstance().queueEvent(new CardEaseEvent.PartialApprovalEvent(msg, properties.isOperatorPinRequiredForVerification()));
    }

    protected void sendStandaloneResult(StandaloneTransactionResult result, Set<CardEaseMobileErrorCode> errors) {
        CardEaseMobile.getInstance().queueEvent(new CardEaseEvent.TransactionResultEvent(result, errors));
    }

    /**
     * A TransactionResultEvent with a null result carries only the error set; sendTransactionError
     * does the same with a one-element set.
     */
    protected void sendErrors(Set<CardEaseMobileErrorCode> errors) {
        CardEaseMobile.getInstance().queueEvent(new CardEaseEvent.TransactionResultEvent(null, errors));
    }

    protected void sendTransactionError(CardEaseMobileErrorCode.TransactionErrorCode errorCode) {
        Set<CardEaseMobileErrorCode> errors = new HashSet<CardEaseMobileErrorCode>();
        errors.add(errorCode);
        CardEaseMobile.getInstance().queueEvent(new CardEaseEvent.TransactionResultEvent(null, errors));
    }

    /**
     * Queues a CardDetailsEvent with three message strings, a flag and the error set.
     */
    protected void sendWarning(String message1, String message2, String message3, boolean flag, Set<CardEaseMobileErrorCode> errors) {
        CardEaseMobile.getInstance().queueEvent(new CardEaseEvent.CardDetailsEvent(message1, message2, message3, flag, errors));
    }

    /**
     * Each notify method starts its own thread, so the caller never waits for the listener; two
     * calls made close together can reach the listener in either order. A null listener means
     * nothing runs.
     */
    protected void notifyConnected(final boolean connected, final CardEaseMobileErrorCode.PortCommsConnectionErrorCode errorCode) {
        if (connectionListener != null){
            new Thread(){
                @Override
                public void run(){
                    connectionListener.connected(connected, errorCode);
                }
            }.start();
        }
    }

    protected void notifyUpdatingConfiguration() {
        if (connectionListener != null){
            new Thread(){
                @Override
                public void run(){
                    connectionListener.updatingConfiguration();
                }
            }.start();
        }
    }

    protected void notifyInitialisationCompleted(final boolean success, final CardEaseMobileErrorCode error) {
        if (connectionListener != null){
            new Thread(){
                @Override
                public void run(){
                    connectionListener.initialisationCompleted(success, error);
                }
            }.start();
        }
    }

    protected void notifyRebooting(final boolean restarting) {
        if (connectionListener != null){
            new Thread(){
                @Override
                public void run(){
                    connectionListener.rebootingDevice(restarting);
                }
            }.start();
        }
    }

    protected void notifyDisconnected() {
        if (connectionListener != null){
            new Thread(){
                @Override
                public void run(){
                    connectionListener.disconnected();
                }
            }.start();
        }
    }

    /**
     * When success is true, the configuration dirty flag is cleared on the caller's thread before
     * the listener thread starts. It is cleared even if no check listener is set.
     */
    protected void notifyCheckCompleted(final boolean success, final CardEaseMobileErrorCode.PortCommsConnectionErrorCode errorCode) {
        // A successful check clears the pin pad check that choosing the pin pad required.
        if (success) {
            ConfigurationManager.INSTANCE.setConfigurationDirty(false);
        }

        if (checkListener != null){
            new Thread(){
                @Override
                public void run(){
                    checkListener.checkCompleted(success, errorCode);
                }
            }.start();
        }
    }

    /**
     * Steps each concrete reader implements; the shared helpers below rely on the fields these
     * steps fill in (cardData, cardResponse, pan, encryptedPan, interfaceType, transactionType).
     */
    abstract void close();

    abstract void initialise(CardEaseMobileProperties properties) throws PinpadCommandException;

    abstract void displayMessage(String message, int duration) throws PinpadCommandException;

    abstract void startTransaction(String amount, CardEaseMobileAmountTypeEnum amountType,
                                   String paymentType, TransactionTypeEnum type, CardEaseMobileProperties properties)
            throws ConfigurationException;

    abstract void completeTransaction(boolean transactionSuccessful, String responseData) throws TransactionException;

    abstract void handleCardResponse(boolean cardHolderVerified, String sigData, String cardRef) throws TransactionException;

    abstract boolean verifySignature(Signature signature);

    abstract void cancel();

    abstract void onAuthorisationResult(boolean transactionSuccessful, String resultData) throws TransactionException;

    abstract void onVoidResult(boolean transactionSuccessful, String resultData) throws TransactionException;

    abstract boolean isReady();

    abstract void startPinEntry() throws PinpadCommandException;

    abstract void onPinEntryResult(boolean success, String pinBlock) throws TransactionException;

    abstract void finishTransaction() throws PinpadCommandException;

    abstract void onRefundResult(boolean transactionSuccessful, String responseData) throws TransactionException;

    /**
     * FLAG_NO_CREATE makes getBroadcast return null instead of creating an intent, so the result
     * is true only while a broadcast with request code 0 and the idle-close action still exists; a
     * null idleCloseIntent returns false without asking the system.
     */
    protected boolean isIdleCloseScheduled() {
        if (idleCloseIntent != null) {
            return PendingIntent.getBroadcast(context,
                    0,
                    new Intent(IDLE_CLOSE_ACTION),
                    PendingIntent.FLAG_NO_CREATE) != null;
        } else {
            return false;
        }
    }

    /**
     * Same check as isIdleCloseScheduled, for the idle-message action and idleMessageIntent.
     */
    protected boolean isIdleMessageScheduled() {
        if (idleMessageIntent != null) {
            return PendingIntent.getBroadcast(context,
                    0,
                    new Intent(IDLE_MESSAGE_ACTION),
                    PendingIntent.FLAG_NO_CREATE) != null;
        } else {
            return false;
        }
    }

    /**
     * Prefers the hash from cardData and falls back to cardResponse; returns null when neither has
     * one. Both cases are tagged with Platform scope and source.
     */
    protected CardHash getCardHash() {
        //retrieve card hash
        if (cardData != null && cardData.getCardHash() != null) {
            return new CardHash(cardData.getCardHash(), CardHash.Scope.Platform, CardHash.Source.Platform);
        } else if (cardResponse != null && cardResponse.getCardHash() != null) {
            return new CardHash(cardResponse.getCardHash(), CardHash.Scope.Platform, CardHash.Source.Platform);
        }

        return null;
    }

    /**
     * Unlike getCardHash, a non-null cardData always wins even when its reference is null;
     * cardResponse is consulted only when cardData itself is null.
     */
    protected String getCardReference() {
        //retrieve card reference
        if (cardData != null) {
            return cardData.getCardReference();
        } else if (cardResponse != null) {
            return cardResponse.getCardReference();
        }

        return null;
    }

    /**
     * Only SALE and REFUND are allowed; any other type throws IllegalStateException. Before a card
     * is presented (Unknown interface) only the global confirmation applies.
     */
    protected boolean isAmountConfirmationRequired() {
        // Checked before the transaction type, so a skipped confirmation returns false even for
        // types that would otherwise throw.
        if (checkList.confirmationSkipped) {
            return false;
        }

        FlagSet config;
        // A null transactionType matches neither branch and also reaches the throw.
        if (transactionType == TransactionTypeEnum.SALE) {
            config = properties.getSaleAmountConfirmation();
        } else if (transactionType == TransactionTypeEnum.REFUND) {
            config = properties.getRefundAmountConfirmation();
        } else {
            throw new IllegalStateException("AmountConfirmationRequired - Unknown transaction type");
        }

        // config.bits is a bitmask per interface: 1 contact EMV, 2 contact mag, 4 contactless
        // EMV, 8 contactless mag. For example, flags 5 requires confirmation for contact EMV and
        // contactless EMV only. Global confirmation also forces it for sales on every interface.
        switch (interfaceType) {
            case ContactEMV:
                return ((config.bits & 1) == 1) ||
                        (ConfigurationManager.INSTANCE.isConfirmationEnabled() && transactionType == TransactionTypeEnum.SALE);
            case ContactMag:
                return ((config.bits & 2) == 2) ||
                        (ConfigurationManager.INSTANCE.isConfirmationEnabled() && transactionType == TransactionTypeEnum.SALE);
            case ContactlessEMV:
                return ((config.bits & 4) == 4) ||
                        (ConfigurationManager.INSTANCE.isConfirmationEnabled() && transactionType == TransactionTypeEnum.SALE);
            case ContactlessMag:
                return ((config.bits & 8) == 8) ||
                        (ConfigurationManager.INSTANCE.isConfirmationEnabled() && transactionType == TransactionTypeEnum.SALE);
            case Unknown:
                return ConfigurationManager.INSTANCE.isConfirmationEnabled() && transactionType == TransactionTypeEnum.SALE;
            default:
                throw new IllegalStateException("AmountConfirmationRequired - Unknown transaction interface");
        }
    }

    protected boolean isCashbackPromptRequired() {

        // True only for a SALE with global confirmation enabled and no cashback already pending;
        // it reads the same global flag as amount confirmation.
        return ConfigurationManager.INSTANCE.isConfirmationEnabled() && transactionType == TransactionTypeEnum.SALE && !checkList.cashbackPending;
    }

    /**
     * The order is encryptedPan, then pan (masked as track 2 data), then the PAN from cardData
     * returned unchanged; it returns null when none is present.
     */
    protected String getMaskedPan(){
        if (encryptedPan != null) {
            return CardDataUtils.maskPan(encryptedPan, 6);
        }  else if (pan != null) {
            return CardDataUtils.maskTrack2Pan(pan, 6);
        } else if (cardData != null) {
            return cardData.getPan();
        } else {
            return null;
        }
    }

    protected CardSchemeIdEnum getCardScheme(){
        // A scheme id is used only if it is numeric: "07" gives fromCode(7), while a non-numeric
        // id such as "AB" drops through to the next source.
        if (cardData != null && cardData.getCardSchemeId() != null && CardEaseMobileUtils.isNumeric(cardData.cardSchemeId)) {
            return CardSchemeIdEnum.fromCode(Integer.parseInt(cardData.getCardSchemeId()));
        } else if (cardResponse != null && cardResponse.getCardSchemeId() != null && CardEaseMobileUtils.isNumeric(cardResponse.cardSchemeId)) {
            return CardSchemeIdEnum.fromCode(Integer.parseInt(cardResponse.cardSchemeId));
        }else {
            // As a last resort the scheme is parsed from the masked PAN; when there is no PAN or
            // parsing returns null, the result is OTHER.
            String credCardNumber = getMaskedPan();
            CardSchemeIdEnum id = CardSchemeIdEnum.OTHER;
            if (credCardNumber != null) {
                CardSchemeID cardSchemeID = CardSchemeID.parse(credCardNumber);
                if (cardSchemeID != null) {
                    id = CardSchemeIdEnum.fromCode(cardSchemeID.getCardSchemeID());
                }
            }
            return id;
        }
    }

    /**
     * A null tag, or a tag with a null id, is returned as the same object; otherwise a new ICCTag
     * is built.
     */
    protected ICCTag normaliseTag(ICCTag inTag) {
        if (inTag == null || inTag.getID() == null) {
            return inTag;
        }
        String tagId = inTag.getID();
        // "0x9f02" becomes "0x9F02" with the prefix kept lower case, while "9f02" becomes "9F02".
        // "0X9f02" has no lower-case "0x", so it takes the else branch and becomes "0X9F02".
        if (tagId.contains("0x")) {
            tagId = String.format("0x%s", tagId.replace("0x", "").toUpperCase(Locale.US));
        } else {
            tagId = tagId.toUpperCase(Locale.US);
        }
        String value = inTag.getValue();
        // Only the value's case changes; a null value passes through as null.
        if (value != null) {
            value = value.toUpperCase(Locale.US);
        }
        return new ICCTag(tagId, value);
    }
}
