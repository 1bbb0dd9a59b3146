package com.tellalix.cardeasemobile;
import android.util.Log;
import android.util.Pair;
import com.tellalix.ICCTag;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * This class defines the PIN pad driver used to communicate with a Miura device.
 */
class MiuraPinPadDriver extends PinPad {

    /**
     * Every prompt ends with this hint, so changing it changes all of them.
     */
    private static final String CANCEL_HINT           = "Press X to cancel";
    private static final String PROMPT_INSERT_OR_SWIPE = "Please Insert or\nSwipe Card\n\n" + CANCEL_HINT;
    /**
     * Each prompt array holds three text fragments passed together to displayThreeLinesCommand.
     */
    private static final String[] PROMPTS_INSERT_OR_SWIPE   = {
            "Insert or Swipe Card\nPress ", " for ", "\n\n" + CANCEL_HINT
    };
    private static final String[] PROMPTS_INSERT_OR_SWIPE_ANOTHER   = {
            "Insert or Swipe Card\nPress ", " for ", " with\nanother card\n" + CANCEL_HINT
    };
    private static final String[] PROMPTS_INSERT            = {
            "Please Insert Card\nPress ", " for ", "\n\n" + CANCEL_HINT
    };
    private static final String[] PROMPTS_INSERT_ANOTHER            = {
            "Please Insert Card\nPress ", " for ", " with\nanother card\n" + CANCEL_HINT
    };
    private static final String[] swipeCardPrompts         = {
            "Please Swipe Card\nPress ", " for ", "\n\n" + CANCEL_HINT
    };
    private static final String[] PROMPTS_SWIPE_ANOTHER         = {
            "Please Swipe Card\nPress ", " for ", " with\nanother card\n" + CANCEL_HINT
    };
    private static final String[] PROMPTS_GENERIC           = {
            "Press ", " for ", "\n\n\n" + CANCEL_HINT
    };
    private static final String[] PROMPTS_GENERIC_ANOTHER           = {
            "Press ", " for ", " with\nanother card\n\n" + CANCEL_HINT
    };

    /**
     * Single-slot handoff between the reader and the processing thread. At most one message is
     * held at a time.
     */
    private class MessageExchange {
        private boolean empty = true;
        private Message message;

        Message takeMessage() {
            synchronized (this) {
                // Waits only while nothing is stored, the driver is ready, and there is no queued
                // action that comms can send. If it wakes for any other reason it returns null so
                // the caller can drain actionQueue or stop. Interrupts are swallowed and the loop
                // re-checks.
                while (empty && isReady() && (actionQueue.size() == 0 || !deviceCommsReady)) {
                    try {
                        wait();
                    }
                    catch (InterruptedException e) {
                    }
                }

                if (empty) {
                    return null;
                }
                empty = true;
                // Wakes a putMessage caller blocked on the full slot.
                notifyAll();
                return message;
            }
        }

        void putMessage(Message message) {
            synchronized (this) {
                // A new message blocks until the previous one has been taken, so none is
                // overwritten.
                while (!empty) {
                    try {
                        wait();
                    }
                    catch (InterruptedException e) {
                    }
                }

                empty = false;
                this.message = message;
                Log.d("MiuraPinPad", "Message:setMessage");
                notifyAll();
            }
        }

        /**
         * Wakes takeMessage so it re-evaluates its conditions, for example after readiness changes
         * or an action is queued.
         */
        synchronized void stopWait() {
            Log.d("MiuraPinPad", "Message:stopWait");
            notifyAll();
        }

    }

    private class Flags {

        /**
         * The values are distinct bits, so flags can be combined. The no-argument constructor
         * leaves flags at 0.
         */
        private static final int FLAG_NONE = 0;
        private static final int FLAG_ONE = 1;
        private static final int FLAG_TWO = 2;
        private static final int FLAG_FOUR = 4;

        int flags;
        Flags(int flags) {
            this.flags = flags;
        }
        Flags() {
        }
    }

    private class Message {
        private ArrayList<Integer> data;
        private MessageType messageType;

