package com.tellalix.cardeasemobile;
import android.location.Location;
import android.util.Log;
import com.tellalix.ICCTag;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Implements {@link PinPad} to function with the Miura Pin Pad.
 */
class MiuraPinPadDriver extends PinPad {

    private static final boolean TRACE_ENABLED = false;

    private class ComponentCodes {
        final static String OS_VERSION = "M000-OS";
        final static String TEST_OS_VERSION = "M000-TESTOS";
        final static String MPI_VERSION = "M000-MPI";
    }

    private volatile int operatorPinAttempts;

    private static final String CHECKING_DEVICE_MESSAGE = "Checking Device\nInformation\n";

    private static final String CONFIRM_AMOUNT_MESSAGE = "Please confirm amount\n%s%s\n\nPress X to cancel";

    private TransactionStateEnum transactionState;
    private HashMap<String, ArrayList<Integer>> fileDataMap;
    private Hashtable<String, ArrayList<Integer>> ctlvData;
    private String currentDisplayText;
    private String dukptKsn;
    private ArrayList<String> cardNames;
    private ArrayList<String> contactConfigNames;
    private ArrayList<String> contactlessConfigNames;
    private TransactionResultEnum transactionResult;
    private int fileIndex;
    private FileResults callback;
    private long gratuityAmount;
    private String cardholderName;
    private int retryCount;
    private volatile boolean deviceCommsReady;
    private volatile Vector<Object> actionQueue;
    private volatile MessageExchange messageExchange;
    private volatile ProcessState currentState;
    private BaseChannel pinPadConnection;
    private boolean connectionClosing = false;
    private Location location;
    private ArrayList<ICCTag> iccTags;
    private String[] fileNames = new String[] { "suggested-iksn.txt", "prod-sign.crt", "terminal.crt",
            "temp-keyload.crt" };
    private CardEaseMobileErrorCode errorCode;

    private class Message {
        private MessageType messageType;
        private ArrayList<Integer> data;

        Message(ArrayList<Integer> data, MessageType messageType) {
            this.data = data;
            this.messageType = messageType;
        }
    }

    enum ProcessState {

        StateIdle,

        // config check
        StateGetSoftwareVersion,
        StateIncompatibleOS,
        StateGetConfiguration,
        StateConfigUpdateCheck,
        StateConfigUpdateRequired,
        StateUpdatingConfigFiles,
        StateConfigUpdateComplete,

        // dates and times
        StateSystemClockCheck,
        StateSystemClockUpdate,
        StateSystemClockUpdateComplete,

        StateUsbDiconnect,
        StateUsbDiconnectComplete,

        // tms states
        StateP2PEStart,
        StateP2PEStatusCheck,
        StateP2PEInitialise,
        StateP2PEGetRKIFiles,
        StateP2PEGetFile,
        StateP2PETmsRequest,
        StateP2PEImport,
        StateP2PECheckComplete,

        StateCloseConnection,
        
        // device info check
        StateDeviceInfoCheck,
        StateDeviceInfoCheckCompleted,
        
        // config validation
        StateConfigValidationStart,
        StateConfigValidationProcessFiles,
        StateConfigValidationValidationGetFile,
        StateConfigValidationComplete,

        // software validation
        StateSoftwareValidationStart,
        StateSoftwareValidationComplete,

        StateIncompatibleConfiguration,

        StateStart,

        StateCardInserted,
        StateStartGratuity,
        StateRequestGratuity,
        StateGratuityComplete,

        // credit or debit
        StateCreditOrDebitSelection,
        StateRequestCreditOrDebitSelection,
        StateCreditOrDebitSelectionCompleted,


        StateCardSwiped,
        StateAmountConfirmation,
        StateAmountConfirmed,
        StateMagstripeOnlinePin,
        StateTerminalRiskManagement,
        StateOnlineAuthorisation,
        StateOnlineAuthComplete,
        StateOnlineConfirmation,
        StateOnlineConfComplete,

        // void
        StateOnlineVoid,
        StateOnlineVoidComplete,

        StateOfflineNotification,


        StateOfflineNotificationComplete,

        StateComplete,
        StateTerminate,

        StateEmvStart,
        StateEmvMsrFallback,


        StateContactlessStart,

        StateICCRequestedByContactless,
        StateICCOrSwipeRequestedByContactless,

        // signature verification
        StateSignatureVerification,
        StateSignatureVerificationComplete,

