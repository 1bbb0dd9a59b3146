package com.tellalix.cardeasemobile;

import android.app.AlarmManager;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import com.tellalix.ICCTag;
import com.tellalix.cardeasemobile.MiuraCommand.CommandType;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

class MiuraPinPadDriver extends PinPad {

    private static final String UPDATE_COMPLETE_MESSAGE = "Update Complete\n";
    private static final String MSG_UPDATING_SECURITY = "Updating Security\nConfiguration...\n";
    private static final String CANCEL_HINT = "Press X to cancel";
    private static final String PROMPT_INSERT_OR_SWIPE = "Please Insert or\nSwipe Card\n\nPress X to cancel";
    private static final String MSG_SWIPE_CARD = "Please Swipe Card\n\n\nPress X to cancel";
    private static final String MSG_REMOVE_CARD_WITH_CANCEL = "Please Remove Card\n\n\nPress X to cancel";
    private static final String MSG_REMOVE_AND_SWIPE_CARD = "Please Remove and\nSwipe Card\n\nPress X to cancel";
    /**
     * First %s is the currency symbol, second the amount scaled by the currency exponent, gratuity
     * included.
     */
    private static final String CONFIRM_AMOUNT_MESSAGE = "Please confirm amount\n%s%s\n\nPress X to cancel";

    private static final String[] PROMPTS_INSERT_OR_SWIPE = {
            "Insert or Swipe Card\nPress ",
            " for ",
            "\n\nPress X to cancel"
    };
    private static final String[] PROMPTS_INSERT_OR_SWIPE_ANOTHER = {
            "Insert or Swipe Card\nPress ",
            " for ",
            " with\nanother card\nPress X to cancel"
    };
    private static final String[] PROMPTS_INSERT = {
            "Please Insert Card\nPress ",
            " for ",
            "\n\nPress X to cancel"
    };
    private static final String[] PROMPTS_SWIPE_ANOTHER = {
            "Please Swipe Card\nPress ",
            " for ",
            " with\nanother card\nPress X to cancel"
    };
    private static final String[] PROMPTS_GENERIC = {
            "Press ",
            " for ",
            "\n\n\nPress X to cancel"
    };

    private int retryCount;
    private ArrayList<String> cardNames;
    private ArrayList<String> contactConfigNames;
    private ArrayList<String> contactlessConfigNames;
    private int fileIndex;
    private HashMap<String, ArrayList<Integer>> fileDataMap;
    private FileResults callback;
    private CardEaseMobileErrorCode errorCode;
    private int configFileIndex;
    private ArrayList<ConfigFile> configFiles;
    private HashMap<String, String> softwareFileHashes;
    private boolean idleMessageScheduled;
    private String transactionReference;
    private long gratuityAmount;
    private TransactionResultEnum transactionResult;
    private Date transactionDate;
    private Pair<Date, Date> clockSync;
    /**
     * Read by the message thread while setState writes it.
     */
    private volatile ProcessState currentState;
    private Hashtable<String, ArrayList<Integer>> ctlvData;
    private String dukptKsn;
    private ArrayList<ICCTag> iccTags;
    private TransactionStateEnum transactionState;
    private boolean cardPresent;
    private boolean pinpadReady;
    private boolean connectionClosing = false;
    /**
     * Files read from the device for key loading. All of them must be read before the key server
     * is contacted.
     */
    private String[] fileNames = {
            "suggested-iksn.txt",
            "prod-sign.crt",
            "terminal.crt",
            "temp-keyload.crt"
    };
    private volatile boolean deviceCommsReady;
    /**
     * Filled by setState and drained by the sending side. Clearing it drops any unsent commands.
     */
    private volatile Vector<Object> actionQueue;
    private MessageReader reader;
    private String expectedComponent;
    TmsClient keyManager;

    private class MessageExchange {
        private Message message;
        private boolean empty = true;

        Message takeMessage() {
            synchronized (this) {

                // Waits only while the slot is empty, the driver is ready, and there is nothing to
                // send (queue empty or comms not ready). The loop re-checks after every wake,
                // including spurious ones and swallowed interrupts.
                while (empty && isReady() && (actionQueue.size() == 0 || !deviceCommsReady)) {
                    try {
                        wait();
                    } catch (InterruptedException ignored) {
                    }
                }

                // Woken without a message, for example because an action became sendable or the
                // driver stopped, so null tells the caller to do other work rather than read a
                // response.
                if (empty) {
                    return null;
                } else {
                    empty = true;
                    notifyAll();
                    return message;
                }
            }
        }

        void putMessage(Message msg) {
            synchronized (this) {

                // Single-slot handoff: a second message blocks here until takeMessage has consumed
                // the first, so responses are never overwritten.
                while (!empty) {
                    try {
                        wait();
                    } catch (InterruptedException ignored) {
                    }
                }

                empty = false;
                message = msg;
                Log.d("MiuraPinPad", "Message:setMessage");
                notifyAll();
            }
        }

        /**
         * Wakes a thread blocked in takeMessage so it re-checks readiness and the action queue.
         * Nothing is put in the slot.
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

    /**
     * Bit values, so several can be combined in one int.
     */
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
        MessageTypeUnsolicited,
    }

    private class ComponentCodes {
        static final String OS_VERSION = "M000-OS";
        static final String TEST_OS_VERSION = "M000-TESTOS";
        static final String MPI_VERSION = "M000-MPI";
    }