        Message(ArrayList<Integer> data, MessageType messageType) {

            this.data = data;
            this.messageType = messageType;
        }
    }

    /*
     * Message type list for Miura
     */
    enum MessageType {
        MessageTypeEmpty,
        MessageTypeResponse,
        MessageTypeUnsolicited
    }

    /*
     * This state is used to identify the current state of the Miura driver. It enables the Miura
     * driver to determine which set of instructions to execute based upon which message it has
     * received from the Miura.
     */
    private volatile ProcessState currentState;

    /*
     * Software component versions reported by the PIN pad, keyed by component name.
     */
    private HashMap<String, String> softwareFileHashes;

    /*
     * Files reported by the PIN pad whose hashes are checked against the host's list.
     */
    private ArrayList<FileInfo> configFiles;

    private Hashtable<String, ArrayList<Integer>> ctlvData;

    private volatile Vector<Object> actionQueue;

    private String transactionReference;
    private long gratuityAmount;

    // Data structure to store and retrieve all tags requested on the ProcessTag Commands
    private ArrayList<ICCTag> iccTags;
    // A non-empty list means a configuration update is required
    private ArrayList<String> cardNames;
    // Set when the PIN pad reports contactless support and contactless is enabled
    private boolean cardPresent;
    /*
     * PED time and mobile time captured during the clock check.
     */
    private Pair<Date, Date> clockSync;

    private TransactionStateEnum transactionState;

    /**
     * Method that simply checks if the file hashes provided in a response match those available in
     * the host.
     *
     * @return Returns true if the check was successful, otherwise false.
     */
    boolean checkFileHashes() {
        // An empty configFiles list passes. The loop stops at the first failing file, so only one
        // update notification is sent per call.
        for (FileInfo configFile : configFiles) {
            /*
             * Without a known list for this file there is nothing to check against
             */
            boolean found = true;
            ArrayList<FileInfo> arrayList =
                    properties.getUpdateSettings().getFileHashes(
                            properties.getPointOfInteraction().getMake(),
                            properties.getPointOfInteraction().getModel(), "md5", configFile.getName());
            // A missing or empty host list for this file counts as a pass.
            if (arrayList != null && arrayList.size() > 0) {
                found = false;
                for (FileInfo pair : arrayList) {
                    // Both name and hash compare case-insensitively.
                    if (pair.getName().equalsIgnoreCase(configFile.getName())
                            && pair.getHash().equalsIgnoreCase(configFile.getHash())) {
                        /*
                         * File seems okay
                         */
                        found = true;
                        break;
                    }
                }
            }
            /*
             * If the file was not found then we can assume it did not pass validation
             */
            if (!found) {
                String url =
                        properties.getUpdateSettings().getFileUrl(
                                properties.getPointOfInteraction().getMake(),
                                properties.getPointOfInteraction().getModel(), configFile.getName());
                UpdateNotifier.getInstance().fileUpdateRequired(configFile.getName(), configFile.getVersion(), url);
                return false;
            }
        }
        return true;
    }

