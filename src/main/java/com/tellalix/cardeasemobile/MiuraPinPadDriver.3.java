package com.tellalix.cardeasemobile;

import android.util.Log;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

class MiuraPinPadDriver extends PinPad {
    private static final String PROMPT_REMOVE_AND_SWIPE = "Please Remove and\nSwipe Card\n\nPress X to cancel";
    private static final String[] PROMPTS_INSERT_OR_SWIPE_ANOTHER = {"Insert or Swipe Card\nPress ", " for ", " with\nanother card\nPress X to cancel"};
    private static final String[] PROMPTS_INSERT_ANOTHER = {"Please Insert Card\nPress ", " for ", " with\nanother card\nPress X to cancel"};
    private static final String[] PROMPTS_SWIPE = {"Please Swipe Card\nPress ", " for ", "\n\nPress X to cancel"};
    private static final String[] PROMPTS_SWIPE_ANOTHER = {"Please Swipe Card\nPress ", " for ", " with\nanother card\nPress X to cancel"};
    private static final String[] PROMPTS_ANOTHER_CARD = {"Press ", " for ", " with\nanother card\n\nPress X to cancel"};

    private PinPadConnection pinpadConnection;
    private long gratuityAmount;
    private volatile ProcessState currentState;
    private boolean cardPresent;
    private boolean pinpadReady;
    private final Object disconnectLock = new Object();
    private volatile boolean deviceCommsReady;
    private volatile Vector<Object> actionQueue;

    /**
     * Single-slot hand-off between the thread that receives device messages and the thread that
     * consumes them. At most one message is held at a time.
     */
    private class MessageExchange {
        private Message message;
        private boolean empty = true;

        Message takeMessage() {
            synchronized (this) {
                // Waits while nothing is held, but stops once isReady() is false, or once actions
                // are queued and the device has reported comms ready. Interrupts are swallowed, so
                // the condition is simply re-checked.
                while (empty && isReady() && (actionQueue.size() == 0 || !deviceCommsReady)) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                // Returns null when the wait ended for a reason other than a new message, such as
                // queued actions or isReady() turning false. Callers must handle null.
                if (empty) {
                    return null;
                }
                empty = true;
                // Frees the slot and wakes a producer blocked in putMessage.
                notifyAll();
                return message;
            }
        }

        void putMessage(Message newMessage) {
            synchronized (this) {
                // Blocks until the previous message has been taken, so an unread message is never
                // overwritten.
                while (!empty) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                empty = false;
                message = newMessage;
                Log.d("MiuraPinPad", "Message:setMessage");
                notifyAll();
            }
        }

