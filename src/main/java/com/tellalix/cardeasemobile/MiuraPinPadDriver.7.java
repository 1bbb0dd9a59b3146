package com.tellalix.cardeasemobile;
import android.location.Location;
import android.util.Log;
import com.tellalix.ICCTag;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

// Miura PIN pad driver: handles key presses and card events, builds the device commands
// and the transaction record.
class MiuraPinPadDriver extends PinPad {

    private static final String MSG_UPDATING_SECURITY = "Updating Security\nConfiguration...\n";
    private static final String MSG_INSERT_CARD = "Please Insert Card\n\nPress X to cancel";
    private static final String MSG_SWIPE_CARD = "Please Swipe Card\n\n\nPress X to cancel";
    private static final String MSG_REMOVE_CARD = "Please Remove Card";
    private static final String MSG_REMOVE_CARD_WITH_CANCEL = "Please Remove Card\n\n\nPress X to cancel";
    private static final String MSG_REMOVE_AND_SWIPE_CARD = "Please Remove and\nSwipe Card\n\nPress X to cancel";
    private static final String CONFIRM_AMOUNT_MESSAGE = "Please confirm amount\n%s%s\n\nPress X to cancel";

    private static final String MSG_TRY_ANOTHER_CARD = "Please Try Another\nCard";
    private static final String MSG_PROCESSING = "Processing\ntransaction.\n\nPlease wait...";
    private static final String MSG_TRANSACTION_TERMINATED = "Transaction\nTerminated";
    private static final String DECLINED_MESSAGE = "Transaction Declined";
    private static final String MSG_PARTIAL_APPROVAL = "Partial Approval";
    private static final String BALANCE_PREFIX = "Balance: ";
    private static final int UPDATE_BLOCK_SIZE = 248;

    private static final int UNREAD_LENGTH_MASK = 0xFC;

    private static final int STREAM_BLOCK_SIZE = 1024 * 1024;
    private static final int DISPLAY_LINE_WIDTH = 21;
    private static final int MAX_DISPLAY_LINES = 3;

    private int retryCount;
    private FileResults callback;
    private String transactionReference;
    private long gratuityAmount;
    private Location location;
    private TransactionResultEnum transactionResult;
    private Date transactionDate;
    /**
     * Key presses and card events change this state from threads other than the one reading it.
     */
    private volatile ProcessState currentState;
    private Hashtable<String, ArrayList<Integer>> ctlvData;
    private ArrayList<ICCTag> iccTags;
    private TransactionStateEnum transactionState;
    private boolean cardPresent;
    private volatile boolean deviceCommsReady;
    private volatile Vector<Object> actionQueue;
    private BaseChannel pinPadConnection;

    /**
     * This is a single-slot handoff between the device reader and the processing thread.
     * putMessage blocks until the previous message has been taken.
     */
    private class MessageExchange {

        private Message message;
        private boolean empty = true;