    /**
     * Method that checks if the host firmware matches the ones provided in the PIN response.
     *
     * @return Returns true if they match, otherwise false.
     */
    boolean checkFirmwareVersions() {
        /*
         * We search for either M000-OS or M000-TESTOS
         */
        String firmwareVersion = softwareFileHashes.get("M000-OS");
        boolean testOs = false;
        // If neither key is present firmwareVersion stays null. It then matches no listed version,
        // and the failure is reported under M000-TESTOS.
        if (firmwareVersion == null) {
            firmwareVersion = softwareFileHashes.get("M000-TESTOS");
            testOs = true;
        }

        /*
         * Check the OS version against the known versions
         */
        boolean osCheck = true;
        ArrayList<String> versions =
                properties.getUpdateSettings().getOsVersions(properties.getPointOfInteraction().getMake(),
                        properties.getPointOfInteraction().getModel());
        // No known OS versions for this make and model means the check passes.
        if (versions != null && versions.size() > 0) {
            osCheck = false;
            for (String version : versions) {
                if (version.equalsIgnoreCase(firmwareVersion)) {
                    osCheck = true;
                    break;
                }
            }
        }

        /*
         * Now check MPI version
         */
        String mpiVersion = softwareFileHashes.get("M000-MPI");
        boolean mpiCheck = true;
        versions = properties.getUpdateSettings().getMpiVersions(properties.getPointOfInteraction().getMake(),
                        properties.getPointOfInteraction().getModel());
        if (versions != null && versions.size() > 0) {
            mpiCheck = false;
            for (String version : versions) {
                if (version.equalsIgnoreCase(mpiVersion)) {
                    mpiCheck = true;
                    break;
                }
            }
        }

        /*
         * If the MPI version fails then we are done
         */
        if (!mpiCheck) {
            String url =
                    properties.getUpdateSettings().getMpiUrl(properties.getPointOfInteraction().getMake(),
                            properties.getPointOfInteraction().getModel());
            UpdateNotifier.getInstance()
                    .softwareUpdateRequired("M000-MPI", mpiVersion,
                            url);
            return false;
        } else if (!osCheck) {
            String url =
                    properties.getUpdateSettings().getOsUrl(properties.getPointOfInteraction().getMake(),
                            properties.getPointOfInteraction().getModel());
            UpdateNotifier.getInstance().softwareUpdateRequired(testOs ? "M000-TESTOS" : "M000-OS", firmwareVersion, url);
            return false;
        }
        return true;
    }

    /**
     * Completes the transaction, going through the deferred authorisation notification when it is
     * flagged.
     */
    private void finishAuthorization() {
        // A flagged deferred authorisation passes through its notification state instead of
        // completing directly.
        if (transactionFlags.notifyDeferredAuthorization) {
            setState(ProcessState.StateDeferredAuthorizationNotification);
        } else {
            setState(ProcessState.StateComplete);
        }
    }