        // voice referral
        StateVoiceReferral,
        StateVoiceReferralComplete,
        StateVoiceReferralNotification,
        StateVoiceReferralNotificationComplete,

        // id verification
        StateIdVerification,
        StateIdVerificationComplete,

        // forced acceptance
        StateForcedAcceptance,
        StateForcedAcceptanceComplete,

        // deferred authorization
        StateDeferredAuthorization,
        StateDeferredAuthorizationComplete,
        StateDeferredAuthorizationNotification,
        StateDeferredAuthorizationNotificationComplete,

        // partial approval confirmation
        StatePartialApprovalConfirmation,
        StatePartialApprovalConfirmationComplete,

        // query card
        StateGetCardDetails,
        StateGetCardDetailsStart,
        StateGetCardDetailsContactlessStart,
        StateGetCardDetailsComplete
    }

    enum MessageType {
        MessageTypeEmpty,
        MessageTypeResponse,
        MessageTypeUnsolicited
    }

    private class Flags {
        int flags;
        private final static int FLAG_NONE = 0;
        private final static int FLAG_ONE = 1; /* 1 << 0 */
        private final static int FLAG_TWO = 2; /* 1 << 1 */
        private final static int FLAG_FOUR = 4; /* 1 << 2 */

        Flags(int flags) {
            this.flags = flags;
        }

        Flags() {
        }
    }

    private Flags configFlags = new Flags();

    /**
     * Single-slot handoff between the reader thread and whoever consumes device messages. At most
     * one message is held; the producer blocks until it is taken.
     */
    private class MessageExchange {
        private boolean empty = true;
        private Message message;

        /**
         * Returns null when woken with no message. This happens when the driver stops being ready,
         * when stopWait is called, or when an action is queued while device comms are ready, so
         * the caller can service the queue instead of blocking.
         */
        Message takeMessage() {
            synchronized (this) {
                // Wait until message is available.
                while (empty && isReady() && ((actionQueue.size() == 0) || !deviceCommsReady)) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }

                // A null return means "no message", not a null payload; the message is only handed
                // over when the slot was filled.
                if (empty) {
                    return null;
                }

                // Toggle status.
                empty = true;

                // Notify consumer that status has changed.
                notifyAll();
                return message;
            }
        }