        synchronized Message takeMessage() {
            // The wait ends when a message arrives, when isReady() turns false, or when an action
            // is queued while device comms are ready. Changes to actionQueue or deviceCommsReady
            // only reach a waiting thread after putMessage or stopWait calls notifyAll.
            while (empty && isReady() && (actionQueue.size() == 0 || !deviceCommsReady)) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // Interrupted: check the condition again
                }
            }
            if (empty) {
                // A wake-up without a message returns null, so callers must treat null as "no
                // message, go and check the action queue or readiness".
                return null;
            }
            empty = true;
            notifyAll(); // Notify producer that values have been taken.
            return message;
        }

        synchronized void putMessage(Message message) {
            while (!empty) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // Interrupted: check the condition again
                }
            }
            empty = false;
            this.message = message;
            Log.d("MiuraPinPad", "Message:setMessage");
            notifyAll();
        }

        /**
         * This wakes waiters without delivering a message, so they check readiness and the action
         * queue again.
         */
        synchronized void stopWait() {
            Log.d("MiuraPinPad", "Message:stopWait");
            notifyAll();
        }
    }

    private class Message {

        private ArrayList<Integer> data;
        private MessageType messageType;

        Message(ArrayList<Integer> data, MessageType type) {
            this.data = data;
            this.messageType = type;
        }
    }

    private class Flags {
        private static final int FLAG_NONE = 0;
        private static final int FLAG_ONE = 1;
        private static final int FLAG_TWO = 2;
        private static final int FLAG_FOUR = 4;

        int flags;

        Flags(int flags) {
            this.flags = flags;
        }

        Flags() {
            // default constructor for no flags.
        }
    }

    enum MessageType {
        MessageTypeEmpty,
        MessageTypeResponse,
        MessageTypeUnsolicited
    }

    private class ComponentCodes {

        static final String OS_VERSION = "M000-OS";
        static final String TEST_OS_VERSION = "M000-TESTOS";

        static final String MPI_VERSION = "M000-MPI";
    }

    private void handleKeyPress(ArrayList<Integer> data) {
        int key = data.get(0);
        switch (key) {
            // 0x0D is the carriage return (Enter) key. The branches are checked in order and the
            // first match wins, so a present card in a start state always moves to contactless
            // start.
            case 0x0D:
                if ((currentState == ProcessState.StateStart || currentState == ProcessState.StateContactlessStart) && cardPresent) {
                    setState(ProcessState.StateContactlessStart);
                } else if (currentState == ProcessState.StateAmountConfirmation) {
                    setState(ProcessState.StateAmountConfirmed);
                } else if (currentState == ProcessState.StateStartGratuity) {
                    setState(ProcessState.StateRequestGratuity);
                } else if (checkList.startWithCardDetails && cardPresent) {
                    setState(ProcessState.StateGetCardDetailsContactlessStart);
                }
                break;
            // 0x1B is the Escape key. What a cancel does depends on the current state; states not
            // listed here ignore it.
            case 0x1B:
                if (currentState == ProcessState.StateAmountConfirmation) {
                    errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.PinPadUserCancelled);
                    // A contactless cancel during amount confirmation disables contactless and
                    // queues an abort instead of changing state directly.
                    if (interfaceType.isContactless()) {
                        checkList.contactlessAllowed = false;
                        actionQueue.add(abortCommand());
                    } else {
                        setState(ProcessState.StateTerminate);
                    }
                } else if ((currentState == ProcessState.StateICCOrSwipeRequestedByContactless
                        || currentState == ProcessState.StateICCRequestedByContactless) && tags != null) {

                    // Cancelling after a contactless read has already produced tags completes the
                    // transaction instead of terminating it.
                    completeTransaction();
                } else if (currentState == ProcessState.StateStart || currentState == ProcessState.StateContactlessStart
                        || currentState == ProcessState.StateEmvMsrFallback || currentState == ProcessState.StateICCRequestedByContactless
                        || currentState == ProcessState.StateICCOrSwipeRequestedByContactless
                        || currentState == ProcessState.StateGetCardDetails || currentState == ProcessState.StateGetCardDetailsContactlessStart) {
                    errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.PinPadUserCancelled);
                    setState(ProcessState.StateTerminate);
                } else if (currentState == ProcessState.StateStartGratuity || currentState == ProcessState.StateRequestGratuity) {

                    // Cancelling gratuity entry finishes the gratuity step rather than the
                    // transaction.
                    setState(ProcessState.StateGratuityComplete);
                }
                break;
        }
    }

    private void handleCardStatusResponse(Hashtable<String, ArrayList<Integer>> data) {
        ArrayList<Integer> value = data.get("48");
        // Tag "48" must be present with at least two values: index 0 is read as the swipe status
        // and index 1 as the card type.
        int swipeStatus = value.get(0);
        int cardType = value.get(1);
        switch (currentState) {
            case StateGetCardDetails:
            case StateEmvMsrFallback:
            case StateStart:
                if (swipeStatus == 0) {
                    if (cardType == 0) {

                        if (checkList.insertPending) {
                            promptCardRetry();
                        }
                    } else if (cardType == 5) {

                        handleCardDataResponse(data);
                    }
                } else if (swipeStatus == 1) {

                    handleInsertFailed();
                } else if (swipeStatus == 3) {

                    handleCardInserted();
                }
                break;
            case StateICCRequestedByContactless:
            case StateGetCardDetailsStart:
            case StateCheckForCard:

                if (swipeStatus == 0) {
                    if (cardType == 0) {

                        if (checkList.insertPending) {
                            promptCardRetry();
                        }
                    } else if (cardType == 5) {

                        handleCardDataResponse(data);
                    }
                } else if (swipeStatus == 1) {

                    handleInsertFailed();
                } else if (swipeStatus == 3) {

                    handleCardInserted();
                }
                break;
            // During contactless start only swipe status 0 is acted on. Card type 0 clears the
            // pending insert, and card type 5 is read as contact magstripe details.
            case StateContactlessStart:

                if (swipeStatus == 0) {
                    if (cardType == 0) {
                        checkList.insertPending = false;
                    } else if (cardType == 5) {
                        handleContactMagCardDetails(data);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void handleCardInserted() {

        // This is set before any branch so a later status with card type 0 leads to a retry
        // prompt.
        checkList.insertPending = true;
        if (properties.isContactEnabled()) {
            interfaceType = InterfaceType.ContactEMV;
            if (checkList.startWithCardDetails) {
                setState(ProcessState.StateGetCardDetailsStart);
            } else {
                setState(ProcessState.StateCardInserted);
            }
        } else if (properties.isMagstripeEnabled() && properties.hasMagstripeSupport()) {
            actionQueue.add(buildCommand(CommandType.DisplayText,
                    MSG_REMOVE_CARD_WITH_CANCEL));
        } else {
            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
            setState(ProcessState.StateTerminate);
        }
    }

    private void handleInsertFailed() {
        checkList.insertPending = true;

        // retryCount only ever grows here. promptCardRetry switches to the swipe prompt once it
        // reaches 3.
        ++retryCount;
        actionQueue.add(buildCommand(CommandType.DisplayText,
                MSG_REMOVE_CARD_WITH_CANCEL));
    }

    private void promptCardRetry() {
        // Clearing insertPending means a repeated status with card type 0 does not prompt again
        // until a new insert or failure sets it.
        checkList.insertPending = false;
        // After three failed inserts, the user is asked to swipe, or the transaction terminates if
        // magstripe is disabled.
        if (retryCount >= 3) {
            if (properties.isMagstripeEnabled()) {
                actionQueue.add(buildCommand(CommandType.DisplayText,
                        MSG_SWIPE_CARD));
            } else {
                errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                setState(ProcessState.StateTerminate);
            }
        } else {
            if (currentState == ProcessState.StateICCRequestedByContactless) {
                actionQueue.add(buildCommand(CommandType.DisplayText,
                        MSG_INSERT_CARD));

            } else if (properties.isContactEnabled() && properties.isMagstripeEnabled()) {
                actionQueue.add(buildCommand(CommandType.DisplayText,
                        "Please Insert or\nSwipe Card\n\nPress X to cancel"));
            } else if (properties.isContactEnabled()) {
                actionQueue.add(buildCommand(CommandType.DisplayText,
                        MSG_INSERT_CARD));
            } else if (properties.isMagstripeEnabled()) {
                actionQueue.add(buildCommand(CommandType.DisplayText,
                        MSG_SWIPE_CARD));
            }
        }
    }

    private void handleCardDataResponse(Hashtable<String, ArrayList<Integer>> data) {
        // If there is no dfae22 value, or it is empty, the response is ignored and the state is
        // left unchanged.
        ArrayList<Integer> values = data.get("dfae22");
        if (values != null && values.size() > 0) {
            // An empty dfae22 value goes straight to swipe handling and terminates if magstripe is
            // disabled.
            if (CardEaseMobileUtils.isEmptyValue(bytesToString(values))) {
                if (!tryHandleSwipe(data)) {
                    errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                    setState(ProcessState.StateTerminate);
                }
            } else {
                if (properties.isContactEnabled()) {
                    // While fewer than three insert attempts have failed, the user is asked to
                    // insert the card again. After that, the swipe is accepted as an offline
                    // fallback.
                    if (retryCount < 3) {

                        actionQueue.add(buildCommand(CommandType.DisplayText,
                                MSG_INSERT_CARD));
                    } else {
                        checkList.offline = true;
                        if (!tryHandleSwipe(data)) {
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                            setState(ProcessState.StateTerminate);
                        }
                    }
                } else if (properties.isMagstripeEnabled() && properties.hasMagstripeSupport() && !tryHandleSwipe(data)) {

                    errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.EMVInterfaceNotEnabled);
                    setState(ProcessState.StateTerminate);
                }
            }
        }
    }


    /**
     * This returns false only when magstripe is disabled. Otherwise it keeps the card data for the
     * swiped-card state.
     */
    private boolean tryHandleSwipe(Hashtable<String, ArrayList<Integer>> data) {
        if (properties.isMagstripeEnabled()) {
            ctlvData = data;
            setState(ProcessState.StateCardSwiped);
            return true;
        }

        return false;
    }


    private void handleContactMagCardDetails(Hashtable<String, ArrayList<Integer>> data) {
        ArrayList<Integer> values = data.get("dfae22");
        if (values != null && values.size() > 0) {
            // Card details taken this way are marked offline before they are parsed.
            checkList.offline = true;
            ctlvData = data;
            // Clearing iccTags stops tags from an earlier read being reused for this swiped card.
            iccTags = null;
            interfaceType = InterfaceType.ContactMag;
            if (parseCardDetails()) {
                setState(ProcessState.StateCardSwiped);
            } else {

                errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.CardDetailsUnavailable);
                setState(ProcessState.StateTerminate);
            }
        }
    }

    private void parseIccTags(ArrayList<Integer> data) {
        // The outer length is read from index 1. Tag parsing starts just past that length field
        // and covers the length it gives.
        TlvUtils.LengthValue lv = TlvUtils.readLength(data, 1);
        iccTags = TlvUtils.parseIccTags(data, lv.getOffset() + 1, lv.getIntValue());
    }

    private String extractDeviceId(ArrayList<Integer> data) {

        TlvUtils.LengthValue objectLengthValue = TlvUtils.readLength(data, 1);
        ArrayList<TlvUtils.TlvEntry> entries = TlvUtils.splitEntries(data, objectLengthValue.getOffset() + 1, objectLengthValue.getIntValue());
        Log.d("GetDeviceID", entries.toString());
        for (TlvUtils.TlvEntry entry : entries) {
            // The tag comparison ignores case. If no 9f1e entry is found, the method returns null.
            if (entry.getTag().equalsIgnoreCase("9f1e")) {

                return new String(bytesToString(entry.getValue()));

            }
        }
        return null;
    }

    private MiuraResponse buildCommand(CommandType commandType, String data, boolean partialCommand) {
        switch (commandType) {
            case ResetDevice:
                // The reset flag is false only while config files or the system clock are being
                // updated.
                if (currentState == ProcessState.StateUpdatingConfigFiles || currentState == ProcessState.StateSystemClockUpdate) {
                    return resetDeviceCommand(false);
                }
                return resetDeviceCommand(true);
            case GetConfiguration:
                return getConfigurationCommand();
            case StartTransaction:
                return startTransactionCommand();
            case StartContactlessTransaction:
                return startContactlessTransactionCommand();
            case ContinueTransactionTRM:
                return continueTransactionTrmCommand();
            case ContinueTransaction:
                return continueTransactionCommand();
            case P2PEStatus:
                return p2peStatusCommand();
            case P2PEInitialise:
                return p2peInitialiseCommand();
            case P2PEImport:
                return p2peImportCommand();
            case SelectFile:
                return selectFileCommand(data);
            case GetSystemClock:
                return getSystemClockCommand();
            case GetDeviceInfo:
                return getDeviceInfoCommand();
            case KeyboardStatus:
                return keyboardStatusCommand();
            case CardStatus:
                return cardStatusCommand();
            case DisplayText:
                return displayTextCommand(data, true, partialCommand);
            case SetSystemClock:
                return setSystemClockCommand();
            // Command types without a case here give null, which callers would then queue.
            default:
                return null;
        }
    }

    private MiuraResponse buildCommand(CommandType commandType, String data) {
        return buildCommand(commandType, data, false);
    }
    private MiuraResponse buildCommand(CommandType commandType) {
        return buildCommand(commandType, null, false);
    }

    private void sendBinaryData(String fileName, byte[] fileData) {
        // Firmware newer than "1-12" takes the streaming path; older firmware gets the
        // block-by-block update.
        if (isFirmwareNewer("1-12")) {
            streamBinaryFile(fileName, fileData);
        } else {
            updateBinaryFile(fileName, fileData);
        }
    }

    private MiuraResponse buildAmountDataCommand() {
        MiuraResponse response =
                new MiuraResponse(CommandType.GetNumericData);
        response.addByte(210);
        response.addByte(4);
        response.addByte(0);
        response.addByte(1);
        response.addByte(18);
        response.addByte(224);
        response.addByte(16);
        response.addByte(223);
        response.addByte(162);
        response.addByte(6);
        response.addByte(6);
        response.addByte(0);
        response.addByte(0);
        response.addByte(0);
        response.addByte(45);
        response.addByte(0);
        response.addByte(0);
        response.addByte(223);
        response.addByte(162);
        response.addByte(7);
        response.addByte(2);
        response.addByte(6);
        // The final byte carries the currency exponent, taken from the current properties each
        // time this command is built.
        response.addByte((byte) properties.getCurrency().getExponent());

        return response;
    }

    private MiuraResponse buildCardDataCommand() {
        MiuraResponse response =
                new MiuraResponse(CommandType.GetNumericData);
        response.addByte(210);
        response.addByte(4);
        response.addByte(1);
        response.addByte(1);
        response.addByte(18);
        response.addByte(224);
        response.addByte(16);
        response.addByte(223);
        response.addByte(162);
        response.addByte(6);
        response.addByte(6);
        response.addByte(0);
        response.addByte(57);
        response.addByte(0);
        response.addByte(58);
        response.addByte(0);
        response.addByte(59);
        response.addByte(223);
        response.addByte(162);
        response.addByte(7);
        response.addByte(2);
        response.addByte(1);
        response.addByte(0);

        return response;
    }

    private void updateBinaryFile(String fileName, byte[] fileData) {
        Log.d("MiuraPinPad", "UpdateBinary");
        actionQueue.add(buildCommand(CommandType.SelectFile, fileName));
        int fileDescriptionLength = fileData.length;
        // The file is queued as 248-byte update commands after one SelectFile. For example, 600
        // bytes go as 248, 248 and 104. An empty array queues only the SelectFile.
        for (int size, offset = 0; offset < fileDescriptionLength; offset += size) {
            size = UPDATE_BLOCK_SIZE;
            if (offset + size > fileDescriptionLength) {
                size = fileDescriptionLength - offset;
            }

            actionQueue.add(updateBinaryCommand(fileData, offset, size));
        }
    }

    private void streamBinaryFile(String fileName, byte[] fileData) {
        Log.d("MiuraPinPad", "StreamBinary");
        actionQueue.add(buildCommand(CommandType.SelectFile, fileName));
        int fileDescriptionLength = fileData.length;
        for (int size, offset = 0; offset < fileDescriptionLength; offset += size) {
            // This uses 1 MiB chunks, so most files go as a single stream command plus one byte
            // array.
            size = STREAM_BLOCK_SIZE;
            if (offset + size > fileDescriptionLength) {
                size = fileDescriptionLength - offset;
            }
            byte[] data = new byte[size];
            for (int i = 0; i < data.length; i++) {
                data[i] = fileData[i + offset];
            }
            actionQueue.add(streamBinaryCommand(offset, size));
            // Each chunk is queued as its stream command followed at once by the raw bytes. The
            // pair must stay adjacent and in this order, which is why actionQueue holds plain
            // Objects.
            actionQueue.add(data);
        }
    }

    private void sendChunkedRequests(int totalLength) {
        for (int size, offset = 0; offset < totalLength; offset += size) {
            // The mask clears the two low bits, so every read asks for 252 bytes, a multiple of 4.
            // For example, 600 bytes are read as 252, 252 and 96.
            size = 255 & UNREAD_LENGTH_MASK;

            if (offset + size > totalLength) {
                size = totalLength - offset;
            }
            actionQueue.add(readBinaryCommand(offset, size));
        }
    }

    private Transaction2 buildTransaction() {
        Transaction2 transaction = new Transaction2(
                transactionReference,
                gratuityAmount,
                properties.getCurrency(),
                getAcquirerIdentifier(),
                getTerminalId(),
                getMerchantCategoryCode(),
                cardData != null ? cardData.getCardSchemeId() : null,
                CardDataUtils.getTransactionDateTime(cardData, transactionDate),
                location,
                transactionResult,
                transactionState,
                null,
                transactionType,
                getMerchantId());

        if (cardData != null) {
            transaction.setTransactionId(cardData.getTransactionId());
            // Declined card results are flagged. If there is no cardData, the transaction has no
            // ID and no flag.
            transaction.setFlagged(cardData.getResultStatus() == ProcessingOutcome.DECLINED);
        }
        transaction.setSignature(checkList.signature);
        // An aborted run is still recorded, but as voided.
        if (aborted) {
            transaction.markVoided();
        }

        if (interfaceType == InterfaceType.ContactEMV) {
            transaction.setPaymentMethod(CardEntryType.ICC);
            String dataObject = null;
            String codeTableIndex = null;
            String appLabel = null;
            // On the EMV and contactless paths, iccTags must be non-null here; the loop does not
            // guard against null.
            for (ICCTag t : iccTags) {
                if (t.getID().equalsIgnoreCase("0x50")) {
                    appLabel = t.getValue();
                } else if (t.getID().equalsIgnoreCase("0x9f12")) {
                    dataObject = t.getValue();
                } else if (t.getID().equalsIgnoreCase("0x9f11")) {
                    codeTableIndex = t.getValue();
                } else if (t.getID().equalsIgnoreCase("0x9f06")) {
                    String aid = t.getValue();
                    transaction.setEmvPan(aid.toUpperCase(Locale.US));
                    transaction.setReceiptText(properties.getAidTacEntry(aid));
                } else if (t.getID().equalsIgnoreCase("0xdfae5a")) {
                    String pan = CardEaseMobileUtils.stripPadding(t.getValue());
                    transaction.setPan(pan);
                    int panLength = pan.length();
                    // Only the last four PAN characters go into the stored 0x5a tag, so the PAN
                    // must have at least four characters. For a 16-character PAN, characters 12 to
                    // 15 are kept.
                    transaction.addIccTag(new ICCTag("0x5a", t.getType(), pan.substring(panLength - 4, panLength)));
                    // The full PAN goes only to setPan; the original 0xdfae5a tag is not added to
                    // the tag list.
                    continue;
                } else if (t.getID().equalsIgnoreCase("0x5f34")) {
                    transaction.setReferenceId(t.getValue());
                } else if (t.getID().equalsIgnoreCase("0x9f34")) {

                    byte[] valBytes = TlvUtils.hexToBytes(t.getValue());
                    if (valBytes.length == 3) {
                        // Only the low six bits of the first byte are kept; for example, 0x41
                        // gives 1. Since && binds tighter than ||, this completes when tvr is 1 or
                        // 4 with status 2, or when tvr is 3 or 5 with any status but 1.
                        byte tvr = (byte) (valBytes[0] & 0x3F);
                        byte status = valBytes[2];
                        if (((tvr == 1) || (tvr == 4)) && (status == 2) || ((tvr == 3) || (tvr == 5)) && (status != 1)) {
                            transaction.markCompleted();
                        }
                        // When tvr is 2, the transaction completes only if the card result was
                        // cancelled or voided.
                        if (tvr == 2) {
                            if (cardData != null && (cardData.getResultStatus() == ProcessingOutcome.CANCELLED
                                    || cardData.getResultStatus() == ProcessingOutcome.VOIDED)) {
                                transaction.markCompleted();
                            }
                        }
                    }
                } else if (t.getID().equalsIgnoreCase("0xdf28")) {
                    byte[] valBytes = TlvUtils.hexToBytes(t.getValue());
                    if (valBytes.length == 1) {
                        byte process = valBytes[0];
                        if (process == 1 || process == 4) {
                            transaction.markCompleted();
                        } else if (process == 2) {
                            if (cardData != null && (cardData.getResultStatus() == ProcessingOutcome.CANCELLED
                                    || cardData.getResultStatus() == ProcessingOutcome.VOIDED)) {
                                transaction.markCompleted();
                            }
                        }
                    }

                } else if (t.getID().equalsIgnoreCase("EncryptedCardDetails")
                        || t.getID().equalsIgnoreCase("0xDFAE04")
                        || t.getID().equalsIgnoreCase("0x5f20")
                        || t.getID().equalsIgnoreCase("0xdfae57")) {
                    // These tags are left out of the transaction's tag list. Every tag that does
                    // not reach a continue falls through to addIccTag below.
                    continue;
                } else if (t.getID().equalsIgnoreCase("0xff0d")) {
                    transaction.setReceiptHeader(t.getValue());
                    continue;
                } else if (t.getID().equalsIgnoreCase("0xff0e")) {
                    transaction.setCardholderName(t.getValue());
                    continue;
                } else if (t.getID().equalsIgnoreCase("0xff0f")) {
                    transaction.setOriginalReference(t.getValue());
                    continue;
                }
                transaction.addIccTag(t);
            }
            // 9f12 is used as the receipt number only when 9f11 is "01"; otherwise the 0x50 label
            // is used. Both are hex decoded and built into a String with the platform default
            // charset.
            if (codeTableIndex != null && codeTableIndex.equalsIgnoreCase("01") && dataObject != null && dataObject.length() > 0) {
                byte[] byteArray = TlvUtils.hexToBytes(dataObject);
                transaction.setReceiptNumber(new String(byteArray));
            } else if (appLabel != null && appLabel.length() > 0) {
                byte[] byteArray = TlvUtils.hexToBytes(appLabel);
                appLabel = new String(byteArray);
                transaction.setReceiptNumber(appLabel);
            }
            transaction.setPinEntered(checkList.pinEntered);
        } else if (interfaceType.isContactless()) {
            transaction.setPaymentMethod(CardEntryType.CONTACTLESS);
            String dataObject = null;
            String codeTableIndex = null;
            String appLabel = null;
            for (ICCTag t : iccTags) {
                if (t.getID().equalsIgnoreCase("0x50")) {
                    appLabel = t.getValue();
                } else if (t.getID().equalsIgnoreCase("0x9f12")) {
                    dataObject = t.getValue();
                } else if (t.getID().equalsIgnoreCase("0x9f11")) {
                    codeTableIndex = t.getValue();
                } else if (t.getID().equalsIgnoreCase("0x9f06")) {
                    String aid = t.getValue();
                    String tempAid = aid.toUpperCase(Locale.getDefault());
                    // AIDs starting with A000000003 are cut to their first 14 hex characters and
                    // recorded as CONTACTLESS_VISA. For example, "A0000000031010" keeps all 14
                    // characters.
                    if (tempAid.startsWith("A000000003")) {
                        transaction.setEmvPan(tempAid.substring(0, 14));
                        transaction.setPaymentMethod(CardEntryType.CONTACTLESS_VISA);
                    } else {
                        transaction.setEmvPan(tempAid.toUpperCase(Locale.US));
                    }
                    transaction.setReceiptText(properties.getAidTacEntry(tempAid));
                } else if (t.getID().equalsIgnoreCase("0xdfae5a")) {
                    String pan = CardEaseMobileUtils.stripPadding(t.getValue());
                    transaction.setPan(pan);
                    int panLength = pan.length();
                    transaction.addIccTag(new ICCTag("0x5a", t.getType(), pan.substring(panLength - 4, panLength)));
                    continue;
                } else if (t.getID().equalsIgnoreCase("0x5f34")) {
                    transaction.setReferenceId(t.getValue());
                } else if (t.getID().equalsIgnoreCase("0x9f34")) {
                    byte[] valBytes = TlvUtils.hexToBytes(t.getValue());
                    if (valBytes.length == 3) {
                        byte process = (byte) (valBytes[0] & 0x3F);
                        if (process == 2) {
                            if (cardData.getResultStatus() == ProcessingOutcome.CANCELLED
                                    || cardData.getResultStatus() == ProcessingOutcome.VOIDED) {
                                transaction.markCompleted();
                            }
                        }
                    }
                } else if (t.getID().equalsIgnoreCase("0xdf28")) {
                    byte[] valBytes = TlvUtils.hexToBytes(t.getValue());
                    if (valBytes.length == 1) {
                        byte process = valBytes[0];
                        if (process == 3) {
                            // On the contactless path, only a df28 value of 3 changes the outcome,
                            // and it marks the transaction reversed.
                            transaction.markReversed();
                        }
                    }

                } else if (t.getID().equalsIgnoreCase("EncryptedCardDetails")
                        || t.getID().equalsIgnoreCase("0xDFAE04")
                        || t.getID().equalsIgnoreCase("0x5f20")) {
                    continue;
                } else if (t.getID().equalsIgnoreCase("0xdfae57")) {
                    String receiptText = t.getValue();
                    transaction.setReceiptText(properties.lookupReceiptText(receiptText));
                    continue;
                } else if (t.getID().equalsIgnoreCase("0xff0d")) {
                    transaction.setReceiptHeader(t.getValue());
                    continue;
                } else if (t.getID().equalsIgnoreCase("0xff0e")) {
                    transaction.setCardholderName(t.getValue());
                    continue;
                } else if (t.getID().equalsIgnoreCase("0xff0f")) {
                    transaction.setOriginalReference(t.getValue());
                    continue;
                }
                transaction.addIccTag(t);
            }

            if (codeTableIndex != null && codeTableIndex.equalsIgnoreCase("01") && dataObject != null && dataObject.length() > 0) {
                byte[] byteArray = TlvUtils.hexToBytes(dataObject);
                transaction.setReceiptNumber(new String(byteArray));
            } else if (appLabel != null && appLabel.length() > 0) {
                byte[] byteArray = TlvUtils.hexToBytes(appLabel);
                appLabel = new String(byteArray);
                transaction.setReceiptNumber(appLabel);
            }
            transaction.setCashbackAmount(CardDataUtils.getVisaIssuerDiscretionaryData(iccTags));
            transaction.setPinEntered(checkList.pinEntered);
        } else {
            transaction.setPaymentMethod(CardEntryType.MAG);
            ArrayList<Integer> values;
            if (ctlvData != null && ctlvData.size() > 0) {
                values = ctlvData.get("dfae22");
                if (values != null && values.size() > 0) {
                    bytesToString(values);
                }
            }
            // A magstripe transaction is marked completed only when a signature is required and
            // the card result was cancelled or voided.
            if (checkList.signatureRequired) {
                if (cardData != null && (cardData.getResultStatus() == ProcessingOutcome.CANCELLED
                        || cardData.getResultStatus() == ProcessingOutcome.VOIDED)) {
                    transaction.markCompleted();
                }
            }
            transaction.setOffline(checkList.offline);
        }
        // This runs last, so it replaces any receipt text set earlier from the AID entry or from
        // 0xdfae57.
        transaction.setReceiptText(properties.getActiveTerminalId());
        return transaction;
    }
}