    /**
     * Checks which card entry interfaces (contact, swipe, contactless) are enabled and prompts
     * for the card accordingly.
     */
    private void startCardEntry() {

        // With cardPresent false, at least one of contact or swipe is enabled beyond this point,
        // so queueCardPrompt always queues a prompt.
        if (properties.isContactEnabled() || properties.isSwipeEnabled() || cardPresent) {
            if (currentState == ProcessState.StateGetCardDetails) {
                // Set only when card details are being fetched, before any prompt or contactless
                // start is queued.
                transactionReference = "000";
            }
            if (cardPresent && !properties.isContactlessStartSkipped()) {
                setState(ProcessState.StateContactlessStart);
            } else {
                queueCardPrompt();
            }
            // Sent whether contactless start or a prompt was chosen.
            sendProcessUpdate(ProcessUpdate.CardEntryPrompted);
        }
        else {
            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.NoInterfacesEnabled);
            setState(ProcessState.StateTerminate);
        }

    }

    private void queueContactlessStart() {

        // Cleared before queuing so that results of an earlier contactless attempt do not affect
        // this one.
        transactionFlags.contactlessFallback = false;
        transactionFlags.contactlessCompleted = false;
        transactionFlags.contactlessCancelled = false;
        actionQueue.add(buildCommand(MiuraResponse.CommandType.StartContactlessTransaction));

    }

    private void sendCardData(ProcessState state) {

        String expiry = "";
        // For a swipe the ICC tags are not read. PAN and expiry come only from the existing track
        // 2 data.
        if (state != ProcessState.StateCardSwiped) {
            for (ICCTag tag : iccTags) {
                if (tag.getID().equalsIgnoreCase("0xdfae5a")) {
                    maskedPan = CardDataUtils.maskPan(tag.getValue(), 6);
                }
                if (tag.getID().equalsIgnoreCase("0xdfae57")) {
                    track2Data = tag.getValue();
                }
                // When both DFAE57 and DFAE6B are present, whichever comes later in iccTags
                // supplies track2Data.
                if (tag.getID().equalsIgnoreCase("0xdfae6b")) {
                    track2Data = tag.getValue();
                }
                if (tag.getID().equalsIgnoreCase("0x5f24")) {
                    expiry = tag.getValue();
                }
            }
        }
        // These states overwrite any PAN and expiry taken from tags with values derived from track
        // 2.
        if ((state == ProcessState.StateGetCardDetailsContactlessStart) || (state == ProcessState.StateCardSwiped)) {
            /*
             * Here the PAN and expiry are taken from the track data.
             */
            maskedPan = CardDataUtils.maskTrack2Pan(track2Data, 6);
            expiry = CardEaseMobileUtils.extractExpiryDate(track2Data);
        }
        sendWarning(maskedPan, CardDataUtils.maskTrack2Expiry(track2Data), expiry, true, null);

    }

    private void queueEmptyDisplay() {

        actionQueue.add(buildTextCommand(MiuraResponse.CommandType.DisplayText, ""));

    }

    /**
     * This method queues the appropriate card prompt depending on what card entry interfaces are
     * available
     */
    private void queueCardPrompt() {

        // With cardPresent set, a generic prompt is queued even when neither contact nor swipe is
        // enabled. Without it, that case queues nothing.
        if (cardPresent) {
            if (properties.isContactEnabled() && properties.isSwipeEnabled()) {
                actionQueue.add(displayThreeLinesCommand(PROMPTS_INSERT_OR_SWIPE));
            } else if (properties.isContactEnabled()) {
                actionQueue.add(displayThreeLinesCommand(PROMPTS_INSERT));
            } else if (properties.isSwipeEnabled()) {
                actionQueue.add(displayThreeLinesCommand(swipeCardPrompts));
            }
            else {
                actionQueue.add(displayThreeLinesCommand(PROMPTS_GENERIC));
            }
        }
        else {
            if (properties.isContactEnabled() && properties.isSwipeEnabled()) {
                actionQueue.add(buildTextCommand(MiuraResponse.CommandType.DisplayText, PROMPT_INSERT_OR_SWIPE));
            }
            else if (properties.isContactEnabled()) {
                actionQueue.add(buildTextCommand(MiuraResponse.CommandType.DisplayText, "Please Insert Card\n\n" + CANCEL_HINT));
            }
            else if (properties.isSwipeEnabled()) {
                actionQueue.add(buildTextCommand(MiuraResponse.CommandType.DisplayText, "Please Swipe Card\n\n\n" + CANCEL_HINT));
            }
        }
    }

    private void queueRemoveCardPrompt() {

        // Only contact and contactless EMV queue a prompt. Other interface types queue nothing.
        if (interfaceType == InterfaceType.ContactEMV) {
            actionQueue.add(buildTextCommand(MiuraResponse.CommandType.DisplayText, "Please Remove Card"));
        }
        else if (interfaceType == InterfaceType.ContactlessEMV) {
            actionQueue.add(buildFormattedTextCommand(MiuraResponse.CommandType.DisplayText, wrapDisplayText(properties.getMerchantNameAddress()), true));
        }
    }

    private void handleSignatureDecision() {

        // Stays null when tag DF28 is absent, which leads to signature verification. The value is
        // parsed as a decimal string, and a non-numeric value throws NumberFormatException.
        Integer terminalCapabilities = null;
        for (ICCTag tag : iccTags) {
            if (tag.getID().equalsIgnoreCase("0xdf28")) {
                terminalCapabilities = Integer.parseInt(tag.getValue());
                break;
            }
        }

        // A missing authorisation result counts as FAILED.
        ProcessingOutcome cardOutcome = ProcessingOutcome.FAILED;
        if (authorizationResult != null) {
            cardOutcome = authorizationResult.getOutcome();
        }
        if (cardOutcome == ProcessingOutcome.APPROVED) {
            transactionFlags.accepted = false;
            setState(ProcessState.StateComplete);
            return;
        }
        else if (cardOutcome == ProcessingOutcome.FAILED) {
            // A failed result with fallback allowed carries on to the checks below.
            if (!properties.isFallbackProcessingAllowed()) {
                transactionFlags.accepted = false;
                setState(ProcessState.StateComplete);
                return;
            }
        }

        if (transactionFlags.sentOnline && transactionFlags.voidOnFailure) {

            if (authorizationResult != null
                    && (authorizationResult.getOutcome() == ProcessingOutcome.CANCELLED || authorizationResult
                            .getOutcome() == ProcessingOutcome.VOIDED)) {
                /*
                 * Send a void message.
                 */
                setState(ProcessState.StateOnlineVoid);
                return;
            }
        }

        // When a signature is always required, the capability value is ignored and a signature is
        // taken.
        if (terminalCapabilities != null && (!properties.isSignatureAlwaysRequired())) {
            /*
             * Values 0, 2 and 3 mean that no signature is required.
             */
            if ((terminalCapabilities != 0) && (terminalCapabilities != 2)
                    && (terminalCapabilities != 3)) {
                /*
                 * We get here if we want a signature from the customer
                 */
                setState(ProcessState.StateSignatureVerification);
                return;
            } else {
                /*
                 * Signature is not required
                 */
                if (cardOutcome == ProcessingOutcome.FAILED && properties.isFallbackProcessingAllowed()) {
                    setState(ProcessState.StateOfflineNotification);
                    return;
                }
                transactionFlags.accepted = true;
                setState(ProcessState.StateOnlineConfirmation);
                return;
            }
        }
        /*
         * No reason not to get a signature
         */
        setState(ProcessState.StateSignatureVerification);
    }

    /**
     * Routes the transaction according to the outcome of the authorisation.
     */
    private void handleOnlineResult() {

        // authorizationResult must be non-null here. FAILED goes first to the fallback routing.
        if (authorizationResult.getOutcome() == ProcessingOutcome.FAILED) {
            routeVoidOutcome();
            return;
        }

        else if (authorizationResult.getOutcome() == ProcessingOutcome.VOIDED) {
            // Without partial approval support a VOIDED result is voided online.
            if (!properties.isPartialApprovalSupported()) {
                setState(ProcessState.StateOnlineVoid);
                return;
            } else {
                if (!properties.isPartialApprovalAutoConfirmed()) {
                    /*
                     * Remember that a signature is needed after the partial approval confirmation
                     */
                    if ((!transactionFlags.signatureCaptured)
                            && ((transactionType == TransactionTypeEnum.SALE && properties
                                    .isSaleSignatureRequired()) || (transactionType == TransactionTypeEnum.REFUND && properties
                                    .isRefundSignatureRequired()))) {
                        // Records the pending signature so it can follow the confirmation step.
                        transactionFlags.signaturePending = true;
                    }
                    setState(ProcessState.StatePartialApprovalConfirmation);
                    return;
                }
                if (!transactionFlags.signatureCaptured
                        && ((transactionType == TransactionTypeEnum.SALE && properties
                                .isSaleSignatureRequired()) || (transactionType == TransactionTypeEnum.REFUND && properties
                                .isRefundSignatureRequired()))) {
                    setState(ProcessState.StateSignatureVerification);
                    return;
                }
                transactionFlags.accepted = true;
                setState(ProcessState.StateOnlineConfirmation);
            }
        }

        if (authorizationResult.getOutcome() == ProcessingOutcome.APPROVED) {
            setState(ProcessState.StateComplete);
            return;
        }

        // Refunds never go to voice referral. A declined refund ends unaccepted.
        if (transactionType == TransactionTypeEnum.REFUND) {
            if (authorizationResult.getOutcome() == ProcessingOutcome.DECLINED) {
                transactionFlags.accepted = false;
                setState(ProcessState.StateComplete);
                return;
            }
            if (!transactionFlags.signatureCaptured && properties.isRefundSignatureRequired()) {
                setState(ProcessState.StateSignatureVerification);
                return;
            }
            transactionFlags.accepted = true;
            transactionState = TransactionStateEnum.Committed;
            setState(ProcessState.StateComplete);
            return;
        }

        // A declined sale goes to voice referral.
        if (authorizationResult.getOutcome() == ProcessingOutcome.DECLINED) {
            setState(ProcessState.StateVoiceReferral);
            return;
        }
        if (!transactionFlags.signatureCaptured && properties.isSaleSignatureRequired()) {
            setState(ProcessState.StateSignatureVerification);
            return;
        }
        transactionFlags.accepted = true;
        setState(ProcessState.StateOnlineConfirmation);
    }

    /**
     * Decides how to continue when no authorisation was obtained: offline approval below the
     * floor limit, deferred authorisation, forced acceptance, or voiding the transaction.
     */
    private void routeVoidOutcome() {

        // Every path that cannot accept ends with the state set to Void and accepted false.
        if (!properties.isFallbackProcessingAllowed()) {
            transactionFlags.accepted = false;
            transactionState = TransactionStateEnum.Void;
            setState(ProcessState.StateComplete);
            return;
        } else {

            // An expired or invalid card stops fallback before any offline option is tried.
            if (!validateCardExpiry()) {
                transactionFlags.accepted = false;
                transactionState = TransactionStateEnum.Void;
                setState(ProcessState.StateComplete);
                return;
            }

            String transactionAmount =
                    CardDataUtils.addToNumericString(transactionReference, gratuityAmount);
            // Fallback options are tried in a fixed order: offline approval under the floor limit,
            // then deferred authorisation (sales only, unless blocked), then forced acceptance.
            if (properties.isOfflineProcessingSupported()
                    && TransactionUtils.isValueBelow(transactionAmount,
                            properties.getFloorLimit())) {
                /*
                 * Declare this transaction as offline approved.
                 */
                transactionFlags.offlineApproved = true;

                if ((!transactionFlags.signatureCaptured)
                        && ((transactionType == TransactionTypeEnum.SALE && properties
                                .isSaleSignatureRequired()) || (transactionType == TransactionTypeEnum.REFUND && properties
                                .isRefundSignatureRequired()))) {
                    setState(ProcessState.StateSignatureVerification);
                    return;
                }
                transactionFlags.accepted = true;
                setState(ProcessState.StateOfflineNotification);
            } else if (properties.isDeferredAuthsSupported() && transactionType == TransactionTypeEnum.SALE
                    && !transactionFlags.deferredAuthorizationBlocked) {
                transactionFlags.deferredAuthorization = true;
                if ((!transactionFlags.signatureCaptured) && properties.isSaleSignatureRequired()) {
                    /*
                     * The signature is gathered first.
                     */
                    setState(ProcessState.StateSignatureVerification);
                    return;
                }
                setState(ProcessState.StateDeferredAuthorization);

            } else if (properties.isForcedAcceptanceSupported()) {
                transactionFlags.forcedAcceptance = true;
                if ((!transactionFlags.signatureCaptured)
                        && ((transactionType == TransactionTypeEnum.SALE && properties
                                .isSaleSignatureRequired()) || (transactionType == TransactionTypeEnum.REFUND && properties
                                .isRefundSignatureRequired()))) {
                    /*
                     * If require signature then go there before continuing
                     */
                    setState(ProcessState.StateSignatureVerification);
                    return;
                }
                setState(ProcessState.StateForcedAcceptance);
            }
            else {
                transactionFlags.accepted = false;
                transactionState = TransactionStateEnum.Void;
                setState(ProcessState.StateComplete);
                return;
            }
        }
    }

    /*
     * For a contact sale, sets the lower confidence flag when tag 8A holds '3038'.
     */
    private void checkApprovalCode() {
        // Only contact sales are checked. Only the first 8A tag is examined, and the method
        // returns after it.
        if ((interfaceType == InterfaceType.ContactEMV) && (transactionType == TransactionTypeEnum.SALE)) {
            List<ICCTag> cardTagData = authorizationResult.getTags();
            if (cardTagData == null) {
                return;
            }
            for (ICCTag cardTag : cardTagData) {
                if (cardTag.getID().equalsIgnoreCase("0x8a")) {
                    // The comparison is exact and case-sensitive against the hex string.
                    if (cardTag.getValue().equals("3038")) {
                        transactionFlags.lowerConfidence = true;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Method which parses the amount in tag DFA208 and stores it, in minor units of the
     * transaction currency, as the gratuity amount.
     *
     * @param data Data containing the amount value.
     */
    private void parseAmount(ArrayList<Integer> data) {
        /*
         * Amounts are represented as numeric strings and are scaled by the currency exponent.
         */
        TlvUtils.LengthValue lengthValue = TlvUtils.readLength(data, 1);
        Hashtable<String, ArrayList<Integer>> tagData =
                TlvUtils.parseTagMap(data, lengthValue.getOffset() + 1, lengthValue.getIntValue());
        ArrayList<Integer> bytes = tagData.get("dfa208");
        byte[] array = new byte[bytes.size()];
        for (int i = 0; i < bytes.size(); ++i) {
            array[i] = (byte) bytes.get(i).intValue();
        }
        // The tag holds a decimal string in major units, scaled by the currency exponent and
        // rounded. With exponent 2, "0.29" multiplies to 28.999999999999996 and rounds to 29, so
        // truncating instead of rounding would lose a minor unit. A missing tag throws
        // NullPointerException, and non-numeric text throws NumberFormatException.
        gratuityAmount = Math.round(Double.parseDouble(new String(array)) * Math.pow(10,
                properties.getCurrency().getExponent()));
    }

    /**
     * Method which parses the text in tag DFA208 and returns it as a String.
     *
     * @param data Data containing tag and message.
     * @return Returns the parsed message.
     */
    private String parseDisplayText(ArrayList<Integer> data) {
        // The outer length is read from index 1, so one leading byte precedes it. A missing DFA208
        // tag throws NullPointerException.
        TlvUtils.LengthValue lengthValue = TlvUtils.readLength(data, 1);
        Hashtable<String, ArrayList<Integer>> tagData =
                TlvUtils.parseTagMap(data, lengthValue.getOffset() + 1, lengthValue.getIntValue());
        ArrayList<Integer> bytes = tagData.get("dfa208");
        byte[] array = new byte[bytes.size()];
        for (int i = 0; i < bytes.size(); ++i) {
            array[i] = (byte) bytes.get(i).intValue();
        }
        return new String(array);
    }

    /*
     * Method that parses the PED's date (tag 9A) and time (tag 9F21), stores them together with
     * the current mobile time and moves on to the clock update state.
     */
    private void parseClockUpdate(ArrayList<Integer> data) {

        // Both tags are required, and the outer layout matches parseDisplayText.
        TlvUtils.LengthValue lengthValue = TlvUtils.readLength(data, 1);
        Hashtable<String, ArrayList<Integer>> dataMap =
                TlvUtils.parseTagMap(data, lengthValue.getOffset() + 1, lengthValue.getIntValue());

        ArrayList<Integer> dateBytes = dataMap.get("9a");
        ArrayList<Integer> timeBytes = dataMap.get("9f21");

        // Tag 9A carries the date as packed digits YYMMDD and 9F21 the time as HHMMSS, so the hex
        // form reads digit for digit. Either tag missing throws NullPointerException here.
        String dateString = TlvUtils.toHexString(dateBytes, dateBytes.size());
        String timeString = TlvUtils.toHexString(timeBytes, timeBytes.size());

        StringBuffer miuraDateString = new StringBuffer(21);
        // Only the two-digit year is sent, so the century is fixed at 20.
        miuraDateString.append("20");
        miuraDateString.append(dateString.substring(0, 2));
        miuraDateString.append("-");
        miuraDateString.append(dateString.substring(2, 4));
        miuraDateString.append("-");
        miuraDateString.append(dateString.substring(4, 6));
        miuraDateString.append(" ");
        miuraDateString.append(timeString.substring(0, 2));
        miuraDateString.append(":");
        miuraDateString.append(timeString.substring(2, 4));
        miuraDateString.append(":");
        miuraDateString.append(timeString.substring(4, 6));

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date miuraDate = null;
        try {
            miuraDate = dateFormat.parse(miuraDateString.toString());

            Log.d("MiuraPinPad", "PED TIME: " + miuraDateString.toString() + " Parsed: " + dateFormat.format(miuraDate));
            Log.d("MiuraPinPad", "MOBILE TIME: " + dateFormat.format(new Date()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        clockSync = new Pair<Date, Date>(miuraDate, new Date());

        setState(ProcessState.StateSystemClockUpdate);
    }

    /*
     * Method to parse the device info response
     */
    private void parseDeviceInfo(ArrayList<Integer> data) {

        TlvUtils.LengthValue lengthValue = TlvUtils.readLength(data, 1);
        ArrayList<TlvUtils.TlvEntry> tlvEntries =
                TlvUtils.splitEntries(data, lengthValue.getOffset() + 1, lengthValue.getIntValue());

        HashMap<String, String> items = new HashMap<String, String>();
        for (TlvUtils.TlvEntry tlvEntry : tlvEntries) {
            // Only entries tagged ED are read. Every other top-level entry is skipped.
            if (tlvEntry.getTag().equalsIgnoreCase("ed")) {
                /*
                 * Inner entry
                 */
                Hashtable<String, ArrayList<Integer>> dataMap =
                        TlvUtils.parseTagMap(tlvEntry.getValue(), 0, tlvEntry.getValue().size());

                ArrayList<Integer> keyList = dataMap.get("df0d");
                ArrayList<Integer> valueList = dataMap.get("df7f");

                // Each ED entry must carry DF0D, or this throws NullPointerException.
                byte[] keyBytes = new byte[keyList.size()];
                for (int i = 0; i < keyBytes.length; ++i) {
                    keyBytes[i] = keyList.get(i).byteValue();
                }
                /*
                 * The value may be absent
                 */
                String value = "";
                if (valueList != null) {
                    byte[] valueBytes = new byte[valueList.size()];
                    for (int i = 0; i < valueList.size(); ++i) {
                        valueBytes[i] = valueList.get(i).byteValue();
                    }
                    value = new String(valueBytes);
                }
                // A repeated key keeps the value from the later entry.
                items.put(new String(keyBytes), value);
            }
        }

        /*
         * Now extract the values we are interested in
         */
        if (items.keySet().contains("Hardware")) {
            /*
             * The model is the part before the first '-'
             */
            String[] split = (items.get("Hardware")).split("-");
            // For example "M010-X" gives "M010". A value without '-' is used whole.
            pointOfInteraction.setModel(split[0]);
        }

        // Only the presence of the key matters. Its value is not read.
        if (items.keySet().contains("Contactless")) {
            if (properties.isContactlessEnabled()) {
                cardPresent = true;
            }
        }

    }

    /**
     * Handles the software version response.
     *
     * @param data Software version response.
     */
    private void handleSoftwareVersion(ArrayList<Integer> data) {
        /*
         * Name the device after the last three characters of its identifier
         */
        String barcode = extractDeviceId(data);
        // The name uses the last three characters of the identifier. An identifier shorter than
        // three characters throws StringIndexOutOfBoundsException.
        properties.setDeviceName("Miura "
                + barcode.substring(barcode.length() - 3, barcode.length()));

        // A storage failure is only logged, and processing continues.
        try {
            properties.syncStorage(false);
        } catch (StorageException e) {
            e.printStackTrace();
        }

        /*
         * Extract and validate the file hashes
         */
        validateFiles(data, CardEaseMobileProperties.FileCategory.Software);

        // A validation run ends at the validation-complete state even when configuration names are
        // pending.
        if (currentState == ProcessState.StateSoftwareValidationStart) {
            setState(ProcessState.StateSoftwareValidationComplete);
        } else if (cardNames != null && cardNames.size() > 0) {
            setState(ProcessState.StateConfigUpdateRequired);
        } else {
            setState(ProcessState.StateDeviceInfoCheck);
        }
    }

    /**
     * Handles the configuration version response.
     *
     * @param data Configuration version info.
     */
    private void handleConfigVersion(ArrayList<Integer> data) {
        /*
         * Extract and validate the file hashes
         */
        validateFiles(data, CardEaseMobileProperties.FileCategory.Configuration);
        if (currentState == ProcessState.StateConfigValidationStart) {
            setState(ProcessState.StateConfigValidationProcessFiles);
        } else {
            setState(ProcessState.StateSystemClockCheck);
        }
    }
}