        /**
         * Wakes every thread waiting on this exchange so it re-checks its condition, for example
         * after an action is queued.
         */
        synchronized void stopWait() {
            Log.d("MiuraPinPad", "Message:stopWait");
            notifyAll();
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

    private class Flags {
        private static final int FLAG_NONE = 0x0;
        private static final int FLAG_ONE = 0x1;
        private static final int FLAG_TWO = 0x2;
        private static final int FLAG_FOUR = 0x4;
        int flags;

        Flags(int flags) {
            this.flags = flags;
        }

        Flags() {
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

    /**
     * Dispatches a device reply by the command it answers. The last two elements are status bytes,
     * so every reply needs at least two elements or get() will throw.
     */
    private void processResponse(MiuraResponse.CommandType commandType, ArrayList<Integer> message) {
        Log.d("MiuraPinPad", "Process Response Message");
        int messageSize = message.size();
        switch (commandType) {
            case GetSystemClock:
                Log.d("MiuraPinPad", "GetSystemClock");
                parseClockUpdate(message);
                break;
            case GetDeviceInfo:
                Log.d("MiuraPinPad", "GetDeviceInfo");
                // A 0x9f status marks the card as absent, but the device-info check still
                // completes either way.
                if (message.get(messageSize - 2).intValue() == 0x9f) {
                    cardPresent = false;
                } else {
                    parseDeviceInfo(message);
                }
                handleEvent(ProcessState.StateDeviceInfoCheckCompleted);
                break;
            case GetNumericData:
                Log.d("MiuraPinPad", "GetNumericData");
                // The meaning of an error status depends on the prompt. During gratuity it means
                // no gratuity (amount 0) and the flow continues. During credit/debit selection it
                // is a user cancel. In any other state it is ignored.
                if (message.get(messageSize - 2).intValue() == 0x9f) {
                    if (currentState == ProcessState.StateRequestGratuity) {
                        gratuityAmount = 0;
                        handleEvent(ProcessState.StateGratuityComplete);
                    } else if (currentState == ProcessState.StateRequestCreditOrDebitSelection) {
                        errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.PinPadUserCancelled);
                        handleEvent(ProcessState.StateTerminate);
                    }
                } else if (currentState == ProcessState.StateRequestGratuity) {
                    parseAmount(message);
                    handleEvent(ProcessState.StateGratuityComplete);
                } else if (currentState == ProcessState.StateRequestCreditOrDebitSelection) {
                    String selection = parseDisplayText(message);
                    // "1" keeps the prior debitSelected value and "2" sets it. Any other reply
                    // queues buildCardDataCommand() and leaves the state unchanged.
                    if (selection.equals("1")) {
                        handleEvent(ProcessState.StateCreditOrDebitSelectionCompleted);
                    } else if (selection.equals("2")) {
                        checkList.debitSelected = true;
                        handleEvent(ProcessState.StateCreditOrDebitSelectionCompleted);
                    } else {
                        actionQueue.add(buildCardDataCommand());
                    }
                }
                break;
            case P2PEStatus:
                Log.d("MiuraPinPad", "P2PEStatus");
                handleP2PECheck(message);
                break;
            case P2PEInitialise:
                Log.d("MiuraPinPad", "P2PEInitialise");
                handleP2PEInitialise(message);
                break;
            case P2PEImport:
                Log.d("MiuraPinPad", "P2PEImport");
                handleP2PEImport(message);
                break;
            case SelectFile:
                Log.d("MiuraPinPad", "SelectFile");
                handleFileGet(message);
                break;
            case ReadBinary:
                Log.d("MiuraPinPad", "ReadBinary");
                storeFileData(message);
                break;
            case StartTransaction:
            case StartContactlessTransaction:
            case ContinueTransaction:
            case ContinueTransactionTRM:
                Log.d("MiuraPinPad", "StartTransaction/StartContactlessTransaction/ContinueTransactionTRM/ContinueTransaction");
                // 0x9f in the first status byte marks an error; the second byte holds the error code
                if (message.get(messageSize - 2).intValue() == 0x9f) {
                    switch (message.get(messageSize - 1)) {
                        case 0x26:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.TransactionAlreadyInProgressError);
                            // After ContinueTransaction, this error clears transactionInProgress
                            // and voids the transaction instead of terminating it. For the start
                            // commands it terminates.
                            if (commandType == MiuraResponse.CommandType.ContinueTransaction) {
                                checkList.transactionInProgress = false;
                                handleEvent(new PinPadAction(PinPadAction.ActionType.ActionTypeOnlineVoid));
                            } else {
                                handleEvent(ProcessState.StateTerminate);
                            }
                            break;
                        case 0x27:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.MissingDataInCommandError);
                            handleEvent(ProcessState.StateTerminate);
                            break;
                        case 0x22:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.TerminalNotReadyError);
                            handleEvent(ProcessState.StateTerminate);
                            break;
                        case 0x23:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.NoSmartcardInSlotError);
                            // Same split as 0x26: void after ContinueTransaction, terminate
                            // otherwise.
                            if (commandType == MiuraResponse.CommandType.ContinueTransaction) {
                                checkList.transactionInProgress = false;
                                handleEvent(new PinPadAction(PinPadAction.ActionType.ActionTypeOnlineVoid));
                            } else {
                                handleEvent(ProcessState.StateTerminate);
                            }
                            break;
                        case 0x21:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.InvalidDataInCommandError);
                            handleEvent(ProcessState.StateTerminate);
                            break;
                        case 0x25:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.InvalidCardResponseError);
                            handleEvent(ProcessState.StateTerminate);
                            break;
                        case 0x2a:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.MissingFileError);
                            handleEvent(ProcessState.StateTerminate);
                            break;
                        // both codes fall back to the magstripe reader when it is enabled
                        case 0x28:
                        case 0x30:
                            if (!properties.isMagstripeEnabled()) {
                                errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                                handleEvent(ProcessState.StateTerminate);
                                // This break leaves the switch, so the fallback event is not
                                // raised when magstripe is disabled.
                                break;
                            }
                            handleEvent(ProcessState.StateEmvMsrFallback);
                            break;
                        case 0x40:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.InvalidIssuerPublicKeyError);
                            handleEvent(ProcessState.StateTerminate);
                            break;
                        case 0x41:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.PinPadUserCancelled);
                            handleEvent(ProcessState.StateTerminate);
                            break;
                        case 0x42:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.TimeOutErrorContactless);
                            handleEvent(ProcessState.StateTerminate);
                            break;
                        // These two codes add no error and raise no event.
                        case 0x43:
                        case 0x44:
                            break;
                        case 0xc1:
                            handleEvent(ProcessState.StateICCOrSwipeRequestedByContactless);
                            break;
                        case 0xc3:
                            handleEvent(ProcessState.StateICCRequestedByContactless);
                            break;
                        case 0xcf:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.ContactlessHardwareError);
                            handleEvent(ProcessState.StateTerminate);
                            break;
                        case 0xc2:
                            // The error indicator is shown at most once while the flag stays set.
                            // The same flag guards the unsolicited 0xCE status.
                            if (!checkList.contactlessErrorSignalled) {
                                checkList.contactlessErrorSignalled = true;
                                ContactlessIndicator.show(ContactlessIndicator.Status.ContactlessError);
                            }

                            // With retry enabled, the prompt names only the interfaces that are
                            // enabled. Without retry, a plain message is shown and contactless is
                            // restarted.
                            if (properties.isRetryWithAnotherCardEnabled()) {
                                if (properties.isIccEnabled() && properties.isMagstripeEnabled()) {
                                    actionQueue.add(displayThreeLinesCommand(PROMPTS_INSERT_OR_SWIPE_ANOTHER));
                                } else if (properties.isIccEnabled()) {
                                    actionQueue.add(displayThreeLinesCommand(PROMPTS_INSERT_ANOTHER));
                                } else if (properties.isMagstripeEnabled()) {
                                    actionQueue.add(displayThreeLinesCommand(PROMPTS_SWIPE_ANOTHER));
                                } else {
                                    actionQueue.add(displayThreeLinesCommand(PROMPTS_ANOTHER_CARD));
                                }
                            } else {
                                actionQueue.add(buildCommand(MiuraResponse.CommandType.DisplayText, "Please Try Another\nCard"));
                                handleEvent(ProcessState.StateContactlessStart);
                            }
                            break;
                        default:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.PinPadTransactionTerminated);
                            handleEvent(ProcessState.StateTerminate);
                            break;
                    }
                } else {
                    handleTransactionResponse(message);
                }
                break;
            case OnlinePin:
                Log.d("MiuraPinPad", "OnlinePin");
                if (message.get(messageSize - 2).intValue() == 0x9f) {
                    errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.PinPadTransactionTerminated);
                    handleEvent(ProcessState.StateTerminate);
                } else if (messageSize == 3) {
                    switch (message.get(0).intValue()) {
                        case 0x08:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.PinPadUserCancelled);
                            handleEvent(ProcessState.StateTerminate);
                            break;
                        case 0x09:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.OnlinePINInternalError1);
                            handleEvent(ProcessState.StateTerminate);
                            break;
                        case 0x0a:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.OnlinePINInternalError2);
                            handleEvent(ProcessState.StateTerminate);
                            break;
                        case 0x0b:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.OnlinePINInternalError3);
                            handleEvent(ProcessState.StateTerminate);
                            break;
                        default:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.PinPadTransactionTerminated);
                            handleEvent(ProcessState.StateTerminate);
                            break;
                    }
                } else {
                    parseIccTags(message);
                    handleEvent(ProcessState.StateOnlineAuthorisation);
                }
                break;
            case GetConfiguration:
                Log.d("MiuraPinPad", "GetConfiguration");
                handleConfigVersion(message);
                break;
            case ResetDevice:
                Log.d("MiuraPinPad", "ResetDevice");
                // The same reset reply is routed by the current state. In any other state it is
                // ignored.
                if (currentState == ProcessState.StateGetSoftwareVersion || currentState == ProcessState.StateSoftwareValidationStart) {
                    handleSoftwareVersion(message);
                } else if (currentState == ProcessState.StateSystemClockUpdate) {
                    handleEvent(ProcessState.StateSystemClockUpdateComplete);
                }
                break;
            case Abort:
                Log.d("MiuraPinPad", "Abort");
                // Checked in priority order. A pending online void for a cancelled or voided card
                // wins over the contactless fallback, which needs tags already collected.
                if (checkList.online && checkList.voidPending && cardData != null
                        && (cardData.getProcessingOutcome() == ProcessingOutcome.CANCELLED || cardData.getProcessingOutcome() == ProcessingOutcome.VOIDED)) {
                    handleEvent(ProcessState.StateOnlineVoid);
                } else if ((currentState == ProcessState.StateICCOrSwipeRequestedByContactless || currentState == ProcessState.StateICCRequestedByContactless)
                        && tags != null) {
                    completeTransaction();
                } else if (currentState == ProcessState.StateGetCardDetailsComplete) {
                    // Without idleAfterCardDetails, the abort reply raises no event in this state.
                    if (checkList.idleAfterCardDetails) {
                        queueRemoveCardPrompt();
                        handleEvent(ProcessState.StateIdle);
                    }
                } else {
                    handleEvent(ProcessState.StateTerminate);
                }
                break;
            case UsbDisconnect:
                Log.d("MiuraPinPad", "Usb Disconnect");
                // Ignored on any transport other than USB.
                if (Transport.transportType == Transport.TransportType.Usb) {
                    // If the pad was ready, the flag is cleared under disconnectLock and all
                    // threads waiting on that lock are woken. The state-driven completions below
                    // are skipped in that case.
                    if (pinpadReady) {
                        synchronized (disconnectLock) {
                            pinpadReady = false;
                            disconnectLock.notifyAll();
                        }
                    } else if (currentState == ProcessState.StateUpdatingConfigFiles) {
                        handleEvent(ProcessState.StateConfigUpdateComplete);
                    } else if (currentState == ProcessState.StateUsbDiconnect) {
                        handleEvent(ProcessState.StateUsbDiconnectComplete);
                    }
                }
                break;
            default:
                Log.d("MiuraPinPad", "Default");
                break;
        }
    }

    /**
     * Handles messages the device sends on its own. The first element selects the template.
     * Messages with any other first element are ignored.
     */
    void processUnsolicited(ArrayList<Integer> message) {
        Log.d("MiuraPinPad", "processUnsolicitedMessage");

        String tag;
        TlvUtils.LengthValue lengthValue;
        Hashtable<String, ArrayList<Integer>> tlvs;

        switch (message.get(0)) {
            case 0xE1:
                // The length field starts at index 1, and the tag map starts right after it. With
                // a one-byte length, tags begin at index 2.
                lengthValue = TlvUtils.readLength(message, 1);
                tlvs = TlvUtils.parseTagMap(message, lengthValue.lengthSize() + 1, lengthValue.length());
                if (tlvs.size() != 0) {
                    // A card status tag ("48") takes precedence. The key-press tag is read only
                    // when it is absent.
                    if (tlvs.get("48") != null) {
                        handleCardStatusResponse(tlvs);
                    } else {
                        tag = "dfa205";
                        ArrayList<Integer> keyPress = tlvs.get(tag);
                        if (keyPress != null) {
                            handleKeyPress(keyPress);
                        }
                    }
                }
                break;
            case 0xE6:
                lengthValue = TlvUtils.readLength(message, 1);
                tlvs = TlvUtils.parseTagMap(message, lengthValue.lengthSize() + 1, lengthValue.length());
                if (tlvs.size() != 0) {
                    ArrayList<Integer> statusTag = tlvs.get("c3");
                    if (statusTag != null) {
                        switch (statusTag.get(0)) {
                            case 0x01: // Device comms ready
                                // This field is volatile, so a consumer in takeMessage sees it on
                                // its next re-check. It is only ever set to true here.
                                deviceCommsReady = true;
                                Log.d("MiuraPinPad", "deviceCommsReady = true");
                                break;
                            case 0xCB:
                                // The success indicator is shown once until 0xC0 clears the flag.
                                if (!checkList.contactlessSuccessSignalled) {
                                    checkList.contactlessSuccessSignalled = true;
                                    ContactlessIndicator.show(ContactlessIndicator.Status.ContactlessSuccess);
                                }
                                break;
                            case 0xC0:
                                if (!checkList.contactlessStatusErrorSignalled) {
                                    checkList.contactlessStatusErrorSignalled = true;
                                    // Clearing the success flag lets a later 0xCB show success
                                    // again.
                                    checkList.contactlessSuccessSignalled = false;
                                    ContactlessIndicator.show(ContactlessIndicator.Status.ContactlessError);
                                }
                                break;
                            case 0xCE:
                                // Shares its flag with the 0xc2 transaction error, so only one of
                                // them shows the indicator.
                                if (!checkList.contactlessErrorSignalled) {
                                    checkList.contactlessErrorSignalled = true;
                                    ContactlessIndicator.show(ContactlessIndicator.Status.ContactlessError);
                                }
                                break;
                            case 0x02:
                                tag = "dfa101";
                                ArrayList<Integer> list = tlvs.get(tag);
                                // A PIN-entry status may raise both "started" and a progress
                                // update from the same message.
                                if (list != null && list.get(0) == 0xff) {
                                    sendProcessUpdate(ProcessUpdate.PinEntryStarted);
                                }

                                ArrayList<Integer> pinState = tlvs.get("dfa102");
                                if (pinState != null) {
                                    // Progress values other than 1, 3 and 5 are ignored.
                                    switch (pinState.get(0)) {
                                        case 1:
                                            sendProcessUpdate(ProcessUpdate.LastPinEntry);
                                            break;
                                        case 3:
                                            sendProcessUpdate(ProcessUpdate.PinEntryIncorrect);
                                            break;
                                        case 5:
                                            sendProcessUpdate(ProcessUpdate.PinEntryCompleted);
                                            break;
                                    }
                                }
                                break;
                            case 0x03:
                                sendProcessUpdate(ProcessUpdate.ApplicationSelectionStarted);
                                break;
                        }
                    }
                }
                break;
        }
    }
}