        /**
         * Blocks the reader until the previous message has been taken, so frames are never
         * overwritten, but a stalled consumer also stalls reading.
         */
        void putMessage(Message message) {
            synchronized (this) {
                // Wait until message has been retrieved.
                while (!empty) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }

                // Toggle status.
                empty = false;

                // Store message.
                this.message = message;
                Log.d("MiuraPinPad", "Message:setMessage");

                // Notify consumer that status has changed.
                notifyAll();
            }
        }

        /**
         * Wakes every waiter so it can re-check isReady and the action queue. The slot is left
         * untouched.
         */
        synchronized void stopWait() {
            Log.d("MiuraPinPad", "Message:stopWait");
            notifyAll();
        }
    }

    TmsClient keyManager;

    /**
     * Reassembles device frames: 0x01, control code, length, payload, then an XOR checksum. A
     * frame 01 00 02 AA BB 12 carries the 2-byte payload AA BB and is 6 bytes long (payloadLength
     * + 4).
     */
    private class MessageReader implements Runnable {

        @Override
        public void run() {

            ArrayList<Integer> fragments = new ArrayList<Integer>();
            MessageType messageType = MessageType.MessageTypeEmpty;
            ArrayList<Integer> message = null;

            while (isReady()) {

                try {
                    ArrayList<Integer> bytes = pinPadConnection.readAvailable();
                    // addAll returns false for an empty read, so empty and null reads both just
                    // poll again.
                    if (bytes == null || !fragments.addAll(bytes)) {
                        continue;
                    }

                } catch (ChannelException e) {
                    continue;
                }

                while (fragments.size() > 0) {
                    // get a new message started
                    if (fragments.get(0) == 0x01) {
                        int payloadLength = getPayloadLength(fragments);

                        // -1 covers short buffers, bad control codes, bad lengths and checksum
                        // mismatches alike. Every case breaks out to wait for more bytes.
                        if (payloadLength != -1) {

                            int controlCode = fragments.get(1);

                            if (message == null) { // it's a new message
                                message = new ArrayList<Integer>(fragments.subList(3, payloadLength + 3));
                                // Control bit 0x40 marks an unsolicited message. The type is taken
                                // from the first frame only and kept for its continuations.
                                if ((controlCode & 0x40) == 0x40) {
                                    messageType = MessageType.MessageTypeUnsolicited;
                                } else {
                                    messageType = MessageType.MessageTypeResponse;
                                }
                            } else { // it's a continuation
                                // Continuation frames are appended in arrival order to the message
                                // started by the first frame.
                                message.addAll(fragments.subList(3, payloadLength + 3));
                                // messageType remains the same
                            }

                            // remove from the buffer the message,
                            // its header and its checksum
                            int amountToRemove = payloadLength + 4; // +4 will
                                                                    // remove
                                                                    // header
                                                                    // and
                                                                    // checksum
                                                                    // as well
                            fragments.subList(0, amountToRemove).clear();

                            // if the continuation bit isn't set, we have a
                            // complete message
                            if ((controlCode & 0x01) == 0) {
                                messageExchange.putMessage(new Message(message, messageType));
                                message = null;
                            }
                        } else {
                            // no valid message yet, read more data
                            break;
                        }
                    } else {
                        // Discards bytes up to the next 0x01 so the parser can resynchronise after
                        // garbage or a partial frame.
                        while (fragments.size() > 0 && fragments.get(0) != 0x01) { // pull
                                                                                   // leading
                                                                                   // invalid
                                                                                   // fragment
                                                                                   // data
                                                                                   // from
                                                                                   // the
                                                                                   // message
                            fragments.remove(0);
                        }
                    }
                }
            }

            Log.d("MiuraPinPad", "EXITING READER");
        }

        /**
         * Returns the payload length (1 to 254) only for a complete, well-formed frame, otherwise
         * -1. The control code must be one of 0x00, 0x40, 0x01 or 0x41, i.e. only the unsolicited
         * and continuation bits may be set.
         */
        int getPayloadLength(ArrayList<Integer> fragments) {
            int fragmentSize = fragments.size();

            // Make sure message fully received.
            if (fragmentSize < 4) {
                return -1;
            }

            if (fragments.get(0) != 0x01) {
                return -1;
            }

            if (fragments.get(1) != 0x00 && fragments.get(1) != 0x40 && fragments.get(1) != 0x01
                    && fragments.get(1) != 0x41) {
                return -1;
            }

            int payloadLength = fragments.get(2);

            // Lengths 0 and 255 are rejected. A valid frame therefore needs payloadLength + 4
            // bytes, header and checksum included.
            if (payloadLength >= 1 && payloadLength < 255) {
                if (fragmentSize < payloadLength + 4) {
                    return -1;
                } else {
                    // The checksum byte must equal the XOR of every byte before it, header
                    // included.
                    if (xorChecksum(fragments, 3 + payloadLength) != fragments.get(3 + payloadLength)) {
                        return -1;
                    }
                }
            } else {
                return -1;
            }

            return payloadLength;
        }

        /**
         * XOR of the first size entries. Example: 01 ^ 00 ^ 02 ^ AA ^ BB = 0x12.
         */
        int xorChecksum(ArrayList<Integer> toByteArray, int size) {
            int x = 0;
            for (int i = 0; i < size; i++) {
                x ^= toByteArray.get(i);
            }

            return x;
        }
    }

    /**
     * Sends queued commands to the device and runs queued actions. When it exits, it reports the
     * loss of the connection according to the state reached.
     */
    private class CommandWriter implements Runnable {

        @Override
        public void run() {

            while (true) {
                boolean gotSignal = waitForMessage();

                // Exits only when no message was signalled and nothing is queued.
                if (!gotSignal && actionQueue.size() <= 0) {
                    break;
                }

                // Wait for a while if the device is busy.
                while (gotSignal || (!deviceCommsReady && isReady())) {
                    gotSignal = waitForMessage();
                }

                if (actionQueue.size() > 0) {
                    Object item = actionQueue.remove(0);

                    if (item instanceof MiuraResponse) {

                        try {
                            MiuraResponse response = (MiuraResponse) item;

                            sendCommand(response);

                            // A StreamBinary command is followed in the queue by its raw payload
                            // bytes. The two must stay adjacent and be written in this order.
                            if (response.getCommandType().equals(MiuraResponse.CommandType.StreamBinary)
                                    && actionQueue.get(0) instanceof byte[]) {
                                // Secondly send the bytes associated with the
                                // command
                                byte[] response1 = (byte[]) actionQueue.remove(0);

                                pinPadConnection.writeBytes(response1);
                            }
                        } catch (ChannelException e1) {
                            break;
                        }

                        // A false result means no further commands are expected, and the writer
                        // stops.
                        boolean moreComing = sendActionRequest(((MiuraResponse) item).getCommandType());
                        if (!moreComing) {
                            break;
                        }
                    } else if (item instanceof PinPadAction) {
                        handleAction((PinPadAction) item);
                    }
                }
            }

            // These states are normal end points, so leaving the loop in them reports nothing.
            if (currentState != ProcessState.StateIdle && currentState != ProcessState.StateConfigUpdateComplete
                    && currentState != ProcessState.StateCloseConnection
                    && currentState != ProcessState.StateDeviceInfoCheckCompleted && currentState != ProcessState.StateUsbDiconnectComplete) {
                PinPadStatusReporter.setStatus(PinPadStatus.Idle);
                
                if (currentState == ProcessState.StateUpdatingConfigFiles) {
                    notifyInitialisationCompleted(false,
                            CardEaseMobileErrorCode.PinpadConfigurationErrorCode.ConnectionClosed);
                } else if (currentState == ProcessState.StateSystemClockCheck
                        || currentState == ProcessState.StateSystemClockUpdate
                        || currentState == ProcessState.StateSystemClockUpdateComplete
                        || currentState == ProcessState.StateGetSoftwareVersion
                        || currentState == ProcessState.StateIncompatibleOS
                        || currentState == ProcessState.StateGetConfiguration
                        || currentState == ProcessState.StateConfigUpdateCheck
                        || currentState == ProcessState.StateConfigUpdateRequired
                        || currentState == ProcessState.StateP2PEStatusCheck
                        || currentState == ProcessState.StateP2PEInitialise
                        || currentState == ProcessState.StateP2PEGetRKIFiles
                        || currentState == ProcessState.StateP2PEGetFile
                        || currentState == ProcessState.StateP2PETmsRequest
                        || currentState == ProcessState.StateP2PEImport
                        || currentState == ProcessState.StateDeviceInfoCheck
                        || currentState == ProcessState.StateP2PECheckComplete) {
                    // Losing the connection during any start-up check reports initialisation as
                    // incomplete rather than as a transaction error.
                    notifyInitialisationCompleted(false,
                            CardEaseMobileErrorCode.PinpadConfigurationErrorCode.CheckNotComplete);
                } else {
                    // A transaction already cancelled or voided on the card still needs the online
                    // void to run, so the void goes ahead with the connection-closed error
                    // recorded.
                    if (cardData != null
                            && (cardData.getProcessingOutcome() == ProcessingOutcome.CANCELLED || cardData
                                    .getProcessingOutcome() == ProcessingOutcome.VOIDED)) {
                        errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.PinpadConnectionClosed);
                        checkList.cancelRequested = false;
                        handleAction(new PinPadAction(PinPadAction.ActionType.ActionTypeOnlineVoid));
                    } else {
                        sendTransactionError(CardEaseMobileErrorCode.TransactionErrorCode.PinpadConnectionClosed);
                    }
                }
            }

            Log.d("MiuraPinPad", "EXITING WRITER");
        }

    }

    /**
     * Only checks that storage has room for records under filename. A storage failure records its
     * error code and returns false.
     */
    private boolean loadKeyFile(String filename) {
        try {
            if (!TransactionUtils.hasRoomForRecords(filename)) {
                return false;
            }
        } catch (StorageException e) {
            errorCodes.add(e.getStorageErrorCode());
            return false;
        }

        return true;
    }

    @Override
    boolean verifySignature(Signature signature) {
        synchronized (lock) {

            if (!idleTimerSet) {
                return false;
            }

            if (this.signature != null) {
                return false;
            }

            this.signature = signature;
        }
        return true;
    }

    @Override
    void handleCardResponse(boolean verify, String voiceReferralNumber, String operatorPin)
            throws TransactionException {
        // Ignored unless a prompt is waiting for this response.
        if (!idleTimerSet) {
            return;
        }

        boolean isVerified = verify;

        if (isVerified && properties.isOperatorPinRequiredForVerification() && !checkList.cardRemovalRequested) {
            CardEaseMobileUtils.validateParameter(operatorPin, "voiceReferral");

            // Check operator pin.
            if (!operatorPin.equals(properties.getOperatorPin())) {
                operatorPinAttempts++;

                // Below the retry limit, waits 3 seconds and throws so the caller can ask again.
                // At the limit, the error is recorded and the card is treated as not verified.
                if (operatorPinAttempts < properties.getOperatorPinVerificationRetries()) {
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch (InterruptedException e) {
                    }
                    throw new TransactionException(CardEaseMobileErrorCode.TransactionErrorCode.OperatorPinIncorrect);
                }

                errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.OperatorPinIncorrect);

                isVerified = false;
            }
        }

        if (isVerified && !checkList.cardRemovalRequested) {
            CardEaseMobileUtils.validateVoiceReferralCode(voiceReferralNumber);
            cardData.setVoiceReferralCode(voiceReferralNumber);
        }

        // A card removal requested meanwhile always overrides a positive verification.
        checkList.cardHolderVerified = isVerified && !checkList.cardRemovalRequested;

        // Clearing the flag before notifying lets waitForProcessing leave its loop.
        idleTimerSet = false;
        synchronized (lock) {
            lock.notify();
        }
    }
    
    /**
     * Returns true when the device firmware is at or above newVersionString, not strictly newer.
     * Both must be "major-minor". Non-digits are stripped from the device minor only, so device
     * "7-12b" against "7-12" compares 7.12 with 7.12 and returns true.
     */
    private boolean isFirmwareNewer(String newVersionString) {
    	String deviceFirmwareVersion = pointOfInteraction.getFirmwareVersion();
    	String[] deviceFirmwareVersionComponents = deviceFirmwareVersion.split("-");
    	String[] newFirmwareVersionComponents = newVersionString.split("-");
    	int majorDeviceVersion = 0;
    	int minorDeviceVersion = 0;
    	int majorNewVersion = 0;
    	int minorNewVersion = 0;
    	
    	if (deviceFirmwareVersionComponents.length != 2 || newFirmwareVersionComponents.length != 2 ) {
    		return false;
    	}
    
    	try {
	    	majorDeviceVersion = Integer.parseInt(deviceFirmwareVersionComponents[0]);
	    	String deviceMinourVersionStr = deviceFirmwareVersionComponents[1].replaceAll("[^0-9]", "");
	    	minorDeviceVersion = Integer.parseInt(deviceMinourVersionStr);
	    	majorNewVersion = Integer.parseInt(newFirmwareVersionComponents[0]);
	    	minorNewVersion = Integer.parseInt(newFirmwareVersionComponents[1]);

    	} catch (NumberFormatException nfEx) {
    		return false;
    	}

    	if (majorDeviceVersion > majorNewVersion) {
    		return true;
    	} else if (majorDeviceVersion == majorNewVersion && minorDeviceVersion >= minorNewVersion) {
    		return true;
    	} else {
    		return false;
    	}
    }

    /**
     * Clears all per-transaction state before a new transaction. A storage failure while clearing
     * the last transaction details is ignored.
     */
    private void resetTransaction() {
        checkList = new TransactionCheckList();
        ctlvData = null;
        currentDisplayText = null;
        encryptedPan = null;
        pan = null;
        dukptKsn = null;
        iccTags = null;
        cardData = null;
        cardResponse = null;
        interfaceType = InterfaceType.Unknown;
        aborted = false;
        transactionState = TransactionStateEnum.UnCommitted;
        gratuityAmount = 0;
        retryCount = 0;
        errorCodes.clear();
        signature = null;
        location = null;
        transactionResult = null;
        cardholderName = null;
        processType = ProcessType.Unknown;
        tags = null;

        try {
            properties.setLastTransactionDetails((Transaction2) null);
        } catch (StorageException e) {
        }
    }

    /**
     * Tag 0xdf30 decides the contactless type: bit 0 of its second byte set means EMV, clear means
     * magstripe. Without the tag the type is Unknown. The value must be at least two bytes.
     */
    private InterfaceType detectInterfaceType(ArrayList<ICCTag> emvTags) {
        for (ICCTag tag : emvTags) {
            if (tag.getID().equalsIgnoreCase("0xdf30")) {
                return (TlvUtils.hexToBytes(tag.getValue())[1] & 1) == 1 ? InterfaceType.ContactlessEMV
                        : InterfaceType.ContactlessMag;
            }
        }
        
        return InterfaceType.Unknown;
    }

    /**
     * Overwrites 0x9f33 with the computed capabilities and keeps the card's earlier value once
     * under DynamicTerminalCapabilities. If 0x9f33 is absent, it is added. Returns false and
     * leaves emvTags untouched when no capabilities can be computed.
     */
    private boolean applyTerminalCapabilities(ArrayList<ICCTag> emvTags, CardEaseMobileProperties valueProperties) {
        String terminalCapabilities = CardDataUtils.getTerminalCapabilities(emvTags, valueProperties);

        if (terminalCapabilities != null) {
            boolean containsDynamicTerminalCapabilities = false;
            boolean containsTerminalCapabilitiesTag = false;
            String previousValue = null;

            for (int i = 0; i < emvTags.size(); i++) {
                if (emvTags.get(i).getID().equalsIgnoreCase("0x9f33")) {
                    previousValue = emvTags.get(i).getValue();
                    emvTags.get(i).setValue(terminalCapabilities);
                    containsTerminalCapabilitiesTag = true;
                } else if (emvTags.get(i).getID().equalsIgnoreCase("DynamicTerminalCapabilities")) {
                    containsDynamicTerminalCapabilities = true;
                }
            }

            // add the dynamic terminal capabilities if it isn't there already
            if (!containsDynamicTerminalCapabilities && containsTerminalCapabilitiesTag) {
                emvTags.add(new ICCTag("DynamicTerminalCapabilities", previousValue));
            }

            // add the terminal capabilities if it isn't there already
            if (!containsTerminalCapabilitiesTag) {
                emvTags.add(new ICCTag("0x9f33", terminalCapabilities));
            }

            return true;
        }

        return false;
    }

    /**
     * Reports key status to the key manager, then ends the P2PE check in one of three ways.
     */
    private void handleRkiKeyStatus() {

        if (properties.getRkiKeyAvailable() == CardEaseMobileProperties.RKIKeyAvailableStatus.available) {
            HashMap<String, Boolean> keyStatusMap = getRkiKeyStatusMap();
            if (keyStatusMap != null) {
                try {
                    keyManager.submitStatus(properties, keyStatusMap, callback);
                } catch (ConnectionException2 e) {
                    // Continue regardless - do what we can.
                }
            }
        }

        // Success path: an available RKI key is marked as used ("N", not loaded), so it is not
        // offered again.
        if ((configFlags.flags & Flags.FLAG_FOUR) == Flags.FLAG_FOUR && errorCode == null) {

            if (properties.getRkiKeyAvailable() == CardEaseMobileProperties.RKIKeyAvailableStatus.available) {
                try {
                    properties.setRkiKeyAvailable("N");
                    properties.setRkiKeyLoaded(false);
                } catch (StorageException e) {
                } catch (TmsConfigurationException e) {
                    throw new RuntimeException("RKI invalid value set in properties.");
                }
            }

            setState(ProcessState.StateIdle);
            notifyInitialisationCompleted(true, null);

        } else if (properties.getRkiKeyAvailable() == CardEaseMobileProperties.RKIKeyAvailableStatus.unavailable
                || errorCode != null || connectionClosing) {
            connectionClosing = false;

            if (errorCode == null) {
                errorCode = CardEaseMobileErrorCode.ConfigurationErrorCode.SREDKeyRequired;

                if (properties.isPciP2PESupported()) {
                    EventReporter.getInstance().report("SREDKeyRequired");
                }
            }

            setState(ProcessState.StateCloseConnection);
            PinPadStatusReporter.setStatus(PinPadStatus.Idle);
            notifyInitialisationCompleted(false, errorCode);

        } else if (properties.getRkiKeyAvailable() == CardEaseMobileProperties.RKIKeyAvailableStatus.unknown) {
            // An unknown status retries P2PE initialisation once. connectionClosing makes the next
            // unknown result take the closing branch.
            connectionClosing = true;
            setState(ProcessState.StateP2PEInitialise);
        }
    }

    /**
     * The same pattern is used by every operator prompt below. It must run under lock; it sets
     * idleTimerSet, resets operator PIN attempts, calls back to the app and waits for
     * handleCardResponse or verifySignature. A requested card removal skips the prompt, but the
     * state still advances.
     */
    private void runSignatureVerification() {
        Transaction2 transaction = buildTransaction();
        // Pending details are stored before the receipt is sent, so the transaction survives if
        // the prompt is never answered.
        properties.setPendingTransactionDetails(transaction);

        synchronized (lock) {
            if (!checkList.cardRemovalRequested) {
                sendProcessUpdate(ProcessUpdate.SignatureVerificationStarted);
                idleTimerSet = true;
                operatorPinAttempts = 0;

                CardEaseReceiptData receiptData = new CardEaseReceiptData(transaction);
                sendReceipt(true, properties.isOperatorPinRequiredForVerification(), receiptData);
                waitForProcessing();

                sendProcessUpdate(ProcessUpdate.SignatureVerificationCompleted);
            }
        }

        setState(ProcessState.StateSignatureVerificationComplete);
    }

    private void runVoiceReferral() {
        synchronized (lock) {
            if (!checkList.cardRemovalRequested) {
                sendProcessUpdate(ProcessUpdate.VoiceReferralStarted);
                idleTimerSet = true;
                operatorPinAttempts = 0;
                sendPinEntryResult(true, cardData.getVoiceReferralNumber(),
                        properties.isOperatorPinRequiredForVerification());
                waitForProcessing();
                sendProcessUpdate(ProcessUpdate.VoiceReferralCompleted);
            }
        }

        setState(ProcessState.StateVoiceReferralComplete);
    }

    private void runPartialApprovalConfirmation() {
        synchronized (lock) {
            if (!checkList.cardRemovalRequested) {
                sendProcessUpdate(ProcessUpdate.PartialApprovalConfirmationStarted);
                idleTimerSet = true;
                operatorPinAttempts = 0;

                sendErrors(cardData.getPartialApprovalDetails());
                waitForProcessing();
                sendProcessUpdate(ProcessUpdate.PartialApprovalConfirmationCompleted);
            }
        }

        setState(ProcessState.StatePartialApprovalConfirmationComplete);
    }

    private void runForcedAcceptance() {
        synchronized (lock) {
            if (!checkList.cardRemovalRequested) {
                sendProcessUpdate(ProcessUpdate.ForcedAcceptanceStarted);
                idleTimerSet = true;
                operatorPinAttempts = 0;
                sendCardRemoved();
                waitForProcessing();
                sendProcessUpdate(ProcessUpdate.ForcedAcceptanceCompleted);
            }
        }

        setState(ProcessState.StateForcedAcceptanceComplete);
    }

    private void runDeferredAuthorization() {
        synchronized (lock) {
            if (!checkList.cardRemovalRequested) {
                sendProcessUpdate(ProcessUpdate.ProcessUpdateDeferredAuthorizationStarted);
                idleTimerSet = true;
                operatorPinAttempts = 0;

                sendDeferredAuthorisation();
                waitForProcessing();
                sendProcessUpdate(ProcessUpdate.ProcessUpdateDeferredAuthorizationCompleted);
            }
        }

        setState(ProcessState.StateDeferredAuthorizationComplete);
    }

    private void runIdVerification() {
        synchronized (lock) {
            if (!checkList.cardRemovalRequested) {
                sendProcessUpdate(ProcessUpdate.IdVerificationStarted);
                idleTimerSet = true;
                operatorPinAttempts = 0;

                sendCardDetected();
                waitForProcessing();
                sendProcessUpdate(ProcessUpdate.IdVerificationCompleted);
            }
        }

        setState(ProcessState.StateIdVerificationComplete);
    }

    /**
     * Must be called holding lock. It loops because wait can return while idleTimerSet is still
     * true.
     */
    private void waitForProcessing() {
        while (idleTimerSet) {
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void completeTransaction() {
        checkList.cancelRequested = false;
        // The final tag list for the completed transaction is the current tags.
        iccTags = tags;
        setState(ProcessState.StateComplete);
    }

    /**
     * Only for contactless. It adds 9F34 as "000000" when the card gave no CVM results and does
     * nothing while iccTags is null.
     */
    private void addCvmResultsTag() {
        if (interfaceType.isContactless()) {
            // add the CVM results tag (0x9f34) if it isn't already present
            if (iccTags != null) {
                for (ICCTag currentTag : iccTags) {
                    if (currentTag.getID().equalsIgnoreCase("0x9F34")) {
                        return;
                    }
                }
                iccTags.add(new ICCTag("0x9F34", "000000"));
            }
        }
    }

    static void processBytes(byte[] bytes, boolean dumpBytes) {
    }

    static void processList(ArrayList<Integer> data, boolean dumpData) {
    }

}