    /**
     * Changes state and queues the device commands or callbacks for it. Many states chain straight
     * into the next by calling setState again, so one call can queue the steps of several states.
     */
    private void setState(ProcessState state) {
        final String LOG_TAG = "MiuraPinPad";
        // Keeps the state being left; StateIdle and StateGetCardDetailsComplete read it after the
        // field has moved on. The field holds the new state before any case runs, so nested
        // setState calls see it.
        ProcessState currentState = this.currentState;
        this.currentState = state;
        switch (this.currentState) {
            case StateOnlineAuthorisation:
                Log.d(LOG_TAG, "Set state: OnlineAuthorisation");
                // The CVM results tag is added before the authorisation action is queued so the
                // request carries it.
                addCvmResultsTag();
                actionQueue.add(buildCommand(CommandType.DisplayText, "Processing\ntransaction.\n\nPlease wait..."));
                actionQueue.add(new PinPadAction(PinPadAction.ActionType.ActionTypeOnlineAuthorisation));
                break;
            case StateOnlineAuthComplete: {
                Log.d(LOG_TAG, "Set state: OnlineAuthComplete");
                checkList.onlineAuthCompleted = true;
                applyAuthorisationResponse();
                errorCodes.addAll(cardData.getErrorCodes());
                // Anything other than contact or contactless EMV is finished as magstripe, without
                // returning to the card.
                if (interfaceType != InterfaceType.ContactEMV && !interfaceType.isContactless()) {
                    completeMagstripeTransaction();
                    break;
                }
                CardSchemeID schemeId = CardDataUtils.getCardSchemeId(iccTags, "0xdfae57");
                // Contactless MasterCard or Maestro refunds that were declined offline are
                // finished here instead of by a ContinueTransaction sent to the card.
                if (interfaceType == InterfaceType.ContactlessEMV && processType == PinPad.ProcessType.OfflineDecline
                        && (schemeId == CardSchemeID.MasterCard || schemeId == CardSchemeID.Maestro)
                        && transactionType == TransactionTypeEnum.REFUND) {
                    completeContactlessRefundDecline();
                } else {
                    actionQueue.add(buildCommand(CommandType.ContinueTransaction));
                }
                break;
            }
            case StateAmountConfirmation: {
                Log.d(LOG_TAG, "Set state: AmountConfirmation");
                actionQueue.add(buildCommand(CommandType.DisplayText, String.format(CONFIRM_AMOUNT_MESSAGE, properties.getCurrency().getSymbol(),
                        CardDataUtils.formatScaledAmount(transactionReference, properties.getCurrency().getExponent(), gratuityAmount))));
                sendProcessUpdate(ProcessUpdate.AmountConfirmationStarted);
                break;
            }
            case StateAmountConfirmed:
                Log.d(LOG_TAG, "Set state: AmountConfirmed");
                checkList.amountConfirmedByCardholder = true;
                sendProcessUpdate(ProcessUpdate.AmountConfirmationCompleted);
                // When amount confirmation is still required, the gratuity prompt follows instead
                // of routing by card interface.
                if (isAmountConfirmationRequired()) {
                    setState(ProcessState.StateStartGratuity);
                    break;
                }
                actionQueue.add(buildCommand(CommandType.DisplayText, "Processing\ntransaction.\n\nPlease wait..."));
                if (interfaceType == InterfaceType.ContactEMV) {
                    setState(ProcessState.StateEmvStart);
                } else if (interfaceType == InterfaceType.ContactMag) {
                    if (properties.isCreditDebitSelectionEnabled()) {
                        setState(ProcessState.StateCreditOrDebitSelection);
                    } else {
                        setState(ProcessState.StateOnlineAuthorisation);
                    }
                } else if (interfaceType == InterfaceType.Unknown) {
                    setState(ProcessState.StateContactlessStart);
                } else if (interfaceType.isContactless()) {
                    // Contactless order: signature, then offline approval (deferred or plain
                    // notification), then forced acceptance, else online.
                    if (checkList.signatureRequired && !checkList.signatureVerified) {
                        setState(ProcessState.StateSignatureVerification);
                    } else if (checkList.offlineApproved) {
                        if (checkList.deferredAuthorisationRequired) {
                            setState(ProcessState.StateDeferredAuthorization);
                        } else {
                            setState(ProcessState.StateOfflineNotification);
                        }
                    } else if (checkList.forcedAcceptanceRequired) {
                        setState(ProcessState.StateForcedAcceptance);
                    } else {
                        setState(ProcessState.StateOnlineAuthorisation);
                    }
                }
                break;
            case StateMagstripeOnlinePin:
                Log.d(LOG_TAG, "Magstrip Online Pin");
                actionQueue.add(onlinePinCommand());
                break;
            case StateStartGratuity:
                sendProcessUpdate(ProcessUpdate.GratuityStarted);
                actionQueue.add(buildCommand(CommandType.DisplayText, "Add Gratuity?\n\n\nX for no."));
                checkList.gratuityPrompted = true;
                break;
            case StateRequestGratuity:
                actionQueue.add(buildAmountDataCommand());
                break;
            case StateGratuityComplete:
                sendProcessUpdate(ProcessUpdate.GratuityCompleted);

                // -1 means no maximum. Example: reference "1000" plus gratuity 250 against a
                // maximum of 1200 gives 1250 > 1200, so the transaction ends with AmountTooLarge.
                // parseLong throws if the reference is not a plain integer.
                if ((properties.getMaxAmount() != -1)&& ((Long.parseLong(transactionReference) + gratuityAmount) > properties.getMaxAmount())) {
                    errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.AmountTooLarge);
                    setState(ProcessState.StateTerminate);
                } else {

                    setState(ProcessState.StateStart);
                }
                break;
            case StateSystemClockCheck:
                Log.d(LOG_TAG, "Set state: Get System Clock");
                actionQueue.addElement(buildCommand(CommandType.GetSystemClock));
                break;
            case StateSystemClockUpdate:
                // The clock is only rewritten when device and host differ by more than one minute,
                // e.g. 90 s. Smaller drift goes straight to completion.
                if ((clockSync != null) && (clockSync.first != null) && (clockSync.second != null)
                        && (Math.abs(clockSync.first.getTime() - clockSync.second.getTime()) > DateUtils.MINUTE_IN_MILLIS)) {
                    Log.d(LOG_TAG, "Set state: Set System Clock");
                    actionQueue.addElement(buildCommand(CommandType.SetSystemClock));
                    // When the first time is not today, the device is reset and this state ends
                    // without moving to StateSystemClockUpdateComplete, so that step has to be
                    // driven after the reset.
                    if (!DateUtils.isToday(clockSync.first.getTime())) {
                        Log.d(LOG_TAG, "System Clock Date Change - Reset");
                        actionQueue.addElement(buildCommand(CommandType.ResetDevice));
                        break;
                    }
                }
                setState(ProcessState.StateSystemClockUpdateComplete);
                break;
            case StateSystemClockUpdateComplete:
                clockSync = null;
                Log.d(LOG_TAG, "Set state: Set System Clock Complete");
                setState(ProcessState.StateConfigUpdateCheck);
                break;
            case StateConfigUpdateCheck:
                Log.d(LOG_TAG, "Set state: Config Update Check");
                // Any pending software, contact or contactless file triggers an update. Otherwise
                // validation runs when P2PE is supported, else key status is checked directly.
                if (((cardNames != null) && (cardNames.size() > 0)) || ((contactConfigNames != null) && (contactConfigNames.size() > 0))
                        || ((contactlessConfigNames != null) && (contactlessConfigNames.size() > 0))) {
                    setState(ProcessState.StateConfigUpdateRequired);
                } else {
                    if (properties.isPciP2PESupported()) {
                        setState(ProcessState.StateConfigValidationStart);
                    } else {
                        setState(ProcessState.StateP2PEStart);
                    }
                }
                break;
            case StateConfigUpdateRequired:
                Log.d(LOG_TAG, "Set state: Config Update Required");
                actionQueue.add(buildCommand(CommandType.DisplayText, "Updating...\n"));
                // Software and configuration uploads exclude each other: when software files are
                // pending, config lists are left for a later pass.
                if ((cardNames != null) && (cardNames.size() > 0)) {
                    idleMessageScheduled = true;
                    for (String cardName : cardNames) {
                        // Software files are queued for upload one by one, in list order.
                        byte[] card = properties.getFileData(cardName, CardEaseMobileProperties.FileCategory.Software, null);

                        // An alias replaces the name the file is stored under on the device. Data
                        // is still read under the original name.
                        String alias = properties.getFileAlias(cardName, CardEaseMobileProperties.FileCategory.Software);
                        if (alias != null) {
                            cardName = alias;
                        }

                        sendBinaryData(cardName, card);
                        // The installed version is recorded per file sent, before the device has
                        // confirmed the update. A failed save is ignored and the upload continues.
                        properties.setInstalledSoftwareVersion(properties.getAvailableSoftwareVersion());

                        try {
                            properties.save(false);
                        } catch (StorageException e) {
                        }
                    }
                } else if (((contactConfigNames != null) && (contactConfigNames.size() > 0))
                        || ((contactlessConfigNames != null) && (contactlessConfigNames.size() > 0))) {
                    // The clock is set before any config file is sent.
                    actionQueue.add(buildCommand(CommandType.SetSystemClock));
                    idleMessageScheduled = false;
                    if ((contactConfigNames != null) && (contactConfigNames.size() > 0)) {
                        for (String configName : contactConfigNames) {
                            byte[] config = properties.getFileData(configName,
                                    CardEaseMobileProperties.FileCategory.Configuration, null);
                            String alias = properties.getFileAlias(configName, CardEaseMobileProperties.FileCategory.Configuration);
                            if (alias != null) {
                                configName = alias;
                            }
                            sendBinaryData(configName, config);
                            // Matched against the alias when one exists. The length check keeps
                            // substring from throwing on names shorter than three characters, and
                            // "MPI" matches too.
                            if ((configName.length() >= 3)
                                    && (configName.substring(0, 3).compareToIgnoreCase("mpi") == 0)) {
                                idleMessageScheduled = true;
                            }
                        }
                    }
                    if ((contactlessConfigNames != null) && (contactlessConfigNames.size() > 0)) {
                        for (String configName : contactlessConfigNames) {
                            byte[] config = properties.getFileData(configName,
                                    CardEaseMobileProperties.FileCategory.ConfigurationContactless, null);
                            String alias = properties.getFileAlias(configName, CardEaseMobileProperties.FileCategory.ConfigurationContactless);
                            if (alias != null) {
                                configName = alias;
                            }
                            sendBinaryData(configName, config);
                        }
                    }
                }
                setState(ProcessState.StateUpdatingConfigFiles);
                break;
            case StateUpdatingConfigFiles:
                finishFileUpload();
                actionQueue.add(buildCommand(CommandType.DisplayText, UPDATE_COMPLETE_MESSAGE));
                actionQueue.add(new PinPadAction(PinPadAction.ActionType.ActionTypeNotifyRebootingDevice));
                actionQueue.add(buildCommand(CommandType.ResetDevice));
                // Over USB the link is dropped after the reset and StateConfigUpdateComplete is
                // not entered here. Other transports continue at once.
                if (Transport.currentType == Transport.TransportType.Usb) {
                    actionQueue.add(usbDisconnectCommand());
                } else {
                    setState(ProcessState.StateConfigUpdateComplete);
                }
                break;
            case StateConfigUpdateComplete:
                Log.d(LOG_TAG, "Set state: Config Update Complete");
                // After a software or MPI upload the flow stops at Idle. Validation and P2PE
                // checks are skipped for this connection.
                if (!idleMessageScheduled) {
                    if (properties.isPciP2PESupported()) {
                        setState(ProcessState.StateConfigValidationStart);
                    } else {
                        setState(ProcessState.StateP2PEStart);
                    }
                } else {
                    PinPadStatusReporter.setStatus(PinPadStatus.Idle);
                }
                break;
            case StateGetConfiguration:
                Log.d(LOG_TAG, "Set state: Get Configuration");
                actionQueue.add(buildCommand(CommandType.GetConfiguration));
                break;
            case StateConfigValidationStart:
                Log.d(LOG_TAG, "Set state: Config Validation Start");
                // Without P2PE support nothing is queued and the flow stays in this state.
                if (properties.isPciP2PESupported()) {
                    configFiles = new ArrayList<>();
                    // Older firmware cannot report configuration files, so config hashing is
                    // skipped and only software is validated.
                    if (isFirmwareNewer("1-42")) {
                        configFileIndex = 0;
                        actionQueue.add(buildCommand(CommandType.GetConfiguration));
                    } else {
                        setState(ProcessState.StateSoftwareValidationStart);
                    }
                }
                break;
            case StateConfigValidationProcessFiles: {
                Log.d(LOG_TAG, "Set state: Config Validation Process Files");
                ArrayList<String> validFileNames = properties.getFileHashRegistry().getValidatedFileNames(
                        pointOfInteraction.getMake(), pointOfInteraction.getModel(), "md5", configFiles);
                ArrayList<ConfigFile> unlistedFiles = new ArrayList<>();
                // Only files the hash registry knows for this make and model are checked. A null
                // result means none are, and the list is emptied. Removal happens after the loop
                // so the list is not modified while being iterated.
                if (validFileNames != null) {
                    for (ConfigFile configFile : configFiles) {
                        if (!validFileNames.contains(configFile.getName())) {
                            unlistedFiles.add(configFile);
                        }
                    }
                    configFiles.removeAll(unlistedFiles);
                } else {
                    configFiles.clear();
                }
                setState(ProcessState.StateConfigValidationValidationGetFile);
                break;
            }
            case StateConfigValidationValidationGetFile:
                Log.d(LOG_TAG, "Set state: Config Validation Get File");
                // Files are read one at a time. configFileIndex is advanced by whoever handles
                // each file's response and re-enters this state.
                if (configFileIndex < configFiles.size()) {
                    actionQueue.add(buildCommand(CommandType.SelectFile, configFiles.get(configFileIndex).getName()));
                } else {
                    setState(ProcessState.StateConfigValidationComplete);
                }
                break;
            case StateConfigValidationComplete:
                Log.d(LOG_TAG, "Set state: Config Validation Complete");
                // Any hash mismatch ends initialisation as IncompatibleDeviceConfiguration.
                if (!checkFileHashes()) {
                    setState(ProcessState.StateIncompatibleConfiguration);
                } else {
                    setState(ProcessState.StateSoftwareValidationStart);
                }
                break;
            case StateSoftwareValidationStart:
                Log.d(LOG_TAG, "Set state: Software Validation Start");
                softwareFileHashes = new HashMap<>();
                actionQueue.add(buildCommand(CommandType.ResetDevice));
                break;
            case StateSoftwareValidationComplete:
                Log.d(LOG_TAG, "Set state: Software Validation Complete");
                if (!checkSoftwareHashes()) {
                    setState(ProcessState.StateIncompatibleConfiguration);
                } else {
                    setState(ProcessState.StateP2PEStart);
                }
                break;
            case StateP2PEStart:
                // A previous key-loading error must not carry over into this P2PE check.
                errorCode = null;
                if (properties.getRkiKeyStatus() == CardEaseMobileProperties.RKIKeyAvailableStatus.available) {
                    setState(ProcessState.StateP2PEInitialise);
                } else {
                    setState(ProcessState.StateP2PEStatusCheck);
                }
                break;
            case StateP2PEStatusCheck:
                Log.d(LOG_TAG, "Set state: P2PE Status Check");
                actionQueue.add(buildCommand(CommandType.DisplayText, "Checking Security\nConfiguration\n"));
                actionQueue.add(buildCommand(CommandType.P2PEStatus));
                break;
            case StateP2PEInitialise:
                Log.d(LOG_TAG, "Set state: P2PE Initialise");
                actionQueue.add(buildCommand(CommandType.DisplayText, "Initialising Security\nConfiguration\n"));
                actionQueue.add(buildCommand(CommandType.P2PEInitialise));
                break;
            case StateGetSoftwareVersion:
                Log.d(LOG_TAG, "Set state: Get Software Version");
                actionQueue.add(buildCommand(CommandType.DisplayText, "Checking\nConfiguration\n"));
                actionQueue.add(buildCommand(CommandType.ResetDevice));
                break;
            case StateIncompatibleOS:
                // Close is entered before the listener is told, so the connection is already
                // shutting down when the failure is reported.
                setState(ProcessState.StateCloseConnection);
                notifyInitialisationCompleted(false,
                        CardEaseMobileErrorCode.PinpadConfigurationErrorCode.IncompatibleOSWithAppMode);
                break;
            case StateIncompatibleConfiguration:
                setState(ProcessState.StateCloseConnection);
                notifyInitialisationCompleted(false,
                        CardEaseMobileErrorCode.PinpadConfigurationErrorCode.IncompatibleDeviceConfiguration);
                break;
            case StateP2PEGetRKIFiles:
                Log.d(LOG_TAG, "Set state: P2PE Get RKI Files");
                actionQueue.add(buildCommand(CommandType.DisplayText, MSG_UPDATING_SECURITY));
                fileIndex = 0;
                fileDataMap = new HashMap<>();
                setState(ProcessState.StateP2PEGetFile);
                break;
            case StateP2PEGetFile:
                Log.d(LOG_TAG, "Set state: P2PE Get File");
                // fileNames order decides read order. Each response is expected to store the file
                // in fileDataMap and advance fileIndex.
                if (fileIndex < fileNames.length) {
                    actionQueue.add(buildCommand(CommandType.SelectFile, fileNames[fileIndex]));
                } else {
                    // All files in fileNames must have been read. One missing file fails with
                    // P2PEFailedToReadRKIFiles rather than sending a partial set to the key
                    // server.
                    if (fileDataMap.size() == fileNames.length) {
                        setState(ProcessState.StateP2PETmsRequest);
                    } else {
                        setState(ProcessState.StateCloseConnection);
                        notifyInitialisationCompleted(false, CardEaseMobileErrorCode.P2PEErrorCode.P2PEFailedToReadRKIFiles);
                    }
                }
                break;
            case StateP2PETmsRequest:
                Log.d(LOG_TAG, "Set state: P2PE TMS Request");
                try {
                    // connectionClosing selects which request is made: versions when false, files
                    // when true.
                    if (!connectionClosing) {
                        callback = keyManager.fetchVersions(properties, fileDataMap);
                    } else {
                        callback = keyManager.fetchFiles(properties, fileDataMap);
                    }
                } catch (ConnectionException2 e) {
                    setState(ProcessState.StateCloseConnection);
                    notifyInitialisationCompleted(false, e.getErrorCode());
                    // Stops here so a callback left from an earlier request is not checked.
                    break;
                }

                // An empty file set from the server is treated as a failure, not as nothing to do.
                if (callback.getFiles().size() > 0) {
                    setState(ProcessState.StateP2PEImport);
                } else {
                    setState(ProcessState.StateCloseConnection);
                    notifyInitialisationCompleted(false, CardEaseMobileErrorCode.P2PEErrorCode.P2PEFailedToGetHSMFiles);
                }
                break;
            case StateP2PEImport:
                Log.d(LOG_TAG, "Set state: P2PE Import");
                for (String key : callback.getFiles().keySet()) {
                    sendBinaryData(key, callback.getFiles().get(key));
                }
                // Import is queued only after every returned file has been queued for upload.
                actionQueue.add(buildCommand(CommandType.P2PEImport));
                break;
            case StateCloseConnection:
                Log.d(LOG_TAG, "Set state: Close Connection");
                // USB goes through the disconnect states and ends in StateUsbDiconnectComplete,
                // which repeats this logic.
                if (Transport.currentType == Transport.TransportType.Usb) {
                    setState(ProcessState.StateUsbDiconnect);
                } else {
                    start2();
                    PinPadStatusReporter.setStatus(PinPadStatus.Idle);
                    // Check completion is reported only when amountConfirmed is set. A failed save
                    // of the device details is printed but still reported as success.
                    if (amountConfirmed) {
                        if (pointOfInteraction != null) {
                            try {
                                properties.setPointOfInteraction(pointOfInteraction);
                                properties.save(false);
                            } catch (StorageException e) {
                                e.printStackTrace();
                            }
                            notifyCheckCompleted(true, (CardEaseMobileErrorCode.PortCommsConnectionErrorCode) null);
                        } else {
                            Log.d(LOG_TAG, "Failed to get POI Information");
                            notifyCheckCompleted(false, CardEaseMobileErrorCode.PortCommsConnectionErrorCode.ConnectionFailed);
                        }
                    }
                }
                break;
            case StateP2PECheckComplete:
                Log.d(LOG_TAG, "Set state: P2PE Status Check Complete");
                handleRkiKeyStatus();
                break;
            case StateDeviceInfoCheck:
                Log.d(LOG_TAG, "Set state: Device Info Check");
                actionQueue.add(buildCommand(CommandType.DisplayText, "Checking Device\nInformation\n"));
                // Firmware up to 1-31 cannot report device info, so no card is assumed present and
                // the step completes at once.
                if (isFirmwareNewer("1-31")) {
                    actionQueue.add(buildCommand(CommandType.GetDeviceInfo));
                }
                else {
                    cardPresent = false;
                    setState(ProcessState.StateDeviceInfoCheckCompleted);
                }
                break;
            case StateDeviceInfoCheckCompleted:
                Log.d(LOG_TAG, "Set state: Device Info Check Completed");
                if (amountConfirmed) {
                    setState(ProcessState.StateCloseConnection);
                } else {
                    setState(ProcessState.StateGetConfiguration);
                }
                break;
            case StateStart:
                Log.d(LOG_TAG, "Set state: Start");
                sendProcessUpdate(ProcessUpdate.StartingTransaction);
                // Reset and status queries are queued before any prompt so card entry starts from
                // a known keypad and card state.
                actionQueue.add(buildCommand(CommandType.ResetDevice));
                actionQueue.add(buildCommand(CommandType.KeyboardStatus));
                actionQueue.add(buildCommand(CommandType.CardStatus));

                if (isAmountConfirmationRequired()) {
                    setState(ProcessState.StateAmountConfirmation);
                } else {
                    startCardEntry();
                }
                break;
            case StateGetCardDetails:
                Log.d(LOG_TAG, "Set state: Get Card Details");
                sendProcessUpdate(ProcessUpdate.ProcessGetCardDetailsStarted);
                actionQueue.add(buildCommand(CommandType.ResetDevice));
                actionQueue.add(buildCommand(CommandType.KeyboardStatus));
                actionQueue.add(buildCommand(CommandType.CardStatus));
                startCardEntry();
                break;
            case StateGetCardDetailsStart:
                Log.d(LOG_TAG, "Set state: Get Card Details Start");
                queueEmptyDisplay();
                actionQueue.add(buildCommand(CommandType.StartTransaction));
                break;
            case StateGetCardDetailsContactlessStart:
                Log.d(LOG_TAG, "Set state: Get Card Contactless Start");
                queueContactlessStart();
                break;
            case StateGetCardDetailsComplete:
                Log.d(LOG_TAG, "Set state: Get Card Details Complete");
                sendProcessUpdate(ProcessUpdate.ProcessGetCardDetailsCompleted);
                // Passes the state being left, not the new one.
                sendCardData(currentState);
                queueEmptyDisplay();
                actionQueue.add(abortCommand());
                break;
            case StateEmvStart:
                Log.d(LOG_TAG, "Set state: Start");
                actionQueue.add(buildCommand(CommandType.StartTransaction));
                break;
            case StateContactlessStart:
                Log.d(LOG_TAG, "Set state: StartContactlessTransaction");
                queueContactlessStart();
                break;
            case StateIdle:
                Log.d(LOG_TAG, "Set state: Idle");
                if (alarmManager == null) {
                    alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                }

                // After a finished, terminated or contact card-details flow the result stays on
                // screen and the idle text follows 30000 ms (30 s) later. Any other previous state
                // shows the merchant text at once.
                if ((currentState == ProcessState.StateComplete) || (currentState == ProcessState.StateTerminate)
                        || ((currentState == ProcessState.StateGetCardDetailsComplete)
                        && (interfaceType == InterfaceType.ContactEMV))) {
                    cancelIdleMessage();
                    scheduleIdleMessage(30000);
                } else {
                    actionQueue.add(buildCommand(CommandType.DisplayText, wrapDisplayText(properties.getMerchantNameAddress()), true));
                }

                if ((Transport.currentType == Transport.TransportType.Usb) || !properties.isIdleCloseEnabled()) {
                    PinPadStatusReporter.setStatus(PinPadStatus.Idle);
                } else {
                    cancelIdleClose();
                    // Timeout is configured in seconds, e.g. 60 becomes 60000 ms. USB links and a
                    // disabled setting get no scheduled close.
                    scheduleIdleClose(properties.getIdleCloseTimeout() * 1000);
                    PinPadStatusReporter.setStatus(PinPadStatus.Idle);
                }
                break;
            case StateCardInserted:
                Log.d(LOG_TAG, "Set state: Card Inserted");
                sendProcessUpdate(ProcessUpdate.SmartcardInserted);

                if (isCashbackPromptRequired()) {
                    setState(ProcessState.StateAmountConfirmation);
                } else {
                    setState(ProcessState.StateEmvStart);
                }
                break;
            case StateCardSwiped:
                Log.d(LOG_TAG, "Set state: Card Swiped");
                sendProcessUpdate(ProcessUpdate.CardSwiped);
                // A swipe always makes the interface magstripe, even after a contactless or chip
                // attempt.
                interfaceType = InterfaceType.ContactMag;
                if (parseCardDetails()) {
                    if (checkList.cardDetailsOnly) {
                        setState(ProcessState.StateGetCardDetailsComplete);
                    } else if (isCashbackPromptRequired()) {
                        setState(ProcessState.StateAmountConfirmation);
                    } else if (properties.isCreditDebitSelectionEnabled()) {
                        setState(ProcessState.StateCreditOrDebitSelection);
                    } else {
                        setState(ProcessState.StateOnlineAuthorisation);
                    }
                } else {
                    errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.CardDetailsUnavailable);
                    setState(ProcessState.StateTerminate);
                }
                break;
            case StateRequestCreditOrDebitSelection:
                Log.d(LOG_TAG, "Set state: Credit or Debit Request");
                actionQueue.add(buildCardDataCommand());
                break;
            case StateCreditOrDebitSelection:
                Log.d(LOG_TAG, "Set state: Credit or Debit Selection");
                routeCreditOrDebitSelection();
                break;
            case StateCreditOrDebitSelectionCompleted:
                Log.d(LOG_TAG, "Set state: Credit or Debit Selection Completed");
                checkList.creditDebitSelected = true;
                if (checkList.onlinePinRequired) {
                    setState(ProcessState.StateMagstripeOnlinePin);
                } else {
                    setState(ProcessState.StateOnlineAuthorisation);
                }
                break;
            case StateTerminalRiskManagement:
                Log.d(LOG_TAG, "Set state: Terminal Risk Management");
                actionQueue.add(buildCommand(CommandType.DisplayText, "Processing\ntransaction.\n\nPlease wait..."));
                actionQueue.add(buildCommand(CommandType.ContinueTransactionTRM));
                break;
            case StateUsbDiconnect:
                Log.d(LOG_TAG, "StateUsbDisconnect");
                actionQueue.add(usbDisconnectCommand());
                break;
            case StateUsbDiconnectComplete:
                Log.d(LOG_TAG, "StateUsbDiconnectComplete");
                start2();
                PinPadStatusReporter.setStatus(PinPadStatus.Idle);
                if (amountConfirmed) {
                    if (pointOfInteraction != null) {
                        try {
                            properties.setPointOfInteraction(pointOfInteraction);
                            properties.save(false);
                        } catch (StorageException e) {
                            e.printStackTrace();
                        }
                        notifyCheckCompleted(true, (CardEaseMobileErrorCode.PortCommsConnectionErrorCode) null);
                    } else {
                        Log.d(LOG_TAG, "Failed to get POI Information");
                        notifyCheckCompleted(false, CardEaseMobileErrorCode.PortCommsConnectionErrorCode.ConnectionFailed);
                    }
                }
                break;
            case StateICCRequestedByContactless:
                Log.d(LOG_TAG, "Set state: StateICCRequestedByContactless");
                if (properties.isIccEnabled()) {
                    actionQueue.add(buildCommand(CommandType.DisplayText, "Please Insert Card\n\nPress X to cancel"));
                } else {
                    errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.EMVInterfaceNotEnabledContactlessFallForwardNotPossible);
                    setState(ProcessState.StateTerminate);
                }
                break;
            case StateICCOrSwipeRequestedByContactless:
                Log.d(LOG_TAG, "Set state: StateICCOrSwipeRequestedByContactless");
                sendProcessUpdate(ProcessUpdate.CardEntryPrompted);
                if (properties.isIccEnabled() && properties.isMagstripeEnabled()) {
                    actionQueue.add(buildCommand(CommandType.DisplayText, PROMPT_INSERT_OR_SWIPE));
                } else if (properties.isIccEnabled()) {
                    actionQueue.add(buildCommand(CommandType.DisplayText, "Please Insert Card\n\nPress X to cancel"));
                } else if (properties.isMagstripeEnabled()) {
                    actionQueue.add(buildCommand(CommandType.DisplayText, MSG_SWIPE_CARD));
                } else {
                    errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.EMVAndMagstripeInterfacesNotEnabledContactlessFallForwardNotPossible);
                    setState(ProcessState.StateTerminate);
                }
                break;
            case StateEmvMsrFallback:
                Log.d(LOG_TAG, "Set state: EmvMsrFallback");

                actionQueue.add(buildCommand(CommandType.DisplayText, MSG_REMOVE_AND_SWIPE_CARD));
                // Recorded so later steps know the swipe was a fallback from chip.
                checkList.swipeFallback = true;
                break;
            case StateSignatureVerification:
                Log.d(LOG_TAG, "Set state: StateSignatureVerification");
                actionQueue.add(new PinPadAction(PinPadAction.ActionType.ActionTypeSignatureVerificationCallback));
                break;
            case StateSignatureVerificationComplete:
                Log.d(LOG_TAG, "Set state: StateSignatureVerificationComplete");
                checkList.signatureVerified = true;
                // Once the signature is verified the stored pending transaction is cleared.
                properties.setPendingTransaction((Transaction2) null);

                // Deferred and forced paths are taken only when authorisation has not been tried
                // yet, so a second pass falls through to the outcome handling.
                if (checkList.deferredAuthorisationRequired && !checkList.authorisationAttempted) {
                    setState(ProcessState.StateDeferredAuthorization);
                } else if (checkList.forcedAcceptanceRequired && !checkList.authorisationAttempted) {
                    setState(ProcessState.StateForcedAcceptance);
                } else {
                    // With no card data the outcome is treated as FAILED.
                    ProcessingOutcome status = ProcessingOutcome.FAILED;
                    if (cardData != null) {
                        status = cardData.getOutcome();
                    }

                    // When aborted, the flow ends through a notification, referral, ID check or
                    // confirmation. Otherwise it completes, refers or voids.
                    if (aborted) {
                        if ((interfaceType == InterfaceType.ContactEMV || interfaceType.isContactless())
                                && status == ProcessingOutcome.FAILED) {
                            setState(ProcessState.StateOfflineNotification);
                        } else {
                            if (checkList.offlineDecision) {
                                setState(ProcessState.StateOfflineNotification);
                            } else if (status == ProcessingOutcome.DECLINED) {
                                checkList.approved = true;
                                setState(ProcessState.StateVoiceReferralNotification);
                            } else if (checkList.idVerificationRequired) {
                                setState(ProcessState.StateIdVerification);
                            } else {
                                checkList.approved = true;
                                setState(ProcessState.StateOnlineConfirmation);
                            }
                        }
                    } else {
                        if ((interfaceType == InterfaceType.ContactEMV || interfaceType.isContactless())
                                && status == ProcessingOutcome.FAILED) {
                            setState(ProcessState.StateComplete);
                        } else {
                            if (checkList.offlineDecision) {
                                setState(ProcessState.StateComplete);
                            } else if (status == ProcessingOutcome.DECLINED) {
                                setState(ProcessState.StateVoiceReferralNotification);
                            } else {
                                setState(ProcessState.StateOnlineVoid);
                            }
                        }
                    }
                }
                break;
            case StateVoiceReferral:
                Log.d(LOG_TAG, "Set state: StateVoiceReferral");
                actionQueue.add(new PinPadAction(PinPadAction.ActionType.ActionTypeVoiceReferralCallback));
                break;
            case StateVoiceReferralComplete:
                Log.d(LOG_TAG, "Set state: StateVoiceReferralComplete");
                if (checkList.voiceReferralAccepted) {
                    if (((interfaceType == InterfaceType.ContactEMV || interfaceType.isContactless()) && checkList.signatureRequired && !checkList.signatureVerified)
                            || ((interfaceType == InterfaceType.ContactMag && properties.isMagstripeSignatureRequired()))) {
                        setState(ProcessState.StateSignatureVerification);
                    } else {
                        checkList.approved = true;
                        setState(ProcessState.StateVoiceReferralNotification);
                    }
                } else {
                    setState(ProcessState.StateVoiceReferralNotification);
                }
                break;
            case StateVoiceReferralNotification:
                Log.d(LOG_TAG, "Set state: StateVoiceReferralNotification");
                actionQueue.add(new PinPadAction(PinPadAction.ActionType.ActionTypeVoiceReferralNotification));
                break;
            case StateVoiceReferralNotificationComplete:
                Log.d(LOG_TAG, "Set state: StateVoiceReferralNotificationComplete");
                // CANCELLED is committed with its errors kept. FAILED is committed only when
                // commitOnFailure is set, and then its errors are dropped.
                if (cardResponse.getOutcome() == ProcessingOutcome.CANCELLED) {
                    transactionState = TransactionStateEnum.Committed;
                } else if ((cardResponse.getOutcome() == ProcessingOutcome.FAILED) && checkList.commitOnFailure) {
                    transactionState = TransactionStateEnum.Committed;
                    errorCodes.clear();
                }
                setState(ProcessState.StateComplete);
                break;
            case StateIdVerification:
                Log.d(LOG_TAG, "Set state: StateIdVerification");
                actionQueue.add(new PinPadAction(PinPadAction.ActionType.ActionTypeIdVerificationCallback));
                break;
            case StateIdVerificationComplete:
                Log.d(LOG_TAG, "Set state: StateIdVerificationComplete");
                if (checkList.idVerified) {
                    checkList.approved = true;
                    setState(ProcessState.StateOnlineConfirmation);
                } else {
                    setState(ProcessState.StateOnlineVoid);
                }
                break;
            case StateForcedAcceptance:
                Log.d(LOG_TAG, "Set state: ForcedAcceptance");
                actionQueue.add(new PinPadAction(PinPadAction.ActionType.ActionTypeForcedAcceptanceCallback));
                break;
            case StateForcedAcceptanceComplete:
                Log.d(LOG_TAG, "Set state: ForcedAcceptanceComplete");
                if (checkList.forcedAcceptanceAccepted) {
                    checkList.approved = true;
                    setState(ProcessState.StateOfflineNotification);
                } else {
                    setState(ProcessState.StateComplete);
                }
                break;
            case StateDeferredAuthorization:
                Log.d(LOG_TAG, "Set state: StateDeferredAuthorization");
                actionQueue.add(new PinPadAction(PinPadAction.ActionType.ActionTypeDeferredAuthCallback));
                break;
            case StateDeferredAuthorizationComplete:
                Log.d(LOG_TAG, "Set state: StateDeferredAuthorizationCompletion");
                completeDeferredAuthorisation();
                break;
            case StateDeferredAuthorizationNotification:
                Log.d(LOG_TAG, "Set state: StateDeferredAuthorizationNotification");
                actionQueue.add(new PinPadAction(PinPadAction.ActionType.ActionTypeDeferredAuthorizationNotification));
                break;
            case StateDeferredAuthorizationNotificationComplete:
                Log.d(LOG_TAG, "Set state: StateDeferredAuthorizationNotificationComplete");
                errorCodes.addAll(cardData.getErrorCodes());
                // Here FAILED with commitOnFailure and CANCELLED both count as approved and
                // committed. Any other outcome is not approved.
                if ((cardResponse.getOutcome() == ProcessingOutcome.FAILED && checkList.commitOnFailure)
                        || cardResponse.getOutcome() == ProcessingOutcome.CANCELLED) {
                    checkList.approved = true;
                    transactionState = TransactionStateEnum.Committed;
                    errorCodes.clear();
                } else {
                    checkList.approved = false;
                }
                setState(ProcessState.StateComplete);
                break;
            case StatePartialApprovalConfirmation:
                Log.d(LOG_TAG, "Set state: StatePartialApprovalConfirmation");
                actionQueue.add(new PinPadAction(PinPadAction.ActionType.ActionTypePartialApprovalCallback));
                break;
            case StatePartialApprovalConfirmationComplete:
                Log.d(LOG_TAG, "Set state: StatePartialApprovalConfirmationComplete");
                if (checkList.partialApprovalAccepted) {
                    // Approved directly only when no signature is still outstanding for chip or
                    // contactless and magstripe needs none. Otherwise the signature is taken
                    // first.
                    if (((interfaceType != InterfaceType.ContactEMV && !interfaceType.isContactless())
                            || !checkList.signatureRequired || checkList.signatureVerified)
                            && (interfaceType != InterfaceType.ContactMag || !properties.isMagstripeSignatureRequired())) {
                        checkList.approved = true;
                        setState(ProcessState.StateOnlineConfirmation);
                    } else {
                        setState(ProcessState.StateSignatureVerification);
                    }
                } else {
                    setState(ProcessState.StateOnlineVoid);
                }
                break;
            case StateOnlineConfirmation:
                Log.d(LOG_TAG, "Set state: OnlineConfirmation");
                checkList.authorisationPending = false;
                actionQueue.add(new PinPadAction(PinPadAction.ActionType.ActionTypeOnlineConfirmation));
                break;
            case StateOnlineConfComplete:
                Log.d(LOG_TAG, "Set state: OnlineConfComplete");
                if (cardResponse.getOutcome() == ProcessingOutcome.CANCELLED) {
                    transactionState = TransactionStateEnum.Committed;
                } else if ((cardResponse.getOutcome() == ProcessingOutcome.FAILED) && checkList.commitOnFailure) {
                    transactionState = TransactionStateEnum.Committed;
                    errorCodes.clear();
                }
                setState(ProcessState.StateComplete);

                break;
            case StateOnlineVoid:
                Log.d(LOG_TAG, "Set state: OnlineVoid");
                actionQueue.add(new PinPadAction(PinPadAction.ActionType.ActionTypeOnlineVoid));
                break;
            case StateOnlineVoidComplete:
                Log.d(LOG_TAG, "Set state: OnlineVoidComplete");
                if (cardResponse.getOutcome() == ProcessingOutcome.CANCELLED) {
                    // Cancelled or committed-on-failure voids are final. Any other outcome leaves
                    // the void uncommitted.
                    transactionState = TransactionStateEnum.Void;
                } else if ((cardResponse.getOutcome() == ProcessingOutcome.FAILED) && checkList.commitOnFailure) {
                    transactionState = TransactionStateEnum.Void;
                    errorCodes.clear();
                } else {
                    transactionState = TransactionStateEnum.UnCommittedVoid;
                }
                setState(ProcessState.StateComplete);
                break;
            case StateOfflineNotification:
                Log.d(LOG_TAG, "Set state: OfflineNotification");
                actionQueue.add(new PinPadAction(PinPadAction.ActionType.ActionTypeOfflineNotification));
                break;
            case StateOfflineNotificationComplete:
                Log.d(LOG_TAG, "Set state: OfflineNotificationComplete");
                // Response errors are added first, then dropped again when a failure is committed.
                errorCodes.addAll(cardResponse.getErrorCodes());
                if (cardResponse.getOutcome() == ProcessingOutcome.FAILED) {
                    if (checkList.commitOnFailure) {
                        checkList.approved = true;
                        transactionState = TransactionStateEnum.Committed;
                        errorCodes.clear();
                    } else {
                        checkList.approved = false;
                    }
                } else if (cardResponse.getOutcome() == ProcessingOutcome.CANCELLED) {
                    checkList.approved = true;
                    transactionState = TransactionStateEnum.Committed;
                }
                setState(ProcessState.StateComplete);
                break;
            case StateTerminate:
                Log.d(LOG_TAG, "Set state: Terminate");
                actionQueue.clear();
                actionQueue.add(buildCommand(CommandType.DisplayText, "Transaction\nTerminated"));
                // Idle is entered before the outcome is chosen so the idle handling sees Terminate
                // as the previous state and schedules the idle message instead of overwriting
                // "Transaction Terminated".
                setState(ProcessState.StateIdle);

                if (checkList.cardDetailsOnly) {
                    sendWarning(null, null, null, false, errorCodes);
                } else if ((iccTags != null && iccTags.size() > 0) || (ctlvData != null && ctlvData.size() > 0)) {
                    setState(ProcessState.StateComplete);
                } else {
                    sendErrors(errorCodes);
                }
                break;
            case StateComplete:
                Log.d(LOG_TAG, "Set state: Complete");
                actionQueue.clear();
                boolean contactless = interfaceType.isContactless();
                String balance = null;
                // A balance is shown only for contactless cards that supply one, scaled by the
                // currency exponent.
                if (contactless) {
                    balance = CardDataUtils.getAvailableBalance(iccTags);
                    if (balance != null) {
                        balance = CardDataUtils.formatScaledAmount(balance, properties.getCurrency().getExponent(), 0);
                    }
                }

                if (checkList.approved) {
                    String approvalMessage = "Transaction Approved";
                    int lineCount = 1;
                    // A VOIDED card outcome is shown as a partial approval with the approved
                    // amount, and is reported as PartialApproval below.
                    if ((cardData != null) && (cardData.getOutcome() == ProcessingOutcome.VOIDED)) {
                        String voidedMessage = properties.getCurrency().getSymbol()
                                + CardDataUtils.formatScaledAmount(cardData.getApprovedAmount(), properties.getCurrency().getExponent(), 0);
                        approvalMessage = "Partial Approval\n" + voidedMessage;
                        lineCount = 2;
                    }
                    if (balance != null) {
                        approvalMessage += "\nBalance: " + properties.getCurrency().getCharCode() + balance;
                        lineCount++;
                    }
                    // Pads to three lines so "Please Remove Card" lands on the fourth. Example:
                    // approval plus balance is 2 lines, one "\n" is added, then the removal line.
                    if (checkList.cardInserted) {
                        while (lineCount < 3) {
                            approvalMessage += "\n";
                            lineCount++;
                        }
                        approvalMessage += "\nPlease Remove Card";
                    }
                    actionQueue.add(buildCommand(CommandType.DisplayText, approvalMessage));
                } else if (checkList.terminated) {
                    actionQueue.add(buildCommand(CommandType.DisplayText, "Transaction\nTerminated"));
                } else {
                    if (balance != null) {
                        actionQueue.add(buildCommand(CommandType.DisplayText, "Transaction Declined\nBalance: " + balance));
                    } else {
                        actionQueue.add(buildCommand(CommandType.DisplayText, "Transaction Declined"));
                    }
                }

                if (transactionState.equals(TransactionStateEnum.UnCommitted)) {
                    Log.d(LOG_TAG, "State: Uncommitted");
                } else if (transactionState.equals(TransactionStateEnum.Committed)) {
                    Log.d(LOG_TAG, "State: Committed");
                } else if (transactionState.equals(TransactionStateEnum.UnCommittedVoid)) {
                    Log.d(LOG_TAG, "State: Uncommitted Void");
                } else if (transactionState.equals(TransactionStateEnum.Void)) {
                    Log.d(LOG_TAG, "State: Void");
                }

                if (checkList.approved) {
                    if ((cardData != null) && (cardData.getOutcome() == ProcessingOutcome.VOIDED)) {
                        transactionResult = TransactionResultEnum.PartialApproval;
                    } else {
                        transactionResult = TransactionResultEnum.Approved;
                    }
                } else {
                    transactionResult = TransactionResultEnum.Declined;
                }
                Transaction2 transaction = buildTransaction();

                // A failed save is ignored: the result is still sent to the caller.
                try {
                    properties.saveTransaction(transaction);
                } catch (StorageException e) {

                }

                try {
                    if ((interfaceType == InterfaceType.ContactEMV) || interfaceType.isContactless()) {
                        properties.saveIccTags(transaction.getIccTags());
                    }
                } catch (StorageException e) {

                }
                // Idle must follow the queued outcome message. Idle sees Complete as the previous
                // state, so it delays the merchant message by 30 s instead of replacing the result
                // on screen.
                setState(ProcessState.StateIdle);

                ReceiptData data = ReceiptData.createForTransaction(transaction);
                StandaloneTransactionResult result = new StandaloneTransactionResult(transactionResult,
                        transactionState, getResponseId(), transactionType, getTerminalId(), getMaskedPan(),
                        CardDataUtils.addToNumericString(transactionReference, gratuityAmount), getMerchantId(),
                        CardDataUtils.getTransactionDateTime(cardData, transactionDate),
                        CardDataUtils.getTransactionDate(cardData), data, getCardHash(), getCardReference(),
                        properties.getCurrency());
                result.setCardScheme(getCardScheme());
                result.setReference((cardData != null) ? cardData.getReference() : null);
                sendStandaloneResult(result, errorCodes);
                break;

            default:
                break;
        }
    }
}
