/*
 * Drives a card PIN pad over a USB or Bluetooth channel: after connecting it checks and updates
 * the pad's software, configuration, clock and P2PE keys, then runs card transactions and
 * card-detail reads. The entry points only check the current state and queue a PinPadAction; a
 * CommandWriter thread drains actionQueue, sending each command and waiting for its reply, while a
 * MessageReader thread frames incoming bytes and hands each message over through a one-slot
 * MessageExchange. Replies reach processResponse or processUnsolicited, which call setState;
 * setState records currentState and queues the next commands or actions, so the flow advances one
 * reply at a time. Merchant decisions block the writer thread on lock until a decision callback
 * clears idleTimerSet. Idle prompts and idle disconnects are timed with AlarmManager broadcasts.
 */
package com.tellalix.cardeasemobile;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.location.Location;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import com.tellalix.AuthorisationEntity;
import com.tellalix.CardEaseXMLRequestException;
import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import com.tellalix.RequestType;
import com.tellalix.VoiceReferralResult;
import com.tellalix.cardeasemobile.MiuraResponse.CommandType;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

// Miura pin pad driver over a USB or Bluetooth channel.
class MiuraPinPadDriver extends PinPad {
    /**
     * Result of the key server request made in StateP2PETmsRequest. Its files are written to the
     * pad in StateP2PEImport, and buildKeyLoadMap reads its files and results to report which key
     * files were loaded.
     */
    private FileResults callback;
    /**
     * P2PE import error recorded by handleP2PEImport and cleared at StateP2PEStart.
     * handleRkiKeyStatus treats null as a clean import, and buildKeyLoadMap reports every key file
     * as loaded only while it is null.
     */
    private CardEaseMobileErrorCode errorCode;

    /*
     * Files reported by the PIN pad whose hashes are checked against the host's list.
     */
    private ArrayList<ConfigFile> configFiles;
    /**
     * Position in configFiles of the file whose hash is being read. It is reset to 0 at
     * StateConfigValidationStart and advanced by the ActionTypeGetNextConfigValidationFile action
     * after each SelectFile reply.
     */
    private int configFileIndex;

    /*
     * Software component versions reported by the PIN pad, keyed by component name.
     */
    private HashMap<String, String> softwareFileHashes;
    /**
     * Set in StateConfigUpdateRequired when software files, or a contact configuration file whose
     * name starts with "mpi", are sent. When true, StateConfigUpdateComplete stops the check with
     * status Idle instead of going on to validation, and ActionTypeNotifyRebootingDevice reports
     * the reboot; when false that action does nothing.
     */
    private boolean idleMessageScheduled;
    /**
     * Numeric string used as the base amount in minor units: addToNumericString adds
     * gratuityAmount to it for the start, PIN and host request commands, StateGratuityComplete
     * parses it as a long for the maximum-amount check, and amount confirmation formats it.
     * initialise sets "0" and startCardEntry "000" for card-detail reads.
     */
    private String transactionReference;
    /**
     * Passed unchanged to the online and offline request builders.
     */
    private CardEaseMobileAmountTypeEnum amountType;
    /**
     * Gratuity in minor units; 0 after resetTransaction or when the gratuity prompt is declined,
     * otherwise filled by parseAmount from the pad's numeric entry.
     */
    private long gratuityAmount;
    /**
     * Amount text given to startTransaction, empty for card-detail reads; passed to the request
     * builders and stored in offline records.
     */
    private String amountText;
    /**
     * Location captured once in buildOnlineAuthRequest and reused in the final Transaction2;
     * cleared by resetTransaction.
     */
    private Location location;
    private TransactionResultEnum transactionResult;
    /**
     * Time at which startTransaction was called, null for card-detail reads;
     * getTransactionDateTime uses it together with cardData for the result's date.
     */
    private Date transactionDate;
    /**
     * Reset to 0 by each run* method when a decision starts. It is volatile because the decision
     * callbacks that count wrong PINs run on the caller's thread while the writer thread resets
     * it.
     */
    private volatile int operatorPinAttempts;
    /**
     * Set by buildOfflineRequest to the code from TransactionUtils.buildLuhnCode; getResponseId
     * returns it when cardData holds no auth code.
     */
    private String cardholderName;
    private Pair<Date, Date> dateRange;
    /**
     * One-slot handoff from the reader thread to the writer thread, created by startWorkerThreads.
     * enqueueAction calls stopWait on it without a null check, so actions can be queued only after
     * a connection has succeeded and the threads have started.
     */
    private volatile MessageExchange messageExchange;

    /*
     * This state is used to identify the current state of the Miura driver. It enables the Miura
     * driver to determine which set of instructions to execute based upon which message it has
     * received from the Miura.
     */
    private volatile ProcessState currentState;
    /**
     * TLV map from a card status message for a swiped card, keyed by lower-case hex tag.
     * parseCardDetails, onlinePinCommand, validateCardExpiry and buildTransaction read its
     * "dfae22" entry; resetTransaction clears it.
     */
    private Hashtable<String, ArrayList<Integer>> ctlvData;
    /**
     * Upper-case hex of the "dfae02" value from swiped card data, set by parseCardDetails and
     * passed with the PAN to the online and offline request builders.
     */
    private String currentDisplayText;
    /**
     * Upper-case hex of the "dfae03" value. It is added as the dukptksn property only when the
     * interface is ContactMag and the value is not empty.
     */
    private String dukptKsn;

    // Data structure to store and retrieve all tags requested on the ProcessTag Commands
    private ArrayList<ICCTag> iccTags;
    /**
     * UnCommitted after resetTransaction. The completion states switch it to Committed, Void or
     * UnCommittedVoid from the host outcome and commitOnFailure, and StateComplete reports it in
     * the result.
     */
    private TransactionStateEnum transactionState;
    private boolean requestPending;
    /**
     * True only while close or cancel waits in awaitDisconnectAck. While it is true, the
     * UsbDisconnect reply releases that wait instead of advancing the state machine.
     */
    private boolean pinpadReady;
    /**
     * Set when handleRkiKeyStatus finds the RKI state unknown and restarts P2PE initialisation.
     * The next StateP2PETmsRequest then calls fetchFiles instead of fetchVersions, and the next
     * handleRkiKeyStatus that does not succeed closes the connection with an error and clears the
     * flag.
     */
    private boolean connectionClosing = false;
    /**
     * Status byte from the last P2PE status reply, 0 until one arrives. Bit value 2 gates online
     * PIN handling for tag DFAE04 and magstripe debit selection, and FLAG_FOUR selects the success
     * branch of handleRkiKeyStatus.
     */
    private Flags configFlags = new Flags();
    /**
     * Runs when the idle-message alarm broadcast arrives. It redisplays the wrapped merchant name
     * and address only if the alarm is still flagged and the driver is idle, so a transaction
     * started in the meantime keeps its own screen.
     */
    private BroadcastReceiver idleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MiuraPinPad", "setIdleMessage awake");
            if (isIdleMessageScheduled() && currentState == ProcessState.StateIdle) {
                Log.d("MiuraPinPad", "SENDING IDLE MESSAGE");
                enqueueAction(buildCommand(MiuraResponse.CommandType.DisplayText, wrapDisplayText(properties.getMerchantNameAddress()), true));
            }
        }
    };
    /**
     * Queues a close action when the idle-close alarm fires in the idle state, then unregisters
     * itself. The IllegalArgumentException is ignored when cancelIdleClose or cancelIdleAlarms has
     * already unregistered it.
     */
    private BroadcastReceiver closeConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MiuraPinPad", "close connection awake");
            if (isIdleCloseScheduled() && currentState == ProcessState.StateIdle) {
                Log.d("MiuraPinPad", "ADDING CLOSE ACTION");
                enqueueAction(new PinPadAction(PinPadAction.ActionType.ActionTypeCloseConnection));
                try {
                    context.unregisterReceiver(MiuraPinPadDriver.this.closeConnectionReceiver);
                } catch (IllegalArgumentException e) {
                    // ignore invalid receiver exception
                }
            }
        }
    };
    /**
     * Monitor for the pinpadReady handshake between close or cancel and the writer thread, which
     * receives the UsbDisconnect reply.
     */
    private final Object disconnectLock = new Object();
    /**
     * Routes connection events to the USB handlers: a successful connect starts the worker threads
     * and the configuration check, a close reports disconnection.
     */
    private ConnectionCallback usbListener = new ConnectionCallback() {
        @Override
        public void onConnectResult(boolean success) {
            MiuraPinPadDriver.this.onUsbConnectResult(success);
        }

        @Override
        public void onClosed() {
            MiuraPinPadDriver.this.onUsbConnectCancelled();
        }
    };
    /**
     * Routes connection events to the Bluetooth handlers, which report failure and closure through
     * the initialisation and check callbacks.
     */
    private ConnectionCallback bluetoothListener = new ConnectionCallback() {
        @Override
        public void onConnectResult(boolean success) {
            MiuraPinPadDriver.this.onBluetoothConnectResult(success);
        }

        @Override
        public void onClosed() {
            MiuraPinPadDriver.this.onBluetoothConnectCancelled();
        }
    };
    /**
     * While false, command sending is held back: CommandWriter keeps reading messages, and
     * takeMessage keeps waiting even with queued work. The USB constructors start it true; the
     * Bluetooth ones start it false until an unsolicited status message with C3 = 01 sets it.
     */
    private volatile boolean deviceCommsReady;
    /**
     * Store for requests kept for later sending when the host result is FAILED; see
     * completeActionRequest.
     */
    private PropertyDatabase offlineTransactionStore;
    /**
     * Ordered work for the writer thread: pad commands, byte[] blocks that must directly follow a
     * StreamBinary command, and PinPadAction steps. Vector synchronises single adds and removes.
     * Code on the writer thread adds directly; other threads use enqueueAction so that a waiting
     * takeMessage wakes.
     */
    private volatile Vector<Object> actionQueue;
    /**
     * Transport to the pad. isReady reports whether it is open, and its closing ends both worker
     * threads.
     */
    private BaseChannel pinPadConnection;
    private String deviceAddress;
    /**
     * Client for the key server used during P2PE setup; only the constructors that take a device
     * prefix create it.
     */
    TmsClient keyManager;

    /**
     * Hands one complete message at a time from the MessageReader to the writer thread. empty is
     * true while the slot is free; both methods hold this object's monitor and use wait and
     * notifyAll, so the reader blocks until the previous message is taken.
     */
    private class MessageExchange {
        private boolean empty = true;
        private Message message;

        /**
         * Blocks until a message is available or there is other work, then returns the message or
         * null. Null means either the connection closed or queued actions are ready to send with
         * device comms ready; the caller tells these apart with isReady and the queue size.
         */
        Message takeMessage() {
            synchronized (this) {
                // Wait until message is available.
                while (empty && isReady() && ((actionQueue.size() == 0) || !deviceCommsReady)) {
                    try {
                        // Interrupts are ignored and the loop condition is checked again.
                        wait();
                    } catch (InterruptedException e) {
                    }
                }

                // Woken without a message: the slot stays free, so no notification is needed.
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
         * Called only by the reader thread. It waits while the writer still has an unread message,
         * so the reader stops consuming bytes until the writer takes it.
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
         * Wakes any thread in takeMessage or putMessage so it re-evaluates its loop. Nothing in
         * the slot changes, so a waiter whose condition still holds simply waits again.
         */
        synchronized void stopWait() {
            Log.d("MiuraPinPad", "Message:stopWait");
            notifyAll();
        }
    }



    /**
     * USB constructor for a configuration check only: no connection or transaction listeners are
     * given and results go to the check listener. A null device, or one not recognised as a POS
     * device, throws NoDeviceSelected before the status is set.
     */
    MiuraPinPadDriver(UsbDevice pinPadDevice, CardEaseMobileProperties properties, Context context, IPinPadCheckListener listener) throws UsbConnectionException {
        super(properties, null, null, context);
        this.checkListener = listener;
        if (pinPadDevice == null || !DeviceNameMatcher.isUsbPosDevice(pinPadDevice)) {
            throw new UsbConnectionException(CardEaseMobileErrorCode.PortCommsConnectionErrorCode.NoDeviceSelected);
        }
        PinPadStatusReporter.setStatus(PinPadStatus.CheckingPinPadConfiguration);

        // USB links send commands without waiting for a device-ready message.
        this.deviceCommsReady = true;
        this.requestFactory = new CardEaseXmlTransactionClient(properties);
        this.offlineTransactionStore = PropertyDatabase.getInstance();
        this.actionQueue = new Vector<>();
        this.errorCodes = new HashSet<>();

        pinPadConnection = new UsbPinPadConnection(pinPadDevice, context, bluetoothListener);
    }

    /**
     * USB constructor for normal use. It reports connection events to connectionListener and
     * results to listener, and builds the key server client from devicePrefix.
     */
    MiuraPinPadDriver(UsbDevice pinPadDevice, CardEaseMobileProperties properties, IPinPadConnectionListener connectionListener, ICardEaseMobileListener listener, String devicePrefix, Context context) throws UsbConnectionException {
        super(properties, connectionListener, listener, context);
        if (pinPadDevice == null || !DeviceNameMatcher.isUsbPosDevice(pinPadDevice)) {
            throw new UsbConnectionException(CardEaseMobileErrorCode.PortCommsConnectionErrorCode.NoDeviceSelected);
        }
        PinPadStatusReporter.setStatus(PinPadStatus.ConnectingToPinPad);

        this.deviceCommsReady = true;
        this.requestFactory = new CardEaseXmlTransactionClient(properties);
        this.offlineTransactionStore = PropertyDatabase.getInstance();
        this.actionQueue = new Vector<>();
        this.errorCodes = new HashSet<>();

        deviceAddress = devicePrefix;
        this.context = context;
        keyManager = new TmsClient(devicePrefix, context);
        pinPadConnection = new UsbPinPadConnection(pinPadDevice, context, usbListener);
    }

    /**
     * Bluetooth constructor for a configuration check, taking the pad name from properties; a name
     * that does not match the expected device throws NoDeviceSelected. No context is passed to the
     * base class.
     */
    MiuraPinPadDriver(CardEaseMobileProperties properties, IPinPadCheckListener listener) throws BluetoothConnectionException {
        super(properties, null, null, null);
        this.checkListener = listener;
        String deviceName = properties.getPinPadName();
        if (!DeviceNameMatcher.isMiuraDevice(deviceName)) {
            throw new BluetoothConnectionException(CardEaseMobileErrorCode.BluetoothConnectionErrorCode.NoDeviceSelected);
        }
        PinPadStatusReporter.setStatus(PinPadStatus.CheckingPinPadConfiguration);

        // Bluetooth links hold commands back until the pad's device-ready status arrives.
        this.deviceCommsReady = false;
        this.requestFactory = new CardEaseXmlTransactionClient(properties);
        this.offlineTransactionStore = PropertyDatabase.getInstance();
        this.actionQueue = new Vector<>();
        this.errorCodes = new HashSet<>();

        pinPadConnection = new BluetoothPinPadConnection(deviceName, bluetoothListener);
    }

    /**
     * Bluetooth constructor for normal use; the pad name comes from properties and the key server
     * client is built from devicePrefix.
     */
    MiuraPinPadDriver(CardEaseMobileProperties properties, IPinPadConnectionListener connectionListener, ICardEaseMobileListener listener, String devicePrefix, Context context) throws BluetoothConnectionException {
        super(properties, connectionListener, listener, context);
        String deviceName = properties.getPinPadName();
        if (!DeviceNameMatcher.isMiuraDevice(deviceName)) {
            throw new BluetoothConnectionException(CardEaseMobileErrorCode.BluetoothConnectionErrorCode.NoDeviceSelected);
        }
        PinPadStatusReporter.setStatus(PinPadStatus.ConnectingToPinPad);

        this.deviceCommsReady = false;
        this.requestFactory = new CardEaseXmlTransactionClient(properties);
        this.offlineTransactionStore = PropertyDatabase.getInstance();
        this.actionQueue = new Vector<>();
        this.errorCodes = new HashSet<>();

        deviceAddress = devicePrefix;
        this.context = context;
        keyManager = new TmsClient(devicePrefix, context);
        pinPadConnection = new BluetoothPinPadConnection(deviceName, usbListener);
    }

    /**
     * On success amountConfirmed is set true, which turns the following configuration pass into a
     * check: validateFiles only records the kernel version, StateDeviceInfoCheckCompleted closes
     * the connection, and closing reports through notifyCheckCompleted. On failure both the
     * initialisation and the check callbacks are told.
     */
    private void onBluetoothConnectResult(boolean success) {
        if (success) {
            amountConfirmed = true;
            startWorkerThreads();
            enqueueAction(new PinPadAction(PinPadAction.ActionType.ActionTypeCheckConfiguration));
        } else {
            PinPadStatusReporter.setStatus(PinPadStatus.Idle);
            notifyInitialisationCompleted(false, CardEaseMobileErrorCode.BluetoothConnectionErrorCode.ConnectionFailed);
            notifyCheckCompleted(false, CardEaseMobileErrorCode.PortCommsConnectionErrorCode.ConnectionFailed);
        }
    }

    /**
     * The worker threads must start before the CheckConfiguration action is queued, because
     * enqueueAction uses the message exchange they create.
     */
    private void onUsbConnectResult(boolean success) {
        if (success) {
            startWorkerThreads();
            notifyConnected(true, null);
            PinPadStatusReporter.setStatus(PinPadStatus.UpdatingPinPad);
            enqueueAction(new PinPadAction(PinPadAction.ActionType.ActionTypeCheckConfiguration));
        } else {
            PinPadStatusReporter.setStatus(PinPadStatus.Idle);
            notifyConnected(false, CardEaseMobileErrorCode.PortCommsConnectionErrorCode.ConnectionFailed);
        }
    }

    /**
     * Only a Bluetooth link clears deviceCommsReady, so a reconnection waits for the pad's ready
     * message again. Idle alarms are cancelled so they cannot fire on a closed link.
     */
    private void onBluetoothConnectCancelled() {
        if (Transport.activeType == Transport.TransportType.Bluetooth) {
            deviceCommsReady = false;
        }

        cancelIdleAlarms();
        PinPadStatusReporter.setStatus(PinPadStatus.Idle);
        notifyInitialisationCompleted(false, CardEaseMobileErrorCode.BluetoothConnectionErrorCode.ConnectionFailed);
    }

    /**
     * Same cleanup as the Bluetooth case, but it reports a disconnection instead of a failed
     * initialisation.
     */
    private void onUsbConnectCancelled() {
        if (Transport.activeType == Transport.TransportType.Bluetooth) {
            deviceCommsReady = false;
        }

        cancelIdleAlarms();
        onConnectionClosed();
    }

    private void onConnectionClosed() {
        PinPadStatusReporter.setStatus(PinPadStatus.Idle);
        notifyDisconnected();
    }

    /**
     * Closes the link. On USB with an open channel, unless the disconnect reply is already being
     * handled, it first sends the disconnect command and blocks until the reply arrives, then
     * aborts the channel and reports the disconnection. StateUsbDiconnectComplete calls close on
     * the writer thread with currentState already at that state, so the handshake is skipped
     * there; that thread could not wait and read the reply at once.
     */
    @Override
    void close() {
        Log.d("MiuraPinPad", "close");
        if (Transport.activeType == Transport.TransportType.Usb && currentState != ProcessState.StateUsbDiconnectComplete && isReady()) {
            // Set before queuing so that the reply, handled on the writer thread, releases the
            // wait instead of being taken as a state-machine step.
            pinpadReady = true;
            enqueueAction(usbDisconnectCommand());
            awaitDisconnectAck();
        }
        releaseResources();
        onConnectionClosed();
    }

    /**
     * pinpadReady is the handshake flag. The caller sets it true before queuing the disconnect
     * command, and it is waited on here until another thread sets it false and notifies
     * disconnectLock. The loop covers spurious wakeups and interrupts
     * are ignored, so that flag change is the only way out.
     */
    private void awaitDisconnectAck() {
        synchronized (disconnectLock) {
            while (pinpadReady) {
                try {
                    disconnectLock.wait();
                } catch (InterruptedException e) {
                    //do nothing
                }
            }
        }
    }

    /**
     * Same disconnect handshake as close but without reporting the disconnection; it also requires
     * the action queue to exist.
     */
    @Override
    void cancel() {
        if (Transport.activeType == Transport.TransportType.Usb && currentState != ProcessState.StateUsbDiconnectComplete && isReady() && actionQueue != null) {
            pinpadReady = true;
            enqueueAction(usbDisconnectCommand());
            awaitDisconnectAck();
        }
        releaseResources();
    }

    /**
     * Aborting the channel makes isReady false, and cancelIdleAlarms then wakes takeMessage, so
     * both worker threads see the closed link and end.
     */
    private void releaseResources() {
        pinPadConnection.abort();
        cancelIdleAlarms();
    }

    /**
     * Used on the close and disconnect paths. Each alarm is cancelled and its receiver
     * unregistered only when it is flagged as scheduled, and an IllegalArgumentException from a
     * receiver that is not registered is ignored.
     */
    private void cancelIdleAlarms() {
        if (messageExchange != null) {
            messageExchange.stopWait();
        }
        if (alarmManager != null && isIdleMessageScheduled()) {
            alarmManager.cancel(idleMessageIntent);
            try {
                context.unregisterReceiver(idleMessageReceiver);
            } catch (IllegalArgumentException e) {
                // ignore invalid receiver exception
            }
        }
        if (alarmManager != null && isIdleCloseScheduled()) {
            alarmManager.cancel(idleCloseIntent);
            try {
                context.unregisterReceiver(closeConnectionReceiver);
            } catch (IllegalArgumentException e) {
                // ignore invalid receiver exception
            }
        }
    }

    @Override
    boolean isReady() {
        return pinPadConnection.isOpen();
    }

    /**
     * Rejects the call through sendTransactionError unless the driver is idle; otherwise it stores
     * the inputs and queues ActionTypeStartTransaction, whose handling on the writer thread resets
     * per-transaction state and enters StateStart.
     */
    @Override
    void startTransaction(String transactionReference, CardEaseMobileAmountTypeEnum amountType, String amount, TransactionTypeEnum transactionType, CardEaseMobileProperties properties) throws ConfigurationException {
        if (currentState != ProcessState.StateIdle) {
            sendTransactionError(CardEaseMobileErrorCode.TransactionErrorCode.UnableToStartPinpadTransaction);
            return;
        }

        // Replacing the properties also clears the ICC tags saved from the last transaction; a
        // storage failure there does not stop the start.
        try {
            this.properties = properties;
            this.properties.setLastTransactionIccTags(null);
        } catch (StorageException e) {
            //Do nothing
        }

        // Rebuilt so that every request in this transaction uses the properties just passed in.
        requestFactory = new CardEaseXmlTransactionClient(this.properties);
        this.transactionReference = transactionReference;
        this.amountType = amountType;
        this.amountText = amount;
        this.transactionType = transactionType;
        this.transactionDate = new Date();

        PinPadStatusReporter.setStatus(PinPadStatus.ProcessingTransaction);
        enqueueAction(new PinPadAction(PinPadAction.ActionType.ActionTypeStartTransaction));
    }

    /**
     * Starts a card-details read. Outside the idle state it only sends an
     * UnableToStartGetCardDetails warning; a storage failure also sends that warning, but the read
     * still goes ahead.
     */
    @Override
    void initialise(CardEaseMobileProperties properties) {
        if (currentState != ProcessState.StateIdle) {
            Set<CardEaseMobileErrorCode> warnings = new HashSet<CardEaseMobileErrorCode>();
            warnings.add(CardEaseMobileErrorCode.PinpadCommandErrorCode.UnableToStartGetCardDetails);
            sendWarning(null, null, null, false, warnings);
            return;
        }

        try {
            this.properties = properties;
            this.properties.setLastTransactionIccTags(null);
        } catch (StorageException e) {
            Set<CardEaseMobileErrorCode> warnings = new HashSet<CardEaseMobileErrorCode>();
            warnings.add(CardEaseMobileErrorCode.PinpadCommandErrorCode.UnableToStartGetCardDetails);
            sendWarning(null, null, null, false, warnings);
        }

        // Card-detail reads carry no amount; startCardEntry later replaces "0" with "000".
        transactionReference = "0";
        amountText = "";
        transactionDate = null;

        PinPadStatusReporter.setStatus(PinPadStatus.GettingCardDetails);
        enqueueAction(new PinPadAction(PinPadAction.ActionType.ActionTypeGetCardDetails));
    }

    /**
     * Signature decision callback; with no decision pending (idleTimerSet false) the call does
     * nothing. An accepted signature that passes the operator PIN rule leaves aborted true, which
     * StateSignatureVerificationComplete takes as its accept path; a rejection or a removal
     * request leaves it false.
     */
    @Override
    void completeTransaction(boolean acceptSignature, String operatorPin) throws TransactionException {
        if (!idleTimerSet) return;
        // When signature capture is supported, verifySignature must have stored an image before
        // any decision, whether accepting or rejecting.
        if (properties.isSignatureCaptureSupported() && signature == null) {
            throw new IllegalStateException("CardEaseMobile::signatureVerification Signature was not passed to the API");
        }
        // Operator PIN check, shared by all five merchant-decision methods. operatorPinAttempts is
        // a field, so wrong entries count across calls. While attempts stay below the retry limit,
        // the call sleeps 3 s and throws with idleTimerSet still true, so the caller can try
        // again. The wrong entry that reaches the limit records OperatorPinIncorrect and turns the
        // decision into a rejection. Example: with 3 retries, the 1st and 2nd wrong PINs throw,
        // and the 3rd rejects the signature.
        if (acceptSignature && properties.isOperatorPinRequiredForVerification() && !checkList.cardRemovalRequested) {
            CardEaseMobileUtils.checkParameter(operatorPin, "signatureVerification");
            if (!operatorPin.equals(properties.getOperatorPin())) {
                operatorPinAttempts++;
                if (operatorPinAttempts < properties.getOperatorPinVerificationRetries()) {
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch (InterruptedException e) {
                    }
                    throw new TransactionException(CardEaseMobileErrorCode.TransactionErrorCode.OperatorPinIncorrect);
                }
                errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.OperatorPinIncorrect);
                acceptSignature = false;
            }
        }
        aborted = acceptSignature && !checkList.cardRemovalRequested;
        idleTimerSet = false;
        // Marks the signature as handled so later routing does not ask for it again.
        checkList.signatureVerified = true;
        // Wakes the transaction thread waiting on lock. The outcome and idleTimerSet are set
        // first, so that thread sees them.
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * ID check decision callback with the same operator PIN rule. The result lands in
     * checkList.idVerified, which StateIdVerificationComplete uses to choose between online
     * confirmation and void.
     */
    @Override
    void onAuthorisationResult(boolean verified, String operatorPin) throws TransactionException {
        if (!idleTimerSet) return;
        if (verified && properties.isOperatorPinRequiredForVerification() && !checkList.cardRemovalRequested) {
            CardEaseMobileUtils.checkParameter(operatorPin, "idVerified");
            if (!operatorPin.equals(properties.getOperatorPin())) {
                operatorPinAttempts++;
                if (operatorPinAttempts < properties.getOperatorPinVerificationRetries()) {
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch (InterruptedException e) {
                    }
                    throw new TransactionException(CardEaseMobileErrorCode.TransactionErrorCode.OperatorPinIncorrect);
                }
                errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.OperatorPinIncorrect);
                verified = false;
            }
        }
        checkList.idVerified = verified && !checkList.cardRemovalRequested;
        idleTimerSet = false;
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Forced acceptance decision callback. checkList.forceAccepted leads
     * StateForcedAcceptanceComplete to an offline notification when true, or straight to
     * completion when false.
     */
    @Override
    void onVoidResult(boolean accepted, String operatorPin) throws TransactionException {
        if (!idleTimerSet) return;
        if (accepted && properties.isOperatorPinRequiredForVerification() && !checkList.cardRemovalRequested) {
            CardEaseMobileUtils.checkParameter(operatorPin, "forceAcceptance");
            if (!operatorPin.equals(properties.getOperatorPin())) {
                operatorPinAttempts++;
                if (operatorPinAttempts < properties.getOperatorPinVerificationRetries()) {
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch (InterruptedException e) {
                    }
                    throw new TransactionException(CardEaseMobileErrorCode.TransactionErrorCode.OperatorPinIncorrect);
                }
                errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.OperatorPinIncorrect);
                accepted = false;
            }
        }
        checkList.forceAccepted = accepted && !checkList.cardRemovalRequested;
        idleTimerSet = false;
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Deferred authorisation decision callback; finishAuthorization reads
     * checkList.deferredAuthorizationContinued to decide whether the deferred notification is
     * sent.
     */
    @Override
    void onPinEntryResult(boolean accepted, String operatorPin) throws TransactionException {
        if (!idleTimerSet) return;
        if (accepted && properties.isOperatorPinRequiredForVerification() && !checkList.cardRemovalRequested) {
            CardEaseMobileUtils.checkParameter(operatorPin, "continueDeferredAuthorization");
            if (!operatorPin.equals(properties.getOperatorPin())) {
                operatorPinAttempts++;
                if (operatorPinAttempts < properties.getOperatorPinVerificationRetries()) {
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch (InterruptedException e) {
                    }
                    throw new TransactionException(CardEaseMobileErrorCode.TransactionErrorCode.OperatorPinIncorrect);
                }
                errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.OperatorPinIncorrect);
                accepted = false;
            }
        }
        checkList.deferredAuthorizationContinued = accepted && !checkList.cardRemovalRequested;
        idleTimerSet = false;
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Partial approval decision callback; StatePartialApprovalConfirmationComplete confirms, asks
     * for a signature, or voids according to checkList.partialApprovalConfirmed.
     */
    @Override
    void onRefundResult(boolean confirmed, String operatorPin) throws TransactionException {
        if (!idleTimerSet) return;
        if (confirmed && properties.isOperatorPinRequiredForVerification() && !checkList.cardRemovalRequested) {
            CardEaseMobileUtils.checkParameter(operatorPin, "confirmPartialApproval");
            if (!operatorPin.equals(properties.getOperatorPin())) {
                operatorPinAttempts++;
                if (operatorPinAttempts < properties.getOperatorPinVerificationRetries()) {
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch (InterruptedException e) {
                    }
                    throw new TransactionException(CardEaseMobileErrorCode.TransactionErrorCode.OperatorPinIncorrect);
                }
                errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.OperatorPinIncorrect);
                confirmed = false;
            }
        }
        checkList.partialApprovalConfirmed = confirmed && !checkList.cardRemovalRequested;
        idleTimerSet = false;
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Shows merchant text on the pad while idle. The whole text may hold at most 84 characters,
     * line breaks included, over at most four lines; for example three lines of 30 characters make
     * 92 characters and fail on length even though the line count fits.
     */
    @Override
    void displayMessage(String message, int timeout) throws PinpadCommandException {
        if (currentState != ProcessState.StateIdle) {
            throw new PinpadCommandException(CardEaseMobileErrorCode.PinpadCommandErrorCode.InvalidState);
        }
        if (message == null) {
            throw new PinpadCommandException(CardEaseMobileErrorCode.PinpadCommandErrorCode.NullDisplayText);
        }
        // Lines end with \n or \r\n. String.split drops trailing empty strings, so a final line
        // break does not count toward the four lines.
        String[] displayLines = message.split("\\r?\\n");
        if (message.length() > 84 || displayLines.length > 4) {
            throw new PinpadCommandException(CardEaseMobileErrorCode.PinpadCommandErrorCode.DisplayTextTooLong);
        }
        // Earlier alarms are cancelled so they cannot replace this text or close the link on the
        // old schedule.
        cancelIdleMessage();
        cancelIdleClose();
        enqueueAction(displayTextCommand(message, true, false));
        // A timeout of 0 or less leaves the text on screen with no idle alarms. The timeout is in
        // milliseconds because it is added to elapsedRealtime; the connection timeout is in
        // seconds. Example: timeout 5000 and connection timeout 30 restore the idle message after
        // 5 s and queue the close after 35 s. A connection timeout of -1 skips the close.
        if (timeout > 0) {
            scheduleIdleMessage(timeout);
            if (properties.getPinPadConnectionTimeout() != -1) {
                scheduleIdleClose(timeout + properties.getPinPadConnectionTimeout() * 1000);
            }
        }
    }

    /**
     * Only queues ActionTypeSetIdle, whose handling enters StateIdle and shows or schedules the
     * idle screen.
     */
    @Override
    void startPinEntry() throws PinpadCommandException {
        if (currentState != ProcessState.StateIdle) {
            throw new PinpadCommandException(CardEaseMobileErrorCode.PinpadCommandErrorCode.InvalidState);
        }
        enqueueAction(new PinPadAction(PinPadAction.ActionType.ActionTypeSetIdle));
    }

    /**
     * Merchant termination. It is refused while idle, and also when the transaction has not
     * started, has finished or is already being removed, unless one of the six decision states is
     * current, where a pending decision can always be ended. Holding lock, it clears idleTimerSet
     * and wakes waitForProcessing, so the run* method moves to its completion state with the
     * removal flag set; the queued terminate action aborts the pad if the transaction is still
     * cancellable.
     */
    @Override
    void finishTransaction() throws PinpadCommandException {
        synchronized (lock) {
            if (currentState == ProcessState.StateIdle ||
                    (!checkList.transactionStarted || checkList.transactionFinished || checkList.cardRemovalRequested) &&
                    currentState != ProcessState.StateSignatureVerification &&
                    currentState != ProcessState.StateVoiceReferral &&
                    currentState != ProcessState.StateForcedAcceptance &&
                    currentState != ProcessState.StateDeferredAuthorization &&
                    currentState != ProcessState.StateIdVerification &&
                    currentState != ProcessState.StatePartialApprovalConfirmation) {
                throw new PinpadCommandException(CardEaseMobileErrorCode.PinpadCommandErrorCode.InvalidState);
            }
            checkList.cardRemovalRequested = true;
            idleTimerSet = false;
            lock.notify();
            enqueueAction(new PinPadAction(PinPadAction.ActionType.ActionTypeMerchantTerminate));
        }
    }

    /**
     * Creates the exchange before either thread runs, because both threads and enqueueAction use
     * it; clearing the queue drops work left over from an earlier connection.
     */
    private void startWorkerThreads() {
        messageExchange = new MessageExchange();
        actionQueue.removeAllElements();
        new Thread(new MessageReader()).start();
        new Thread(new CommandWriter()).start();
    }

    /**
     * The delay is in milliseconds from elapsedRealtime and the alarm wakes the device. Android
     * reuses the PendingIntent for an equal intent, so setting it again replaces the earlier
     * idle-message alarm.
     */
    private void scheduleIdleMessage(int delay) {
        idleMessageIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.tellalix.cardeasemobile.gui.idleMessage"), 0);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, idleMessageIntent);
        context.registerReceiver(idleMessageReceiver, new IntentFilter("com.tellalix.cardeasemobile.gui.idleMessage"));
    }

    private void cancelIdleMessage() {
        if (isIdleMessageScheduled()) {
            alarmManager.cancel(idleMessageIntent);
            try {
                context.unregisterReceiver(idleMessageReceiver);
            } catch (IllegalArgumentException e) {
                // ignore invalid receiver exception
            }
        }
    }

    /**
     * Same scheme as scheduleIdleMessage for the idle-close alarm, with its own action string and
     * receiver.
     */
    private void scheduleIdleClose(int delay) {
        idleCloseIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.tellalix.cardeasemobile.gui.idleClose"), 0);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, idleCloseIntent);
        context.registerReceiver(closeConnectionReceiver, new IntentFilter("com.tellalix.cardeasemobile.gui.idleClose"));
    }

    private void cancelIdleClose() {
        if (alarmManager != null && isIdleCloseScheduled()) {
            alarmManager.cancel(idleCloseIntent);
            try {
                context.unregisterReceiver(closeConnectionReceiver);
            } catch (IllegalArgumentException e) {
                // ignore invalid receiver exception
            }
        }
    }

    /**
     * For callers off the writer thread: the stopWait lets a writer blocked in takeMessage notice
     * the new item. Code already running on the writer thread adds to actionQueue directly.
     */
    private void enqueueAction(Object action) {
        actionQueue.add(action);
        messageExchange.stopWait();
    }

    /**
     * processBytes is an empty trace hook, so the only effect is the channel write; a
     * ChannelException from it ends the CommandWriter loop.
     */
    void sendCommand(MiuraResponse command) throws ChannelException {
        Log.d("MiuraPinPad", "sendCommand");
        byte[] bytes = command.getBytes();
        StringBuffer buffer = new StringBuffer();
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            buffer.append(String.format("%02x", bytes[i]));
        }
        processBytes(bytes, false);
        pinPadConnection.writeBytes(command.getBytes());
    }

    /**
     * One payload from the pad with its continuation frames joined, and whether its control byte
     * marked it unsolicited.
     */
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
        /**
         * Initial value in the reader before any frame; every message handed over is a response or
         * unsolicited.
         */
        MessageTypeEmpty,
        MessageTypeResponse,
        MessageTypeUnsolicited
    }

    /**
     * Holds the P2PE status byte as bit flags. The default constructor leaves flags at 0, so no
     * bit test passes before a status reply.
     */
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
        }
    }

    /**
     * Component names looked up in the software version list reported by the pad.
     */
    private class ComponentCodes {
        static final String OS_VERSION = "M000-OS";
        static final String TEST_OS_VERSION = "M000-TESTOS";
        static final String MPI_VERSION = "M000-MPI";
    }

    private static final String UPDATE_COMPLETE_MESSAGE = "Update Complete\n";
    private static final String CHECKING_SECURITY_MESSAGE = "Checking Security\nConfiguration\n";
    private static final String INITIALISING_SECURITY_MESSAGE = "Initialising Security\nConfiguration\n";
    private static final String MSG_UPDATING_SECURITY = "Updating Security\nConfiguration...\n";
    private static final String CHECKING_DEVICE_MESSAGE = "Checking Device\nInformation\n";

    private static final String CANCEL_HINT           = "Press X to cancel";
    private static final String PROMPT_INSERT_OR_SWIPE = "Please Insert or\nSwipe Card\n\nPress X to cancel";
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
    private static final String APPROVED_MESSAGE = "Transaction Approved";
    private static final String MSG_PARTIAL_APPROVAL = "Partial Approval";
    private static final String BALANCE_PREFIX = "Balance: ";
    private static final String ADD_GRATUITY_MESSAGE = "Add Gratuity?\n\n\nX for no.";
    private static final int INS_MASK_F8 = 0xf8;
    private static final int INS_MASK_FC = 0xfc;
    private static final int MAX_DATA_LENGTH = 1024 * 1024;
    /**
     * wrapDisplayText centres each line within 21 characters and keeps at most MAX_DISPLAY_LINES
     * lines.
     */
    private static final int DISPLAY_LINE_WIDTH = 21;
    private static final int MAX_DISPLAY_LINES = 3;
    private static final String md5Algorithm = "md5";
    private static final String checkingConfigurationText = "Checking\nConfiguration\n";
    private static final boolean TRACE_ENABLED = false;
    private static final String updatingText = "Updating...\n";
    /**
     * Three-part prompts for displayThreeLinesCommand, which puts a fixed three-byte group after
     * the first part and a fixed four-byte group after the second, so the second part sits between
     * the two groups.
     */
    private static final String[] PROMPTS_INSERT_OR_SWIPE   = {
            "Insert or Swipe Card\nPress ", " for ", "\n\n" + CANCEL_HINT
    };
    private static final String[] PROMPTS_INSERT_OR_SWIPE_ANOTHER = {"Insert or Swipe Card\nPress ", " for ", " with\nanother card\nPress X to cancel"};
    private static final String[] PROMPTS_INSERT = {"Please Insert Card\nPress ", " for ", "\n\nPress X to cancel"};
    private static final String[] PROMPTS_INSERT_ANOTHER = {"Please Insert Card\nPress ", " for ", " with\nanother card\nPress X to cancel"};
    private static final String[] swipeCardPrompts = {"Please Swipe Card\nPress ", " for ", "\n\nPress X to cancel"};
    private static final String[] PROMPTS_SWIPE_ANOTHER = {"Please Swipe Card\nPress ", " for ", " with\nanother card\nPress X to cancel"};
    private static final String[] PROMPTS_GENERIC = {"Press ", " for ", "\n\n\nPress X to cancel"};
    private static final String[] PROMPTS_GENERIC_ANOTHER = {"Press ", " for ", " with\nanother card\n\nPress X to cancel"};

    /**
     * Failed inserts in the current transaction. From 3 on, the prompts switch to swiping and a
     * swiped chip card is accepted as a swipe.
     */
    private int retryCount;
    // A non-empty list means a configuration update is required
    private ArrayList<String> cardNames;
    /**
     * Contact configuration files to send. validateFiles assigns it only when its result is
     * non-empty, so an empty result keeps the earlier list.
     */
    private ArrayList<String> contactConfigNames;
    /**
     * Contactless configuration files to send. validateFiles replaces it with a new list on every
     * call, including software passes, where it stays empty.
     */
    private ArrayList<String> contactlessConfigNames;
    /**
     * Index into fileNames of the P2PE file being read; ActionTypeGetNextP2PEFile advances it once
     * the file's read commands have run.
     */
    private int fileIndex;
    /**
     * Bytes read for each P2PE file name, filled by storeFileData; all four names must be present
     * before the key server request.
     */
    private HashMap<String, ArrayList<Integer>> fileDataMap;
    /**
     * Files read from the pad, in this order, during P2PE setup.
     */
    private String[] fileNames = {
            "suggested-iksn.txt",
            "prod-sign.crt",
            "terminal.crt",
            "temp-keyload.crt"
    };
    private int counter;
    private ArrayList<String> p2peFiles;
    private ArrayList<String> validationFiles;
    private ArrayList<String> versionLines;
    private CardEaseMobileErrorCode lastErrorCode;
    private static final String PROMPT_REMOVE_AND_SWIPE = "Please Remove and\nSwipe Card\n\nPress X to cancel";
    private static final String[] PROMPTS_SWIPE = {"Please Swipe Card\nPress ", " for ", "\n\nPress X to cancel"};
    private static final String[] PROMPTS_ANOTHER_CARD = {"Press ", " for ", " with\nanother card\n\nPress X to cancel"};

    // Set when the PIN pad reports contactless support and contactless is enabled
    private boolean cardPresent;
    /*
     * PED time and mobile time captured during the clock check.
     */
    private Pair<Date, Date> clockSync;
    /**
     * Masked PAN that sendCardData reports for card-detail reads.
     */
    private String maskedPan;
    private String track2Data;
    private MessageReader reader;
    private String expectedComponent;
    /**
     * Chunk size for UpdateBinary: a 600-byte file goes as 248, 248 and 104 bytes.
     */
    private static final int UPDATE_BLOCK_SIZE = 248;

    /**
     * Masks the 255 read size down to 252 for ReadBinary, so a 600-byte file is read as 252, 252
     * and 96 bytes.
     */
    private static final int UNREAD_LENGTH_MASK = 0xFC;

    /**
     * Chunk size for streamed files: a 1.5 MiB file goes as 1048576 and then 524288 bytes.
     */
    private static final int STREAM_BLOCK_SIZE = 1024 * 1024;

    /**
     * Builds the ICC tag list and extra properties for host requests from this.iccTags. Several
     * pad-specific tags become properties or set pan and are left out; the rest are normalised
     * and, except for magstripe, completed with default tags and terminal capabilities. With no
     * tags both lists come back empty.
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
                // setID changes the shared tag object, so this.iccTags keeps the new ID after this
                // call, and later passes and buildTransaction see "EncryptedCardDetails".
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
                // Keys are lower-cased so addMissingTags can look up "0x95" and "0x9f03" whatever
                // case the pad used.
                tagLookup.put(iccTag.getID().toLowerCase(Locale.getDefault()), iccTag);
                iccTags.add(normaliseTag(iccTag));
            }
            // Only chip and contactless reads get default tags and terminal capabilities.
            if (interfaceType != PinPad.InterfaceType.ContactMag) {
                iccTags = addMissingTags(tagLookup, iccTags);
                applyTerminalCapabilities(iccTags, properties);
            }
        }
        return new Pair(iccTags, additionalProperties);
    }

    /**
     * Adds zero-valued 0x95 and 0x9F03 tags when the pad did not supply them; for example a list
     * holding only 0x95 gains one tag.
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
     * Chooses between asking the cardholder for credit or debit and settling it directly. With
     * both supported the pad asks only when status bit value 2 is set, else credit is used; credit
     * alone completes at once; debit alone needs that bit, otherwise the transaction ends with
     * OnlinePINKeyMissingForMagstripeDebit.
     */
    private void routeCreditOrDebitSelection() {
        if (this.properties.isMagstripeCreditSupported() && this.properties.isMagstripeDebitSupported()) {
            if ((this.configFlags.flags & 2) == 2) {
                setState(ProcessState.StateRequestCreditOrDebitSelection);
            } else {
                setState(ProcessState.StateCreditOrDebitSelectionCompleted);
            }
        } else if (this.properties.isMagstripeCreditSupported()) {
            setState(ProcessState.StateCreditOrDebitSelectionCompleted);
        } else if (this.properties.isMagstripeDebitSupported()) {
            if ((this.configFlags.flags & 2) == 2) {
                this.checkList.debitSelected = true;
                setState(ProcessState.StateCreditOrDebitSelectionCompleted);
                return;
            }
            this.errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.OnlinePINKeyMissingForMagstripeDebit);
            setState(ProcessState.StateTerminate);
        }
    }

    /**
     * Runs each queued PinPadAction on the writer thread. Host calls and merchant decisions block
     * here, so no further command is sent until they return; each step then sets the next state.
     */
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
            // Reported only when idleMessageScheduled marks an update that reboots the pad.
            case ActionTypeNotifyRebootingDevice:
                if (this.idleMessageScheduled) {
                    notifyRebooting(true);
                }
                return;
            // The host call runs synchronously on this thread before the state changes.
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
                this.checkList.cardDetailsOnly = true;
                setState(ProcessState.StateGetCardDetails);
                return;
            // handleFileGet queues this after the file's ReadBinary commands, so every read
            // completes with the old index before it advances.
            case ActionTypeGetNextP2PEFile:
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
            // Honoured only while cancellable, which is set at StateStart and cleared when
            // completeActionRequest begins. With a command in progress the whole queue is replaced
            // by a single Abort, whose reply processResponse routes. Either way
            // cardRemovalRequested makes later decisions skip their prompts.
            case ActionTypeMerchantTerminate:
                Log.d("MiuraPinPad", "Action: ActionTypeCancelTransaction");
                if (this.checkList.cancellable) {
                    this.errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.MerchantTerminatedTransaction);
                    this.checkList.cardRemovalRequested = true;
                    if (this.checkList.commandInProgress) {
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
     * Builds and sends, or records, the host request for a confirmation, void, offline
     * notification, deferred authorisation notification or voice referral notification, leaving
     * the host result in cardResponse. A request that cannot be built gives a local FAILED or
     * DECLINED result, and a FAILED result that passes isOfflineRecordable is saved for later
     * sending.
     */
    private void completeActionRequest(PinPadAction.ActionType pActionType) {
        // From here on the merchant can no longer terminate the transaction.
        this.checkList.cancellable = false;
        // An offline notification after a removal request is neither built nor sent, and
        // cardResponse keeps its earlier value.
        if (this.checkList.cardRemovalRequested && pActionType == PinPadAction.ActionType.ActionTypeOfflineNotification) {
            this.checkList.cardHolderVerified = false;
            return;
        }
        // The contactless CVM tag must be in iccTags before the tags are collected.
        addCvmResultsTag();
        Pair<List<ICCTag>, List<ExtendedProperty>> collectTagsAndProperties = collectTagsAndProperties();
        List<ICCTag> iccTags = collectTagsAndProperties.first;
        List<ExtendedProperty> reqProperties = collectTagsAndProperties.second;
        if (this.signature != null) {
            reqProperties.add(new ExtendedProperty("signature-image", signature.toBase64Png()));
            reqProperties.add(new ExtendedProperty("signature-image-media-type", "image/png"));
        }
        // Adds the KSN properties only to a magstripe read with a non-empty KSN, and never to a
        // voice referral notification.
        if (!(pActionType == PinPadAction.ActionType.ActionTypeVoiceReferralNotification || this.interfaceType != PinPad.InterfaceType.ContactMag || this.dukptKsn == null || this.dukptKsn.length() <= 0)) {
            reqProperties.add(new ExtendedProperty("dukptproduct", "MI01"));
            reqProperties.add(new ExtendedProperty("dukptksn", this.dukptKsn));
        }
        String strRequest;
        try {
            switch (pActionType) {
                case ActionTypeVoiceReferralNotification: {
                    VoiceReferralResult voiceReferralResult;
                    if (this.checkList.cardHolderVerified) {
                        voiceReferralResult = VoiceReferralResult.Approved;
                    } else {
                        voiceReferralResult = VoiceReferralResult.Declined;
                    }
                    strRequest = this.requestFactory.buildVoiceReferralXml(this.cardData, voiceReferralResult, reqProperties);
                    break;
                }
                case ActionTypeOnlineConfirmation:
                    // Extended confirmation applies only to sales.
                    if (ConfigurationManager.INSTANCE.isExtendedConfirmationEnabled() && this.transactionType == TransactionTypeEnum.SALE) {
                        strRequest = this.requestFactory.buildConfirmXml(this.cardData, iccTags, reqProperties, this.currentDisplayText, true, this.transactionType);
                    } else {
                        strRequest = this.requestFactory.buildConfirmXml(this.cardData, iccTags, reqProperties, this.currentDisplayText, false, this.transactionType);
                    }
                    break;
                case ActionTypeOnlineVoid:
                    strRequest = this.requestFactory.buildVoidXml(this.cardData.getCardEaseReference(), iccTags, reqProperties, this.currentDisplayText);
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
            // Offline and deferred notifications reach this branch only with offline processing
            // supported, so the else arm builds a FAILED result locally; isOfflineRecordable needs
            // FAILED to store the request.
            if (pActionType != PinPadAction.ActionType.ActionTypeOfflineNotification && pActionType != PinPadAction.ActionType.ActionTypeDeferredAuthorizationNotification
                    || !this.properties.isOfflineProcessingSupported()) {
                this.cardResponse = new TransactionResult2();
                this.cardResponse.setResultStatus(ProcessingOutcome.DECLINED);
            } else {
                this.cardResponse = new TransactionResult2();
                this.cardResponse.setResultStatus(ProcessingOutcome.FAILED);
            }
        } else {
            // Voice referral results carry the host reference and local time back into cardData
            // for the final result.
            this.cardResponse = this.requestFactory.sendXmlRequest(strRequest);
            if (pActionType == PinPadAction.ActionType.ActionTypeVoiceReferralNotification) {
                this.cardData.setCardEaseReference(this.cardResponse.getCardEaseReference());
                this.cardData.setLocalDateTime(this.cardResponse.getLocalDateTime());
            }
        }
        // A FAILED request that passes isOfflineRecordable is stored as Pending with the
        // timestamp, amounts, server settings, request type and the host reference when cardData
        // exists; offlineRecordStored records whether the insert succeeded, and a storage error
        // code is added when it did not.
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
     * Says whether a FAILED request may be stored for later sending. Offline processing must be on
     * and the card dates valid (chip expiry and effective date, or the contactless dates).
     * Confirmations, voids and voice referrals then pass; offline and deferred notifications also
     * need loadKeyFile to report room, given the amount string. The date checks add error codes as
     * a side effect.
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
        if (!this.properties.isOfflineProcessingSupported()) {
            return false;
        }
        if (loadKeyFile(CardDataUtils.addToNumericString(this.transactionReference, this.gratuityAmount))) {
            return true;
        }
        return false;
    }

    /**
     * Builds the request XML for an offline or deferred notification. Refunds always use the
     * Refund type, deferred notifications DeferredAuth and the rest Offline. It also sets
     * cardholderName to the code from buildLuhnCode, which getResponseId may later return.
     */
    private String buildOfflineRequest(PinPadAction.ActionType pCurrentAction, List<ICCTag> pIccTags, List<ExtendedProperty> reqParameters, String pCardDate, String pMaskedPan) throws CardEaseXMLRequestException, TransactionException {
        RequestType type;
        String transRef = CardDataUtils.addToNumericString(this.transactionReference, this.gratuityAmount);
        this.cardholderName = TransactionUtils.buildLuhnCode(TransactionUtils.formatIsoDate(new Date()), transRef, getMaskedPan());
        RequestType offlineType = RequestType.Offline;
        if (this.transactionType == TransactionTypeEnum.REFUND) {
            type = RequestType.Refund;
        } else if (pCurrentAction == PinPadAction.ActionType.ActionTypeDeferredAuthorizationNotification) {
            type = RequestType.DeferredAuth;
        } else {
            type = offlineType;
        }
        return this.requestFactory.buildRequestXml(type, transRef, this.amountType, CardDataUtils.longToString(this.gratuityAmount), this.amountText, pCardDate, pMaskedPan, this.cardholderName, this.checkList.tokenRequested, pIccTags, reqParameters, this.interfaceType);
    }

    /**
     * Maps the transaction type and the action to the stored request type; for example a sale void
     * gives SaleVoid and a refund confirmation gives RefundConf.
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
     * Reads swiped card data from ctlvData: dfae02 as hex display text, dfae03 as hex KSN and
     * dfae22 as text PAN. Returns false if the map is empty or any of the three is still null;
     * fields found before the failure stay set.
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

    /**
     * Sends the online authorisation synchronously on the writer thread and keeps the host result
     * in cardData for StateOnlineAuthComplete.
     */
    private void performOnlineAuthorisation() {
        Log.d("MiuraPinPad", "Action: OnlineAuthorisation");
        sendProcessUpdate(ProcessUpdate.OnlineAuthorisation);
        this.cardData = this.requestFactory.sendTransaction(buildOnlineAuthRequest());
    }

    /**
     * Uses the same KSN rule as completeActionRequest. The location is captured here once and
     * updates are then stopped; buildTransaction reuses this value.
     */
    private OnlineRequest buildOnlineAuthRequest() {
        Pair<List<ICCTag>, List<ExtendedProperty>> tagsAndProperties = collectTagsAndProperties();
        List<ExtendedProperty> reqParam = (List) tagsAndProperties.second;
        if (!(this.interfaceType != PinPad.InterfaceType.ContactMag || this.dukptKsn == null || this.dukptKsn.length() <= 0)) {
            reqParam.add(new ExtendedProperty("dukptproduct", "MI01"));
            reqParam.add(new ExtendedProperty("dukptksn", this.dukptKsn));
        }
        this.location = CardEaseMobile.getInstance().getTransactionLocation();
        reqParam.addAll(getLocationProperties(this.location));
        String transactionReferenceWithGratuity = CardDataUtils.addToNumericString(this.transactionReference, this.gratuityAmount);
        String gratuityAmountAsString = CardDataUtils.longToString(this.gratuityAmount);
        CardEaseMobile.getInstance().stopUpdatingLocation();
        return new OnlineRequest(this.transactionType, transactionReferenceWithGratuity, this.amountType, gratuityAmountAsString, this.amountText, this.currentDisplayText, this.pan, null, this.interfaceType, (List) tagsAndProperties.first, reqParam, this.checkList.tokenRequested);
    }

    /**
     * Takes one message while no command is outstanding. Unsolicited messages are processed, and a
     * response arriving now is consumed without processing. Returns false when takeMessage gave no
     * message.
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
     * Waits for the reply to the command just sent, processing unsolicited messages meanwhile.
     * Returns true once a reply or a removal request ends the wait, and false when the link closes
     * first, which stops the writer.
     */
    private boolean waitForResponse(MiuraResponse.CommandType pCommandType) {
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
                        if (pCommandType == MiuraResponse.CommandType.CardStatus) {
                            // For CardStatus, an unsolicited E1 whose first inner tag byte is 72
                            // (0x48), the tag handleCardStatusResponse reads, also ends the wait;
                            // the index skips the type byte and the length bytes.
                            if (((Integer) msg.data.get(0)).intValue() == 225) {
                                TlvUtils.LengthValue tagLengthValue = TlvUtils.readLength(msg.data, 1);
                                if (((Integer) msg.data.get(tagLengthValue.getLength() + 1)).intValue() == 72) {
                                    waiting = false;
                                }
                            }
                            processUnsolicited(msg.data);
                            break;
                        } else if (pCommandType != MiuraResponse.CommandType.Abort) {
                            processUnsolicited(msg.data);
                            break;
                        } else {
                            // Unsolicited messages are dropped while an abort is outstanding.
                            Log.d("MiuraPinPad", "Unexpected unsolicited message received during abort.");
                            break;
                        }
                    default:
                        break;
                }
            } else if (this.checkList.cardRemovalRequested) {
                waiting = false;
            }
        }
        return waiting ? false : true;
    }

    /**
     * Handles the reply to the command type that was sent. Replies end with two status bytes;
     * several branches test the second-to-last one for 0x9f, as noted for transactions below.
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
                // A failed device info reply counts as no contactless support; either way the
                // check continues.
                if (message.get(messageSize - 2).intValue() == 0x9f) {
                    cardPresent = false;
                } else {
                    parseDeviceInfo(message);
                }
                setState(ProcessState.StateDeviceInfoCheckCompleted);
                break;
            case GetNumericData:
                Log.d("MiuraPinPad", "GetNumericData");
                // The same command serves the gratuity prompt and the credit or debit choice, told
                // apart by currentState. A failed reply means no gratuity, or a cancelled choice.
                if (message.get(messageSize - 2).intValue() == 0x9f) {
                    if (currentState == ProcessState.StateRequestGratuity) {
                        gratuityAmount = 0;
                        setState(ProcessState.StateGratuityComplete);
                    } else if (currentState == ProcessState.StateRequestCreditOrDebitSelection) {
                        errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.PinPadUserCancelled);
                        setState(ProcessState.StateTerminate);
                    }
                } else if (currentState == ProcessState.StateRequestGratuity) {
                    parseAmount(message);
                    setState(ProcessState.StateGratuityComplete);
                } else if (currentState == ProcessState.StateRequestCreditOrDebitSelection) {
                    // Entry "1" keeps credit and "2" selects debit; any other entry asks again.
                    String selection = parseDisplayText(message);
                    if (selection.equals("1")) {
                        setState(ProcessState.StateCreditOrDebitSelectionCompleted);
                    } else if (selection.equals("2")) {
                        checkList.debitSelected = true;
                        setState(ProcessState.StateCreditOrDebitSelectionCompleted);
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
                            // ContinueTransaction is sent only after the online authorisation
                            // step, so these errors void at once through the action instead of
                            // terminating.
                            if (commandType == MiuraResponse.CommandType.ContinueTransaction) {
                                checkList.transactionInProgress = false;
                                handleAction(new PinPadAction(PinPadAction.ActionType.ActionTypeOnlineVoid));
                            } else {
                                setState(ProcessState.StateTerminate);
                            }
                            break;
                        case 0x27:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.MissingDataInCommandError);
                            setState(ProcessState.StateTerminate);
                            break;
                        case 0x22:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.TerminalNotReadyError);
                            setState(ProcessState.StateTerminate);
                            break;
                        case 0x23:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.NoSmartcardInSlotError);
                            if (commandType == MiuraResponse.CommandType.ContinueTransaction) {
                                checkList.transactionInProgress = false;
                                handleAction(new PinPadAction(PinPadAction.ActionType.ActionTypeOnlineVoid));
                            } else {
                                setState(ProcessState.StateTerminate);
                            }
                            break;
                        case 0x21:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.InvalidDataInCommandError);
                            setState(ProcessState.StateTerminate);
                            break;
                        case 0x25:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.InvalidCardResponseError);
                            setState(ProcessState.StateTerminate);
                            break;
                        case 0x2a:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.MissingFileError);
                            setState(ProcessState.StateTerminate);
                            break;
                        // both codes fall back to the magstripe reader when it is enabled
                        case 0x28:
                        case 0x30:
                            if (!properties.hasSwipeCapability()) {
                                errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                                setState(ProcessState.StateTerminate);
                                break;
                            }
                            setState(ProcessState.StateEmvMsrFallback);
                            break;
                        case 0x40:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.InvalidIssuerPublicKeyError);
                            setState(ProcessState.StateTerminate);
                            break;
                        case 0x41:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.PinPadUserCancelled);
                            setState(ProcessState.StateTerminate);
                            break;
                        case 0x42:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.TimeOutErrorContactless);
                            setState(ProcessState.StateTerminate);
                            break;
                        // Ignored: no state change, and the writer goes on waiting for later
                        // messages.
                        case 0x43:
                        case 0x44:
                            break;
                        // The pad asks for the card to be used another way; each state shows the
                        // matching prompt.
                        case 0xc1:
                            setState(ProcessState.StateICCOrSwipeRequestedByContactless);
                            break;
                        case 0xc3:
                            setState(ProcessState.StateICCRequestedByContactless);
                            break;
                        case 0xcf:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.ContactlessHardwareError);
                            setState(ProcessState.StateTerminate);
                            break;
                        // The error indicator is shown at most once per transaction. With retries
                        // enabled the prompt depends on the enabled interfaces and the state stays
                        // the same; otherwise contactless restarts after a try-another-card
                        // message.
                        case 0xc2:
                            if (!checkList.contactlessErrorSignalled) {
                                checkList.contactlessErrorSignalled = true;
                                ContactlessIndicator.show(ContactlessIndicator.Status.ContactlessError);
                            }

                            if (properties.isRetryWithAnotherCardEnabled()) {
                                if (properties.hasInsertCapability() && properties.hasSwipeCapability()) {
                                    actionQueue.add(displayThreeLinesCommand(PROMPTS_INSERT_OR_SWIPE_ANOTHER));
                                } else if (properties.hasInsertCapability()) {
                                    actionQueue.add(displayThreeLinesCommand(PROMPTS_INSERT_ANOTHER));
                                } else if (properties.hasSwipeCapability()) {
                                    actionQueue.add(displayThreeLinesCommand(PROMPTS_SWIPE_ANOTHER));
                                } else {
                                    actionQueue.add(displayThreeLinesCommand(PROMPTS_ANOTHER_CARD));
                                }
                            } else {
                                actionQueue.add(buildCommand(MiuraResponse.CommandType.DisplayText, "Please Try Another\nCard"));
                                setState(ProcessState.StateContactlessStart);
                            }
                            break;
                        default:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.PinPadTransactionTerminated);
                            setState(ProcessState.StateTerminate);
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
                    setState(ProcessState.StateTerminate);
                } else if (messageSize == 3) {
                    switch (message.get(0).intValue()) {
                        case 0x08:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.PinPadUserCancelled);
                            setState(ProcessState.StateTerminate);
                            break;
                        case 0x09:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.OnlinePINInternalError1);
                            setState(ProcessState.StateTerminate);
                            break;
                        case 0x0a:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.OnlinePINInternalError2);
                            setState(ProcessState.StateTerminate);
                            break;
                        case 0x0b:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.OnlinePINInternalError3);
                            setState(ProcessState.StateTerminate);
                            break;
                        default:
                            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.PinPadTransactionTerminated);
                            setState(ProcessState.StateTerminate);
                            break;
                    }
                } else {
                    // Otherwise the returned tags replace iccTags and the transaction goes online.
                    parseIccTags(message);
                    setState(ProcessState.StateOnlineAuthorisation);
                }
                break;
            case GetConfiguration:
                Log.d("MiuraPinPad", "GetConfiguration");
                handleConfigVersion(message);
                break;
            case ResetDevice:
                Log.d("MiuraPinPad", "ResetDevice");
                // The ResetDevice reply also carries the software versions: it is read in the two
                // version states, and it finishes a clock update; in other states the reply
                // changes nothing.
                if (currentState == ProcessState.StateGetSoftwareVersion || currentState == ProcessState.StateSoftwareValidationStart) {
                    handleSoftwareVersion(message);
                } else if (currentState == ProcessState.StateSystemClockUpdate) {
                    setState(ProcessState.StateSystemClockUpdateComplete);
                }
                break;
            case Abort:
                Log.d("MiuraPinPad", "Abort");
                // An online void is owed when a void is pending and the host result is CANCELLED
                // or VOIDED.
                if (checkList.online && checkList.voidPending && cardData != null
                        && (cardData.getResultStatus() == ProcessingOutcome.CANCELLED || cardData.getResultStatus() == ProcessingOutcome.VOIDED)) {
                    setState(ProcessState.StateOnlineVoid);
                } else if ((currentState == ProcessState.StateICCOrSwipeRequestedByContactless || currentState == ProcessState.StateICCRequestedByContactless)
                        && tags != null) {
                    completeTransaction();
                } else if (currentState == ProcessState.StateGetCardDetailsComplete) {
                    // Outside a card details read, the abort reply raises no event in this state.
                    if (checkList.cardDetailsOnly) {
                        queueRemoveCardPrompt();
                        setState(ProcessState.StateIdle);
                    }
                } else {
                    setState(ProcessState.StateTerminate);
                }
                break;
            // Three uses: releasing close or cancel, finishing a configuration update, or
            // finishing a USB close started from StateUsbDiconnect.
            case UsbDisconnect:
                Log.d("MiuraPinPad", "Usb Disconnect");
                if (Transport.activeType == Transport.TransportType.Usb) {
                    if (pinpadReady) {
                        synchronized (disconnectLock) {
                            pinpadReady = false;
                            disconnectLock.notifyAll();
                        }
                    } else if (currentState == ProcessState.StateUpdatingConfigFiles) {
                        setState(ProcessState.StateConfigUpdateComplete);
                    } else if (currentState == ProcessState.StateUsbDiconnect) {
                        setState(ProcessState.StateUsbDiconnectComplete);
                    }
                }
                break;
            default:
                Log.d("MiuraPinPad", "Default");
                break;
        }
    }

    /**
     * Handles messages the pad sends on its own. E1 carries card status (tag 48) or a key press
     * (dfa205); E6 carries a status code in tag C3 that sets readiness, drives the contactless
     * indicator and reports PIN entry and application selection progress. Messages with other
     * first bytes are ignored.
     */
    void processUnsolicited(ArrayList<Integer> message) {
        Log.d("MiuraPinPad", "processUnsolicitedMessage");

        String tag;
        TlvUtils.LengthValue lengthValue;
        Hashtable<String, ArrayList<Integer>> tlvs;

        switch (message.get(0)) {
            case 0xE1:
                // Parsing starts after the type byte and the getLength() bytes that hold the
                // length, and covers getIntValue() bytes; with a one-byte length the content
                // starts at index 2.
                lengthValue = TlvUtils.readLength(message, 1);
                tlvs = TlvUtils.parseTagMap(message, lengthValue.getLength() + 1, lengthValue.getIntValue());
                if (tlvs.size() != 0) {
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
                tlvs = TlvUtils.parseTagMap(message, lengthValue.getLength() + 1, lengthValue.getIntValue());
                if (tlvs.size() != 0) {
                    ArrayList<Integer> statusTag = tlvs.get("c3");
                    if (statusTag != null) {
                        switch (statusTag.get(0)) {
                            case 0x01: // Device comms ready
                                deviceCommsReady = true;
                                Log.d("MiuraPinPad", "deviceCommsReady = true");
                                break;
                            // Each indicator is shown at most once per transaction, since
                            // resetTransaction creates a fresh checklist.
                            case 0xCB:
                                if (!checkList.contactlessSuccessSignalled) {
                                    checkList.contactlessSuccessSignalled = true;
                                    ContactlessIndicator.show(ContactlessIndicator.Status.ContactlessSuccess);
                                }
                                break;
                            // Clearing the success flag lets a later success be shown after this
                            // error.
                            case 0xC0:
                                if (!checkList.contactlessStatusErrorSignalled) {
                                    checkList.contactlessStatusErrorSignalled = true;
                                    checkList.contactlessSuccessSignalled = false;
                                    ContactlessIndicator.show(ContactlessIndicator.Status.ContactlessError);
                                }
                                break;
                            case 0xCE:
                                if (!checkList.contactlessErrorSignalled) {
                                    checkList.contactlessErrorSignalled = true;
                                    ContactlessIndicator.show(ContactlessIndicator.Status.ContactlessError);
                                }
                                break;
                            case 0x02:
                                // Tag dfa101 value 0xff reports that PIN entry started; dfa102
                                // values 1, 3 and 5 map to last try, incorrect and completed, and
                                // other values are ignored.
                                tag = "dfa101";
                                ArrayList<Integer> list = tlvs.get(tag);
                                if (list != null && list.get(0) == 0xff) {
                                    sendProcessUpdate(ProcessUpdate.PinEntryStarted);
                                }

                                ArrayList<Integer> pinState = tlvs.get("dfa102");
                                if (pinState != null) {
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

    /**
     * Records the new state and performs its entry work, usually queuing commands or actions for
     * the writer thread or moving straight on by calling itself. It runs on the writer thread, so
     * queued items run only after the current reply is handled. The local currentState shadows the
     * field and holds the previous state, which StateIdle and StateGetCardDetailsComplete read.
     */
    private void setState(ProcessState state) {
        final String LOG_TAG = "MiuraPinPad";
        ProcessState currentState = this.currentState;
        this.currentState = state;
        switch (this.currentState) {
            // The processing text is queued ahead of the action so it shows while the host call
            // blocks the writer.
            case StateOnlineAuthorisation:
                Log.d(LOG_TAG, "Set state: OnlineAuthorisation");
                addCvmResultsTag();
                actionQueue.add(buildCommand(CommandType.DisplayText, "Processing\ntransaction.\n\nPlease wait..."));
                actionQueue.add(new PinPadAction(PinPadAction.ActionType.ActionTypeOnlineAuthorisation));
                break;
            // Chip and contactless results go back to the pad through ContinueTransaction, whose
            // reply arrives as a transaction response; magstripe results are routed locally. A
            // contactless offline-declined refund for the two scheme IDs tested skips the pad and
            // goes to handleSignatureDecision.
            case StateOnlineAuthComplete: {
                Log.d(LOG_TAG, "Set state: OnlineAuthComplete");
                checkList.onlineAttempted = true;
                checkApprovalCode();
                errorCodes.addAll(cardData.getTransactionErrors());
                if (interfaceType != InterfaceType.ContactEMV && !interfaceType.isContactless()) {
                    handleOnlineResult();
                    break;
                }
                CardSchemeID schemeId = CardDataUtils.getCardScheme(iccTags, "0xdfae57");
                if (interfaceType == InterfaceType.ContactlessEMV && processType == PinPad.ProcessType.OfflineDecline
                        && (schemeId == CardSchemeID.MasterCard || schemeId == CardSchemeID.Maestro)
                        && transactionType == TransactionTypeEnum.REFUND) {
                    handleSignatureDecision();
                } else {
                    actionQueue.add(buildCommand(CommandType.ContinueTransaction));
                }
                break;
            }
            // Shows the amount for the cardholder to accept; handleKeyPress moves to
            // StateAmountConfirmed on 0x0D and cancels on 0x1B.
            case StateAmountConfirmation: {
                Log.d(LOG_TAG, "Set state: AmountConfirmation");
                actionQueue.add(buildCommand(CommandType.DisplayText, String.format(CONFIRM_AMOUNT_MESSAGE, properties.getCurrency().getSymbol(),
                        CardDataUtils.formatScaledAmount(transactionReference, properties.getCurrency().getExponent(), gratuityAmount))));
                sendProcessUpdate(ProcessUpdate.AmountConfirmationStarted);
                break;
            }
            case StateAmountConfirmed:
                Log.d(LOG_TAG, "Set state: AmountConfirmed");
                checkList.confirmationSkipped = true;
                sendProcessUpdate(ProcessUpdate.AmountConfirmationCompleted);
                // A sale with gratuity on the device asks for it once, then starts again with it,
                // instead of routing by card interface.
                CardEaseMobileTippingEnum tipping = ConfigurationManager.INSTANCE.getGratuityOption();
                if ((tipping == CardEaseMobileTippingEnum.OnDevice || tipping == CardEaseMobileTippingEnum.Both)
                        && transactionType == TransactionTypeEnum.SALE && !checkList.gratuityPrompted) {
                    setState(ProcessState.StateStartGratuity);
                    break;
                }
                actionQueue.add(buildCommand(CommandType.DisplayText, "Processing\ntransaction.\n\nPlease wait..."));
                // Routing by interface: chip starts the EMV transaction, magstripe optionally asks
                // credit or debit, an unknown interface starts contactless, and contactless
                // resumes whichever step the earlier transaction response flagged.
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
                    if (checkList.signatureRequired && !checkList.signatureVerified) {
                        setState(ProcessState.StateSignatureVerification);
                    } else if (checkList.offlineApproved) {
                        if (checkList.deferredAuthorization) {
                            setState(ProcessState.StateDeferredAuthorization);
                        } else {
                            setState(ProcessState.StateOfflineNotification);
                        }
                    } else if (checkList.forcedAcceptance) {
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
            // The gratuity question waits for a key: 0x0D asks for the amount, 0x1B keeps 0.
            // gratuityPrompted stops the restart from asking again.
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

                // The maximum is in minor units and -1 turns the check off; for example a maximum
                // of 10000 with amount 9500 and gratuity 600 gives 10100 and ends with
                // AmountTooLarge. Otherwise StateStart runs again with the gratuity included.
                if ((properties.getMaximumAmountMinor() != -1)&& ((Long.parseLong(transactionReference) + gratuityAmount) > properties.getMaximumAmountMinor())) {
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
                // Only a drift over one minute is corrected, so 45 seconds apart is left alone. If
                // the pad's date was not today the pad is also reset and the state waits for the
                // reset reply; otherwise it continues at once. A failed clock parse leaves the
                // first date null and skips the correction.
                if ((clockSync != null) && (clockSync.first != null) && (clockSync.second != null)
                        && (Math.abs(clockSync.first.getTime() - clockSync.second.getTime()) > DateUtils.MINUTE_IN_MILLIS)) {
                    Log.d(LOG_TAG, "Set state: Set System Clock");
                    actionQueue.addElement(buildCommand(CommandType.SetSystemClock));
                    if (!DateUtils.isToday(clockSync.first.getTime())) {
                        Log.d(LOG_TAG, "System Clock Date Change - Reset");
                        actionQueue.addElement(buildCommand(CommandType.ResetDevice));
                        break;
                    }
                }
                setState(ProcessState.StateSystemClockUpdateComplete);
                break;
            case StateSystemClockUpdateComplete:
                // Cleared so a later check reads fresh clock values.
                clockSync = null;
                Log.d(LOG_TAG, "Set state: Set System Clock Complete");
                setState(ProcessState.StateConfigUpdateCheck);
                break;
            // Any pending software or configuration file is sent first; with none, PCI P2PE setups
            // validate configuration hashes before P2PE and others go to P2PE directly.
            case StateConfigUpdateCheck:
                Log.d(LOG_TAG, "Set state: Config Update Check");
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
                // Software files are sent alone, and configuration files wait for a later pass
                // after the reboot. Each name may be replaced by its alias before sending, and the
                // kernel version is saved after each software file, ignoring storage errors.
                if ((cardNames != null) && (cardNames.size() > 0)) {
                    idleMessageScheduled = true;
                    for (String cardName : cardNames) {
                        byte[] card = properties.getFileBytes(cardName, CardEaseMobileProperties.FileCategory.Software, null);

                        String alias = properties.getFileName(cardName, CardEaseMobileProperties.FileCategory.Software);
                        if (alias != null) {
                            cardName = alias;
                        }

                        sendBinaryData(cardName, card);
                        properties.setKernelVersionOnPinpad(properties.getLastTmsKernelVersion());

                        try {
                            properties.saveSettings(false);
                        } catch (StorageException e) {
                        }
                    }
                } else if (((contactConfigNames != null) && (contactConfigNames.size() > 0))
                        || ((contactlessConfigNames != null) && (contactlessConfigNames.size() > 0))) {
                    // The clock is set before configuration files are sent.
                    actionQueue.add(buildCommand(CommandType.SetSystemClock));
                    idleMessageScheduled = false;
                    if ((contactConfigNames != null) && (contactConfigNames.size() > 0)) {
                        for (String configName : contactConfigNames) {
                            byte[] config = properties.getFileBytes(configName,
                                    CardEaseMobileProperties.FileCategory.Configuration, null);
                            String alias = properties.getFileName(configName, CardEaseMobileProperties.FileCategory.Configuration);
                            if (alias != null) {
                                configName = alias;
                            }
                            sendBinaryData(configName, config);
                            // A contact file whose name starts with "mpi" marks this update like a
                            // software update, so the check stops after the reboot.
                            if ((configName.length() >= 3)
                                    && (configName.substring(0, 3).compareToIgnoreCase("mpi") == 0)) {
                                idleMessageScheduled = true;
                            }
                        }
                    }
                    if ((contactlessConfigNames != null) && (contactlessConfigNames.size() > 0)) {
                        for (String configName : contactlessConfigNames) {
                            byte[] config = properties.getFileBytes(configName,
                                    CardEaseMobileProperties.FileCategory.ConfigurationContactless, null);
                            String alias = properties.getFileName(configName, CardEaseMobileProperties.FileCategory.ConfigurationContactless);
                            if (alias != null) {
                                configName = alias;
                            }
                            sendBinaryData(configName, config);
                        }
                    }
                }
                setState(ProcessState.StateUpdatingConfigFiles);
                break;
            // Queues the completion text, the reboot report and a reset built in this state, which
            // makes resetDeviceCommand use its other third byte. On USB the disconnect reply then
            // completes the update; on Bluetooth it completes at once.
            case StateUpdatingConfigFiles:
                notifyUpdatingConfiguration();
                actionQueue.add(buildCommand(CommandType.DisplayText, UPDATE_COMPLETE_MESSAGE));
                actionQueue.add(new PinPadAction(PinPadAction.ActionType.ActionTypeNotifyRebootingDevice));
                actionQueue.add(buildCommand(CommandType.ResetDevice));
                if (Transport.activeType == Transport.TransportType.Usb) {
                    actionQueue.add(usbDisconnectCommand());
                } else {
                    setState(ProcessState.StateConfigUpdateComplete);
                }
                break;
            case StateConfigUpdateComplete:
                Log.d(LOG_TAG, "Set state: Config Update Complete");
                // After an update that reboots the pad the check stops here with status Idle;
                // otherwise it continues to validation or P2PE setup.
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
                if (properties.isPciP2PESupported()) {
                    configFiles = new ArrayList<>();
                    // Firmware older than 1-42 skips the configuration hash checks. Otherwise
                    // GetConfiguration is sent while this state is current, so validateFiles
                    // collects the files into configFiles and handleConfigVersion moves on to
                    // processing them.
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
                // Only files on the host's list for this make and model are checked; a null list
                // leaves nothing to check, so validation passes.
                ArrayList<String> validFileNames = properties.getPciP2peConfiguration().getFilteredValues(
                        pointOfInteraction.getMake(), pointOfInteraction.getModel(), "md5", configFiles);
                ArrayList<ConfigFile> unlistedFiles = new ArrayList<>();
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
                // Each SelectFile reply stores the file's hash and queues the next-file action,
                // which advances configFileIndex and returns here until every file is read.
                if (configFileIndex < configFiles.size()) {
                    actionQueue.add(buildCommand(CommandType.SelectFile, configFiles.get(configFileIndex).getName()));
                } else {
                    setState(ProcessState.StateConfigValidationComplete);
                }
                break;
            case StateConfigValidationComplete:
                Log.d(LOG_TAG, "Set state: Config Validation Complete");
                if (!checkFileHashes()) {
                    setState(ProcessState.StateIncompatibleConfiguration);
                } else {
                    setState(ProcessState.StateSoftwareValidationStart);
                }
                break;
            case StateSoftwareValidationStart:
                Log.d(LOG_TAG, "Set state: Software Validation Start");
                // ResetDevice in this state makes validateFiles fill softwareFileHashes, and
                // handleSoftwareVersion then moves to StateSoftwareValidationComplete.
                softwareFileHashes = new HashMap<>();
                actionQueue.add(buildCommand(CommandType.ResetDevice));
                break;
            case StateSoftwareValidationComplete:
                Log.d(LOG_TAG, "Set state: Software Validation Complete");
                if (!checkFirmwareVersions()) {
                    setState(ProcessState.StateIncompatibleConfiguration);
                } else {
                    setState(ProcessState.StateP2PEStart);
                }
                break;
            case StateP2PEStart:
                errorCode = null;
                // With RKI keys available the pad is initialised, its files read and keys
                // imported; otherwise only the status is checked.
                if (properties.getRkiKeyAvailable() == CardEaseMobileProperties.RKIKeyAvailableStatus.available) {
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
            // First step of the configuration check. The ResetDevice reply carries software
            // versions to handleSoftwareVersion; then come software updates or the device info
            // check, configuration versions, the clock check, configuration updates, optional
            // validation and P2PE setup, which ends in handleRkiKeyStatus.
            case StateGetSoftwareVersion:
                Log.d(LOG_TAG, "Set state: Get Software Version");
                actionQueue.add(buildCommand(CommandType.DisplayText, "Checking\nConfiguration\n"));
                actionQueue.add(buildCommand(CommandType.ResetDevice));
                break;
            // The connection is closed first and the failure reported after; StateCloseConnection
            // closes at once on Bluetooth and after the disconnect exchange on USB.
            case StateIncompatibleOS:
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
                // Reading restarts from the first file with an empty map.
                fileIndex = 0;
                fileDataMap = new HashMap<>();
                setState(ProcessState.StateP2PEGetFile);
                break;
            case StateP2PEGetFile:
                Log.d(LOG_TAG, "Set state: P2PE Get File");
                if (fileIndex < fileNames.length) {
                    actionQueue.add(buildCommand(CommandType.SelectFile, fileNames[fileIndex]));
                } else {
                    // The key server request needs data for all four files; fewer means a read
                    // failed.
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
                    // fetchVersions on a first pass, fetchFiles after an unknown RKI state
                    // restarted initialisation; both block the writer thread.
                    if (!connectionClosing) {
                        callback = keyManager.fetchVersions(properties, fileDataMap);
                    } else {
                        callback = keyManager.fetchFiles(properties, fileDataMap);
                    }
                } catch (ConnectionException2 e) {
                    setState(ProcessState.StateCloseConnection);
                    notifyInitialisationCompleted(false, e.getErrorCode());
                    break;
                }

                // No files from the key server ends setup with P2PEFailedToGetHSMFiles.
                if (callback.getFiles().size() > 0) {
                    setState(ProcessState.StateP2PEImport);
                } else {
                    setState(ProcessState.StateCloseConnection);
                    notifyInitialisationCompleted(false, CardEaseMobileErrorCode.P2PEErrorCode.P2PEFailedToGetHSMFiles);
                }
                break;
            case StateP2PEImport:
                Log.d(LOG_TAG, "Set state: P2PE Import");
                // Each file is queued as SelectFile plus update or stream commands, then the
                // import command, whose reply goes to handleP2PEImport.
                for (String key : callback.getFiles().keySet()) {
                    sendBinaryData(key, callback.getFiles().get(key));
                }
                actionQueue.add(buildCommand(CommandType.P2PEImport));
                break;
            case StateCloseConnection:
                Log.d(LOG_TAG, "Set state: Close Connection");
                // USB needs the disconnect exchange first, and StateUsbDiconnectComplete then
                // closes; Bluetooth closes now. In check mode (amountConfirmed) the
                // point-of-interaction details are saved and the check result reported, with
                // missing details reported as a failed connection.
                if (Transport.activeType == Transport.TransportType.Usb) {
                    setState(ProcessState.StateUsbDiconnect);
                } else {
                    close();
                    PinPadStatusReporter.setStatus(PinPadStatus.Idle);
                    if (amountConfirmed) {
                        if (pointOfInteraction != null) {
                            try {
                                properties.setPointOfInteraction(pointOfInteraction);
                                properties.saveSettings(false);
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
                // Firmware older than 1-31 skips the device info request and assumes no
                // contactless support.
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
                // A check stops here and closes; initialisation goes on to the configuration
                // versions.
                if (amountConfirmed) {
                    setState(ProcessState.StateCloseConnection);
                } else {
                    setState(ProcessState.StateGetConfiguration);
                }
                break;
            case StateStart:
                Log.d(LOG_TAG, "Set state: Start");
                sendProcessUpdate(ProcessUpdate.StartingTransaction);
                // Until it goes online the merchant can terminate it, which aborts the pad.
                checkList.transactionStarted = true;
                checkList.cancellable = true;
                checkList.commandInProgress = true;
                actionQueue.add(buildCommand(CommandType.ResetDevice));
                actionQueue.add(buildCommand(CommandType.KeyboardStatus));
                actionQueue.add(buildCommand(CommandType.CardStatus));

                // Amount confirmation comes before card entry when required; the confirmation then
                // routes by interface, which is still Unknown here, so contactless starts.
                if (isAmountConfirmationRequired()) {
                    setState(ProcessState.StateAmountConfirmation);
                } else {
                    startCardEntry();
                }
                break;
            // Like StateStart but without amount confirmation and without setting the cancellable
            // flags.
            case StateGetCardDetails:
                Log.d(LOG_TAG, "Set state: Get Card Details");
                sendProcessUpdate(ProcessUpdate.ProcessGetCardDetailsStarted);
                actionQueue.add(buildCommand(CommandType.ResetDevice));
                actionQueue.add(buildCommand(CommandType.KeyboardStatus));
                actionQueue.add(buildCommand(CommandType.CardStatus));
                startCardEntry();
                break;
            // Chip card-detail read: clears the screen and starts a transaction so the card data
            // can be read.
            case StateGetCardDetailsStart:
                Log.d(LOG_TAG, "Set state: Get Card Details Start");
                queueEmptyDisplay();
                actionQueue.add(buildCommand(CommandType.StartTransaction));
                break;
            case StateGetCardDetailsContactlessStart:
                Log.d(LOG_TAG, "Set state: Get Card Contactless Start");
                queueContactlessStart();
                break;
            // Sends the card data, using the previous state to choose its source, then clears the
            // screen and aborts; the Abort reply in this state shows the remove-card prompt and
            // returns to idle for card-detail reads.
            case StateGetCardDetailsComplete:
                Log.d(LOG_TAG, "Set state: Get Card Details Complete");
                sendProcessUpdate(ProcessUpdate.ProcessGetCardDetailsCompleted);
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
                // The alarm service is fetched on first use.
                if (alarmManager == null) {
                    alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                }

                // After a result, a termination or an EMV card-details read, the last text stays
                // on screen for 30 s before the merchant text returns; from other states the
                // merchant text shows now.
                if ((currentState == ProcessState.StateComplete) || (currentState == ProcessState.StateTerminate)
                        || ((currentState == ProcessState.StateGetCardDetailsComplete)
                        && (interfaceType == InterfaceType.ContactEMV))) {
                    cancelIdleMessage();
                    scheduleIdleMessage(30000);
                } else {
                    actionQueue.add(buildCommand(CommandType.DisplayText, wrapDisplayText(properties.getMerchantNameAddress()), true));
                }

                // Only Bluetooth with the connection timeout enabled schedules an idle close, with
                // the timeout in seconds converted to milliseconds, so 60 gives 60000.
                if ((Transport.activeType == Transport.TransportType.Usb) || !properties.isPinPadConnectionTimeoutEnabled()) {
                    PinPadStatusReporter.setStatus(PinPadStatus.Idle);
                } else {
                    cancelIdleClose();
                    scheduleIdleClose(properties.getPinPadConnectionTimeout() * 1000);
                    PinPadStatusReporter.setStatus(PinPadStatus.Idle);
                }
                break;
            case StateCardInserted:
                Log.d(LOG_TAG, "Set state: Card Inserted");
                sendProcessUpdate(ProcessUpdate.SmartcardInserted);

                // An inserted card confirms the amount first if required, then starts the EMV
                // transaction.
                if (isAmountConfirmationRequired()) {
                    setState(ProcessState.StateAmountConfirmation);
                } else {
                    setState(ProcessState.StateEmvStart);
                }
                break;
            case StateCardSwiped:
                Log.d(LOG_TAG, "Set state: Card Swiped");
                sendProcessUpdate(ProcessUpdate.CardSwiped);
                interfaceType = InterfaceType.ContactMag;
                // The swiped data decides the route: card-detail reads finish, cashback prompts go
                // to amount confirmation, then the optional credit or debit choice, else online
                // authorisation.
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
                // Magstripe cards that need an online PIN enter it on the pad before going online.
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
                close();
                PinPadStatusReporter.setStatus(PinPadStatus.Idle);
                if (amountConfirmed) {
                    if (pointOfInteraction != null) {
                        try {
                            properties.setPointOfInteraction(pointOfInteraction);
                            properties.saveSettings(false);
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
                // Falling forward to chip needs the insert interface; without it the transaction
                // ends.
                if (properties.hasInsertCapability()) {
                    actionQueue.add(buildCommand(CommandType.DisplayText, "Please Insert Card\n\nPress X to cancel"));
                } else {
                    errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.EMVInterfaceNotEnabledContactlessFallForwardNotPossible);
                    setState(ProcessState.StateTerminate);
                }
                break;
            case StateICCOrSwipeRequestedByContactless:
                Log.d(LOG_TAG, "Set state: StateICCOrSwipeRequestedByContactless");
                sendProcessUpdate(ProcessUpdate.CardEntryPrompted);
                if (properties.hasInsertCapability() && properties.hasSwipeCapability()) {
                    actionQueue.add(buildCommand(CommandType.DisplayText, PROMPT_INSERT_OR_SWIPE));
                } else if (properties.hasInsertCapability()) {
                    actionQueue.add(buildCommand(CommandType.DisplayText, "Please Insert Card\n\nPress X to cancel"));
                } else if (properties.hasSwipeCapability()) {
                    actionQueue.add(buildCommand(CommandType.DisplayText, MSG_SWIPE_CARD));
                } else {
                    errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.EMVAndMagstripeInterfacesNotEnabledContactlessFallForwardNotPossible);
                    setState(ProcessState.StateTerminate);
                }
                break;
            case StateEmvMsrFallback:
                Log.d(LOG_TAG, "Set state: EmvMsrFallback");

                actionQueue.add(buildCommand(CommandType.DisplayText, MSG_REMOVE_AND_SWIPE_CARD));
                checkList.swipeFallback = true;
                break;
            case StateSignatureVerification:
                Log.d(LOG_TAG, "Set state: StateSignatureVerification");
                actionQueue.add(new PinPadAction(PinPadAction.ActionType.ActionTypeSignatureVerificationCallback));
                break;
            case StateSignatureVerificationComplete:
                Log.d(LOG_TAG, "Set state: StateSignatureVerificationComplete");
                // The decision is done, so the pending transaction saved for it is cleared.
                checkList.signatureVerified = true;
                properties.setPendingTransactionDetails((Transaction2) null);

                // A deferred authorisation or forced acceptance not yet attempted comes next.
                // Otherwise aborted, true when the signature was accepted, chooses between the
                // confirm paths and the void or complete paths, using the host status, which is
                // FAILED when there is no cardData.
                if (checkList.deferredAuthorization && !checkList.authorisationAttempted) {
                    setState(ProcessState.StateDeferredAuthorization);
                } else if (checkList.forcedAcceptance && !checkList.authorisationAttempted) {
                    setState(ProcessState.StateForcedAcceptance);
                } else {
                    ProcessingOutcome status = ProcessingOutcome.FAILED;
                    if (cardData != null) {
                        status = cardData.getResultStatus();
                    }

                    if (aborted) {
                        // Accepted: chip or contactless with no host answer is notified offline;
                        // otherwise an offline notification, the voice referral notification after
                        // a decline, an ID check, or online confirmation follows.
                        if ((interfaceType == InterfaceType.ContactEMV || interfaceType.isContactless())
                                && status == ProcessingOutcome.FAILED) {
                            setState(ProcessState.StateOfflineNotification);
                        } else {
                            if (checkList.offlineNotification) {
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
                        // Rejected: no host answer or a pending offline notification completes, a
                        // decline sends the voice referral notification, and an authorised
                        // transaction is voided.
                        if ((interfaceType == InterfaceType.ContactEMV || interfaceType.isContactless())
                                && status == ProcessingOutcome.FAILED) {
                            setState(ProcessState.StateComplete);
                        } else {
                            if (checkList.offlineNotification) {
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
                // A verified referral still needs a signature when the chip or contactless read
                // asked for one, or for magstripe when signature checks are required.
                if (checkList.cardHolderVerified) {
                    if (((interfaceType == InterfaceType.ContactEMV || interfaceType.isContactless()) && checkList.signatureRequired && !checkList.signatureVerified)
                            || ((interfaceType == InterfaceType.ContactMag && properties.isSignatureCheckRequired()))) {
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
                // CANCELLED counts as committed; FAILED commits only with commitOnFailure, which
                // also clears the error codes.
                if (cardResponse.getResultStatus() == ProcessingOutcome.CANCELLED) {
                    transactionState = TransactionStateEnum.Committed;
                } else if ((cardResponse.getResultStatus() == ProcessingOutcome.FAILED) && checkList.commitOnFailure) {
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
                if (checkList.forceAccepted) {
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
                finishAuthorization();
                break;
            case StateDeferredAuthorizationNotification:
                Log.d(LOG_TAG, "Set state: StateDeferredAuthorizationNotification");
                actionQueue.add(new PinPadAction(PinPadAction.ActionType.ActionTypeDeferredAuthorizationNotification));
                break;
            case StateDeferredAuthorizationNotificationComplete:
                Log.d(LOG_TAG, "Set state: StateDeferredAuthorizationNotificationComplete");
                // Host errors are kept unless the result commits, in which case they are cleared
                // below.
                errorCodes.addAll(cardResponse.getTransactionErrors());
                if ((cardResponse.getResultStatus() == ProcessingOutcome.FAILED && checkList.commitOnFailure)
                        || cardResponse.getResultStatus() == ProcessingOutcome.CANCELLED) {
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
                // A confirmed partial approval is confirmed online unless a signature is still
                // needed; a refused one is voided.
                if (checkList.partialApprovalConfirmed) {
                    if (((interfaceType != InterfaceType.ContactEMV && !interfaceType.isContactless())
                            || !checkList.signatureRequired || checkList.signatureVerified)
                            && (interfaceType != InterfaceType.ContactMag || !properties.isSignatureCheckRequired())) {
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
                if (cardResponse.getResultStatus() == ProcessingOutcome.CANCELLED) {
                    transactionState = TransactionStateEnum.Committed;
                } else if ((cardResponse.getResultStatus() == ProcessingOutcome.FAILED) && checkList.commitOnFailure) {
                    transactionState = TransactionStateEnum.Committed;
                    errorCodes.clear();
                }
                setState(ProcessState.StateComplete);

                break;
            case StateOnlineVoid:
                Log.d(LOG_TAG, "Set state: OnlineVoid");
                actionQueue.add(new PinPadAction(PinPadAction.ActionType.ActionTypeOnlineVoid));
                break;
            // A CANCELLED result, or FAILED with commitOnFailure, makes the transaction Void;
            // anything else leaves it UnCommittedVoid.
            case StateOnlineVoidComplete:
                Log.d(LOG_TAG, "Set state: OnlineVoidComplete");
                if (cardResponse.getResultStatus() == ProcessingOutcome.CANCELLED) {
                    transactionState = TransactionStateEnum.Void;
                } else if ((cardResponse.getResultStatus() == ProcessingOutcome.FAILED) && checkList.commitOnFailure) {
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
                errorCodes.addAll(cardResponse.getTransactionErrors());
                // FAILED commits only with commitOnFailure, otherwise it is not approved;
                // CANCELLED commits; other results leave approved as it was.
                if (cardResponse.getResultStatus() == ProcessingOutcome.FAILED) {
                    if (checkList.commitOnFailure) {
                        checkList.approved = true;
                        transactionState = TransactionStateEnum.Committed;
                        errorCodes.clear();
                    } else {
                        checkList.approved = false;
                    }
                } else if (cardResponse.getResultStatus() == ProcessingOutcome.CANCELLED) {
                    checkList.approved = true;
                    transactionState = TransactionStateEnum.Committed;
                }
                setState(ProcessState.StateComplete);
                break;
            case StateTerminate:
                Log.d(LOG_TAG, "Set state: Terminate");
                // Queued work is dropped so nothing else reaches the pad before the terminated
                // text, and StateIdle runs next with this state as the previous one. Card-detail
                // reads report a warning; a transaction that already has card data goes through
                // StateComplete to build a full result; otherwise only the errors are sent.
                actionQueue.clear();
                actionQueue.add(buildCommand(CommandType.DisplayText, "Transaction\nTerminated"));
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
                // Only contactless cards report an available balance.
                if (contactless) {
                    balance = CardDataUtils.getAvailableBalance(iccTags);
                    if (balance != null) {
                        balance = CardDataUtils.formatScaledAmount(balance, properties.getCurrency().getExponent(), 0);
                    }
                }

                if (checkList.approved) {
                    String approvalMessage = "Transaction Approved";
                    int lineCount = 1;
                    // A VOIDED host result is shown as a partial approval with the amount from
                    // cardData.
                    if ((cardData != null) && (cardData.getResultStatus() == ProcessingOutcome.VOIDED)) {
                        String voidedMessage = properties.getCurrency().getSymbol()
                                + CardDataUtils.formatScaledAmount(cardData.getAmount(), properties.getCurrency().getExponent(), 0);
                        approvalMessage = "Partial Approval\n" + voidedMessage;
                        lineCount = 2;
                    }
                    if (balance != null) {
                        approvalMessage += "\nBalance: " + properties.getCurrency().getCharCode() + balance;
                        lineCount++;
                    }
                    // For an inserted card the text is padded to three lines so the remove-card
                    // prompt lands on the fourth; a plain approval becomes "Transaction
                    // Approved\n\n\nPlease Remove Card".
                    if (checkList.cardInserted) {
                        while (lineCount < 3) {
                            approvalMessage += "\n";
                            lineCount++;
                        }
                        approvalMessage += "\nPlease Remove Card";
                    }
                    actionQueue.add(buildCommand(CommandType.DisplayText, approvalMessage));
                } else if (checkList.cardRemovalRequested) {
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

                // The result mirrors the display: approved, partial approval for a VOIDED host
                // result, otherwise declined.
                if (checkList.approved) {
                    if ((cardData != null) && (cardData.getResultStatus() == ProcessingOutcome.VOIDED)) {
                        transactionResult = TransactionResultEnum.PartialApproval;
                    } else {
                        transactionResult = TransactionResultEnum.Approved;
                    }
                } else {
                    transactionResult = TransactionResultEnum.Declined;
                }
                Transaction2 transaction = buildTransaction();

                // Storage failures here do not stop the result being sent.
                try {
                    properties.setLastTransactionDetails(transaction);
                } catch (StorageException e) {

                }

                try {
                    if ((interfaceType == InterfaceType.ContactEMV) || interfaceType.isContactless()) {
                        properties.setLastTransactionIccTags(transaction.getIccTags());
                    }
                } catch (StorageException e) {

                }
                // Idle is entered before the result is sent, so a listener can start the next
                // transaction from its callback, since startTransaction requires StateIdle.
                setState(ProcessState.StateIdle);

                ReceiptData data = ReceiptData.createForTransaction(transaction);
                StandaloneTransactionResult result = new StandaloneTransactionResult(transactionResult,
                        transactionState, getResponseId(), transactionType, getTerminalId(), getMaskedPan(),
                        CardDataUtils.addToNumericString(transactionReference, gratuityAmount), getMerchantId(),
                        CardDataUtils.getTransactionDateTime(cardData, transactionDate),
                        CardDataUtils.getTransactionDate(cardData), data, getCardHash(), getCardReference(),
                        properties.getCurrency());
                result.setCardSchemeId(getCardScheme());
                result.setReference((cardData != null) ? cardData.getCardEaseReference() : null);
                sendStandaloneResult(result, errorCodes);
                break;

            default:
                break;
        }
    }

    /**
     * Method that simply checks if the file hashes provided in a response match those available in
     * the host.
     *
     * @return Returns true if the check was successful, otherwise false.
     */
    boolean checkFileHashes() {
        for (ConfigFile configFile : configFiles) {
            /*
             * Without a known list for this file there is nothing to check against
             */
            boolean found = true;
            // Host settings for this make, model and file name; a match needs both name and hash
            // equal, ignoring case.
            ArrayList<ConfigFile> arrayList =
                    properties.getPciP2peConfiguration().getSettings(
                            properties.getPointOfInteraction().getMake(),
                            properties.getPointOfInteraction().getModel(), "md5", configFile.getName());
            if (arrayList != null && arrayList.size() > 0) {
                found = false;
                for (ConfigFile pair : arrayList) {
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
                        properties.getPciP2peConfiguration().getEntryValue(
                                properties.getPointOfInteraction().getMake(),
                                properties.getPointOfInteraction().getModel(), configFile.getName());
                // The first failing file is reported with its update URL and ends the check.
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
        if (firmwareVersion == null) {
            // A test OS build reports under M000-TESTOS, and testOs picks that name for the update
            // notice.
            firmwareVersion = softwareFileHashes.get("M000-TESTOS");
            testOs = true;
        }

        /*
         * Check the OS version against the known versions
         */
        boolean osCheck = true;
        // An empty or missing list of known versions accepts any OS version.
        ArrayList<String> versions =
                properties.getPciP2peConfiguration().getOptionalValues(properties.getPointOfInteraction().getMake(),
                        properties.getPointOfInteraction().getModel());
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
        // The same rule for the MPI version, using the optional detail list.
        versions = properties.getPciP2peConfiguration().getOptionalDetails(properties.getPointOfInteraction().getMake(),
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
            // MPI failures are reported before OS failures, and only one notice is sent.
            String url =
                    properties.getPciP2peConfiguration().getDetailText(properties.getPointOfInteraction().getMake(),
                            properties.getPointOfInteraction().getModel());
            UpdateNotifier.getInstance()
                    .softwareUpdateRequired("M000-MPI", mpiVersion,
                            url);
            return false;
        } else if (!osCheck) {
            String url =
                    properties.getPciP2peConfiguration().getDetailName(properties.getPointOfInteraction().getMake(),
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
        // deferredAuthorizationContinued comes from onPinEntryResult and is false after a removal
        // request.
        if (checkList.deferredAuthorizationContinued) {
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

        if (properties.hasInsertCapability() || properties.hasSwipeCapability() || cardPresent) {
            // Card-detail reads use "000" as the amount in the start commands.
            if (currentState == ProcessState.StateGetCardDetails) {
                transactionReference = "000";
            }
            // Contactless starts at once when the pad supports it and it is enabled; otherwise a
            // card prompt is shown and card status messages drive the flow.
            if (cardPresent && ConfigurationManager.INSTANCE.isContactlessEnabled()) {
                setState(ProcessState.StateContactlessStart);
            } else {
                queueCardPrompt();
            }
            sendProcessUpdate(ProcessUpdate.CardEntryPrompted);
        }
        else {
            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.NoInterfacesEnabled);
            setState(ProcessState.StateTerminate);
        }

    }

    private void queueContactlessStart() {

        // Flags from an earlier contactless attempt are cleared before each start.
        checkList.contactlessFallback = false;
        checkList.contactlessCompleted = false;
        checkList.contactlessCancelled = false;
        actionQueue.add(buildCommand(MiuraResponse.CommandType.StartContactlessTransaction));

    }

    /**
     * Reports card details through sendWarning. The argument is the state before
     * StateGetCardDetailsComplete: chip reads take the masked PAN and expiry from iccTags, while
     * contactless card-detail reads and swipes take them from track2Data.
     */
    private void sendCardData(ProcessState state) {

        String expiry = "";
        if (state != ProcessState.StateCardSwiped) {
            for (ICCTag tag : iccTags) {
                if (tag.getID().equalsIgnoreCase("0xdfae5a")) {
                    maskedPan = CardDataUtils.maskPan(tag.getValue(), 6);
                }
                if (tag.getID().equalsIgnoreCase("0xdfae57")) {
                    track2Data = tag.getValue();
                }
                if (tag.getID().equalsIgnoreCase("0xdfae6b")) {
                    track2Data = tag.getValue();
                }
                if (tag.getID().equalsIgnoreCase("0x5f24")) {
                    expiry = tag.getValue();
                }
            }
        }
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

        actionQueue.add(buildCommand(MiuraResponse.CommandType.DisplayText, ""));

    }

    /**
     * This method queues the appropriate card prompt depending on what card entry interfaces are
     * available
     */
    private void queueCardPrompt() {

        // With contactless the prompts are built by displayThreeLinesCommand; without it plain
        // text is used, and nothing is shown when neither insert nor swipe is enabled.
        if (cardPresent) {
            if (properties.hasInsertCapability() && properties.hasSwipeCapability()) {
                actionQueue.add(displayThreeLinesCommand(PROMPTS_INSERT_OR_SWIPE));
            } else if (properties.hasInsertCapability()) {
                actionQueue.add(displayThreeLinesCommand(PROMPTS_INSERT));
            } else if (properties.hasSwipeCapability()) {
                actionQueue.add(displayThreeLinesCommand(swipeCardPrompts));
            }
            else {
                actionQueue.add(displayThreeLinesCommand(PROMPTS_GENERIC));
            }
        }
        else {
            if (properties.hasInsertCapability() && properties.hasSwipeCapability()) {
                actionQueue.add(buildCommand(MiuraResponse.CommandType.DisplayText, PROMPT_INSERT_OR_SWIPE));
            }
            else if (properties.hasInsertCapability()) {
                actionQueue.add(buildCommand(MiuraResponse.CommandType.DisplayText, "Please Insert Card\n\n" + CANCEL_HINT));
            }
            else if (properties.hasSwipeCapability()) {
                actionQueue.add(buildCommand(MiuraResponse.CommandType.DisplayText, "Please Swipe Card\n\n\n" + CANCEL_HINT));
            }
        }
    }

    private void queueRemoveCardPrompt() {

        // Chip cards must be removed; contactless returns to the merchant text; other interfaces
        // show nothing new.
        if (interfaceType == InterfaceType.ContactEMV) {
            actionQueue.add(buildCommand(MiuraResponse.CommandType.DisplayText, "Please Remove Card"));
        }
        else if (interfaceType == InterfaceType.ContactlessEMV) {
            actionQueue.add(buildCommand(MiuraResponse.CommandType.DisplayText, wrapDisplayText(properties.getMerchantNameAddress()), true));
        }
    }

    /**
     * Routes a contactless offline-declined refund after the host call. An APPROVED result
     * completes as not approved, and a FAILED one completes unless offline authorisations are
     * supported; a CANCELLED or VOIDED result after sending online with voidOnFailure is voided;
     * otherwise tag df28 decides whether a signature is taken.
     */
    private void handleSignatureDecision() {

        Integer terminalCapabilities = null;
        for (ICCTag tag : iccTags) {
            if (tag.getID().equalsIgnoreCase("0xdf28")) {
                // The value is read as a decimal integer, so "02" gives 2, and the first df28 tag
                // wins.
                terminalCapabilities = Integer.parseInt(tag.getValue());
                break;
            }
        }

        ProcessingOutcome cardOutcome = ProcessingOutcome.FAILED;
        if (cardData != null) {
            cardOutcome = cardData.getResultStatus();
        }
        if (cardOutcome == ProcessingOutcome.APPROVED) {
            checkList.approved = false;
            setState(ProcessState.StateComplete);
            return;
        }
        else if (cardOutcome == ProcessingOutcome.FAILED) {
            if (!properties.isOfflineAuthsSupported()) {
                checkList.approved = false;
                setState(ProcessState.StateComplete);
                return;
            }
        }

        if (checkList.sentOnline && checkList.voidOnFailure) {

            if (cardData != null
                    && (cardData.getResultStatus() == ProcessingOutcome.CANCELLED || cardData
                            .getResultStatus() == ProcessingOutcome.VOIDED)) {
                /*
                 * Send a void message.
                 */
                setState(ProcessState.StateOnlineVoid);
                return;
            }
        }

        if (terminalCapabilities != null && (!properties.isSignatureCheckRequiredWhenNoCvm())) {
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
                if (cardOutcome == ProcessingOutcome.FAILED && properties.isOfflineAuthsSupported()) {
                    // Without a signature, an unanswered transaction is notified offline and an
                    // answered one confirmed online.
                    setState(ProcessState.StateOfflineNotification);
                    return;
                }
                checkList.approved = true;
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

        // cardData must be non-null here. FAILED goes first to the fallback routing.
        if (cardData.getResultStatus() == ProcessingOutcome.FAILED) {
            routeVoidOutcome();
            return;
        }

        else if (cardData.getResultStatus() == ProcessingOutcome.VOIDED) {
            // VOIDED: without partial approval support it is voided; with it, the merchant
            // confirms unless auto-confirm is on, and any required signature is taken after that
            // confirmation or before going online.
            if (!properties.isPartialApprovalsSupported()) {
                setState(ProcessState.StateOnlineVoid);
                return;
            } else {
                if (!properties.isPartialApprovalsAutoconfirmSupported()) {
                    /*
                     * Remember that a signature is needed after the partial approval confirmation
                     */
                    if ((!checkList.signatureCaptured)
                            && ((transactionType == TransactionTypeEnum.SALE && properties
                                    .isSignatureCheckRequired()) || (transactionType == TransactionTypeEnum.REFUND && properties
                                    .isRefundSignatureCheckRequiredForSwipe()))) {
                        checkList.signaturePending = true;
                    }
                    setState(ProcessState.StatePartialApprovalConfirmation);
                    return;
                }
                if (!checkList.signatureCaptured
                        && ((transactionType == TransactionTypeEnum.SALE && properties
                                .isSignatureCheckRequired()) || (transactionType == TransactionTypeEnum.REFUND && properties
                                .isRefundSignatureCheckRequiredForSwipe()))) {
                    setState(ProcessState.StateSignatureVerification);
                    return;
                }
                checkList.approved = true;
                setState(ProcessState.StateOnlineConfirmation);
                return;
            }
        }

        // An APPROVED host result completes at once.
        if (cardData.getResultStatus() == ProcessingOutcome.APPROVED) {
            setState(ProcessState.StateComplete);
            return;
        }

        // Refunds: a decline completes unapproved; otherwise a signature is taken if required,
        // then the refund is committed and completed without a host confirmation.
        if (transactionType == TransactionTypeEnum.REFUND) {
            if (cardData.getResultStatus() == ProcessingOutcome.DECLINED) {
                checkList.approved = false;
                setState(ProcessState.StateComplete);
                return;
            }
            if (!checkList.signatureCaptured && properties.isRefundSignatureCheckRequiredForSwipe()) {
                setState(ProcessState.StateSignatureVerification);
                return;
            }
            checkList.approved = true;
            transactionState = TransactionStateEnum.Committed;
            setState(ProcessState.StateComplete);
            return;
        }

        // A declined sale goes to voice referral; otherwise a signature if required, then online
        // confirmation.
        if (cardData.getResultStatus() == ProcessingOutcome.DECLINED) {
            setState(ProcessState.StateVoiceReferral);
            return;
        }
        if (!checkList.signatureCaptured && properties.isSignatureCheckRequired()) {
            setState(ProcessState.StateSignatureVerification);
            return;
        }
        checkList.approved = true;
        setState(ProcessState.StateOnlineConfirmation);
    }

    /**
     * Decides how to continue when no authorisation was obtained: offline approval below the
     * floor limit, deferred authorisation, forced acceptance, or voiding the transaction.
     */
    private void routeVoidOutcome() {

        if (!properties.isOfflineAuthsSupported()) {
            checkList.approved = false;
            transactionState = TransactionStateEnum.Void;
            setState(ProcessState.StateComplete);
            return;
        } else {

            // The expiry comes from the swiped data in ctlvData; a missing or invalid one voids
            // the transaction with an error code added.
            if (!validateCardExpiry()) {
                checkList.approved = false;
                transactionState = TransactionStateEnum.Void;
                setState(ProcessState.StateComplete);
                return;
            }

            String transactionAmount =
                    CardDataUtils.addToNumericString(transactionReference, gratuityAmount);
            // Offline approval needs offline processing and an amount with gratuity that
            // isValueBelow places under the magstripe floor limit. Otherwise deferred
            // authorisation is tried for sales unless blocked, then forced acceptance, else the
            // transaction is voided.
            if (properties.isOfflineProcessingSupported()
                    && TransactionUtils.isValueBelow(transactionAmount,
                            properties.getMagstripeFloorLimit())) {
                /*
                 * Declare this transaction as offline approved.
                 */
                checkList.offlineApproved = true;

                if ((!checkList.signatureCaptured)
                        && ((transactionType == TransactionTypeEnum.SALE && properties
                                .isSignatureCheckRequired()) || (transactionType == TransactionTypeEnum.REFUND && properties
                                .isRefundSignatureCheckRequiredForSwipe()))) {
                    setState(ProcessState.StateSignatureVerification);
                    return;
                }
                checkList.approved = true;
                setState(ProcessState.StateOfflineNotification);
            } else if (properties.isDeferredAuthsSupported() && transactionType == TransactionTypeEnum.SALE
                    && !checkList.deferredAuthorizationBlocked) {
                checkList.deferredAuthorization = true;
                if ((!checkList.signatureCaptured) && properties.isSignatureCheckRequired()) {
                    /*
                     * The signature is gathered first.
                     */
                    setState(ProcessState.StateSignatureVerification);
                    return;
                }
                setState(ProcessState.StateDeferredAuthorization);

            } else if (properties.isForcedAcceptanceSupported()) {
                checkList.forcedAcceptance = true;
                if ((!checkList.signatureCaptured)
                        && ((transactionType == TransactionTypeEnum.SALE && properties
                                .isSignatureCheckRequired()) || (transactionType == TransactionTypeEnum.REFUND && properties
                                .isRefundSignatureCheckRequiredForSwipe()))) {
                    /*
                     * If require signature then go there before continuing
                     */
                    setState(ProcessState.StateSignatureVerification);
                    return;
                }
                setState(ProcessState.StateForcedAcceptance);
            }
            else {
                checkList.approved = false;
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
        if ((interfaceType == InterfaceType.ContactEMV) && (transactionType == TransactionTypeEnum.SALE)) {
            List<ICCTag> cardTagData = cardData.getIccTags();
            if (cardTagData == null) {
                return;
            }
            for (ICCTag cardTag : cardTagData) {
                if (cardTag.getID().equalsIgnoreCase("0x8a")) {
                    if (cardTag.getValue().equals("3038")) {
                        checkList.lowerConfidence = true;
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
                TlvUtils.parseTagMap(data, lengthValue.getLength() + 1, lengthValue.getIntValue());
        ArrayList<Integer> bytes = tagData.get("dfa208");
        byte[] array = new byte[bytes.size()];
        for (int i = 0; i < bytes.size(); ++i) {
            array[i] = (byte) bytes.get(i).intValue();
        }
        // Rounding guards against binary fractions: "0.29" with exponent 2 gives 29 where a cast
        // would give 28, and "12.50" gives 1250.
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
        TlvUtils.LengthValue lengthValue = TlvUtils.readLength(data, 1);
        Hashtable<String, ArrayList<Integer>> tagData =
                TlvUtils.parseTagMap(data, lengthValue.getLength() + 1, lengthValue.getIntValue());
        ArrayList<Integer> bytes = tagData.get("dfa208");
        byte[] array = new byte[bytes.size()];
        for (int i = 0; i < bytes.size(); ++i) {
            array[i] = (byte) bytes.get(i).intValue();
        }
        // The bytes are decoded with the platform default charset.
        return new String(array);
    }

    /*
     * Method that parses the PED's date (tag 9A) and time (tag 9F21), stores them together with
     * the current mobile time and moves on to the clock update state.
     */
    private void parseClockUpdate(ArrayList<Integer> data) {

        TlvUtils.LengthValue lengthValue = TlvUtils.readLength(data, 1);
        Hashtable<String, ArrayList<Integer>> dataMap =
                TlvUtils.parseTagMap(data, lengthValue.getLength() + 1, lengthValue.getIntValue());

        ArrayList<Integer> dateBytes = dataMap.get("9a");
        ArrayList<Integer> timeBytes = dataMap.get("9f21");

        // Both values become hex digit strings read as yyMMdd and HHmmss, with "20" put before the
        // year.
        String dateString = TlvUtils.toHexString(dateBytes, dateBytes.size());
        String timeString = TlvUtils.toHexString(timeBytes, timeBytes.size());

        StringBuffer miuraDateString = new StringBuffer(21);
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
        // A parse failure leaves miuraDate null, and StateSystemClockUpdate then skips the
        // correction.
        try {
            miuraDate = dateFormat.parse(miuraDateString.toString());

            Log.d("MiuraPinPad", "PED TIME: " + miuraDateString.toString() + " Parsed: " + dateFormat.format(miuraDate));
            Log.d("MiuraPinPad", "MOBILE TIME: " + dateFormat.format(new Date()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The phone time is taken after parsing and compared with the pad time.
        clockSync = new Pair<Date, Date>(miuraDate, new Date());

        setState(ProcessState.StateSystemClockUpdate);
    }

    /*
     * Method to parse the device info response
     */
    private void parseDeviceInfo(ArrayList<Integer> data) {

        TlvUtils.LengthValue lengthValue = TlvUtils.readLength(data, 1);
        ArrayList<TlvUtils.TlvEntry> tlvEntries =
                TlvUtils.splitEntries(data, lengthValue.getLength() + 1, lengthValue.getIntValue());

        HashMap<String, String> items = new HashMap<String, String>();
        // Each ED entry holds a name in df0d and an optional value in df7f, both read as text.
        for (TlvUtils.TlvEntry tlvEntry : tlvEntries) {
            if (tlvEntry.getTag().equalsIgnoreCase("ed")) {
                /*
                 * Inner entry
                 */
                Hashtable<String, ArrayList<Integer>> dataMap =
                        TlvUtils.parseTagMap(tlvEntry.getValue(), 0, tlvEntry.getValue().size());

                ArrayList<Integer> keyList = dataMap.get("df0d");
                ArrayList<Integer> valueList = dataMap.get("df7f");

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
            // For example "AB-12" gives the model "AB".
            pointOfInteraction.setModel(split[0]);
        }

        // A Contactless entry enables contactless only when the configuration enables it too.
        if (items.keySet().contains("Contactless")) {
            if (ConfigurationManager.INSTANCE.isContactlessEnabled()) {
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
        // For example an identifier ending in "456" gives a pad name ending in " 456".
        properties.setUsbPinPadName("Miura "
                + barcode.substring(barcode.length() - 3, barcode.length()));

        try {
            properties.saveSettings(false);
        } catch (StorageException e) {
            e.printStackTrace();
        }

        /*
         * Extract and validate the file hashes
         */
        validateFiles(data, CardEaseMobileProperties.FileCategory.Software);

        // During software validation only the versions are collected; otherwise pending software
        // updates take priority over the device info check.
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
        // During configuration validation the collected files go on to hash processing; otherwise
        // the check continues with the clock.
        if (currentState == ProcessState.StateConfigValidationStart) {
            setState(ProcessState.StateConfigValidationProcessFiles);
        } else {
            setState(ProcessState.StateSystemClockCheck);
        }
    }

	/**
	 * Reads the file list from a version reply and decides what to update. Each root entry (ED for
	 * configuration, EF for software) holds a name and a version or hash, and 9F1E holds the
	 * serial number. Validation passes only collect the list; otherwise it fills
	 * point-of-interaction details, enforces the OS rule and compares the pad's files with the
	 * host's to set cardNames, contactConfigNames and contactlessConfigNames.
	 */
	private void validateFiles(ArrayList<Integer> level1, CardEaseMobileProperties.FileCategory fileCategory) {
		String rootFileTag = null;

		if (fileCategory == CardEaseMobileProperties.FileCategory.Configuration) {
			rootFileTag = "ed";
		} else if (fileCategory == CardEaseMobileProperties.FileCategory.Software) {
			rootFileTag = "ef";
		}

		TlvUtils.LengthValue lengthValue = TlvUtils.readLength(level1, 1);

		ArrayList<TlvUtils.TlvEntry> fileEntries = TlvUtils.splitEntries(level1, lengthValue.getLength() + 1, lengthValue.getIntValue());

		Hashtable<String, String> fileList = new Hashtable<>();

		String serialNumber = null;
		for (TlvUtils.TlvEntry tlvEntry : fileEntries) {
			if (tlvEntry.getTag().equalsIgnoreCase(rootFileTag)) {
				Hashtable<String, ArrayList<Integer>> level2 = TlvUtils.parseTagMap(tlvEntry.getValue(), 0, tlvEntry.getValue().size());

				ArrayList<Integer> valueB = level2.get("df0d");

				byte[] b = new byte[valueB.size()];
				for (int i = 0; i < b.length; i++)
					b[i] = valueB.get(i).byteValue();

				String fileName = new String(b);

				// Entries with empty names are skipped.
				if (fileName.length() > 0) {
					ArrayList<Integer> valueA = level2.get("df7f");

					b = new byte[valueA.size()];
					for (int i = 0; i < b.length; i++)
						b[i] = valueA.get(i).byteValue();

					String fileVersion = new String(b);

					fileList.put(fileName, fileVersion);

					if ((currentState == ProcessState.StateSoftwareValidationStart) && (fileCategory == CardEaseMobileProperties.FileCategory.Software)) {
						softwareFileHashes.put(fileName, fileVersion);
					} else if ((currentState == ProcessState.StateConfigValidationStart) && (fileCategory == CardEaseMobileProperties.FileCategory.Configuration)) {
						ConfigFile configFile = new ConfigFile(fileName, fileVersion);
						configFiles.add(configFile);
					}
				}
			} else if (tlvEntry.getTag().equalsIgnoreCase("9F1E")) {
				serialNumber = new String(tlvEntry.toBytes());
			}
		}

		// if we are validating files, just return
		if ((currentState == ProcessState.StateSoftwareValidationStart) ||
			(currentState == ProcessState.StateConfigValidationStart)) {
			return;
		}

		// Make and firmware name are fixed values.
		pointOfInteraction.setMake("Miura");
		pointOfInteraction.setFirmwareName("MPI");

		// gather firmware info
		if (fileCategory == CardEaseMobileProperties.FileCategory.Software) {
			pointOfInteraction.setFirmwareVersion(fileList.get(ComponentCodes.MPI_VERSION));
			pointOfInteraction.setSerialNumber(serialNumber);
		}

		// In check mode only the kernel version is recorded.
		if (amountConfirmed == true) {
			properties.setKernelVersionOnPinpad(fileList.get(ComponentCodes.MPI_VERSION));
			return;
		}

		if (fileCategory == CardEaseMobileProperties.FileCategory.Software) {
			String osVersion = fileList.get(ComponentCodes.OS_VERSION);
			// Live mode needs the production OS component and test mode must not have it; a
			// mismatch stops the check as incompatible.
			if (properties.isLiveMode() == true) {
				if (osVersion == null) {
					setState(ProcessState.StateIncompatibleOS);
					return;
				}
			} else {
				if (osVersion != null) {
					setState(ProcessState.StateIncompatibleOS);
					return;
				}
			}
		}

		ArrayList<String> updateFileNames = new ArrayList<>();
		ArrayList<String> sigFileNames = new ArrayList<>();

		boolean onlyUpdateIfHashExists = false;

		HashMap<String, String> tmsFileList = properties.getFileVersions(fileCategory);

		// for all files in the TMS file list
		for (String fileName : tmsFileList.keySet()) {
			String ped = fileList.get(fileName);
			String tms = tmsFileList.get(fileName);

			String tmsHash = null;
			String firmwareVersionNumber = null;

			if (tms != null) {
				// "hash[,version]"
				String[] tmsParts = tms.split(",");

				if (tmsParts.length >= 1) {
					tmsHash = tmsParts[0];
				}

				if (tmsParts.length >= 2) {
					firmwareVersionNumber = tmsParts[1];
				}
			}

			// if file exists on pin pad then compare never download older files from TMS
			boolean isFirmwareNewer = firmwareVersionNumber != null ? isFirmwareNewer(firmwareVersionNumber) : true;
			// A file is updated when the pad has the firmware it requires (no version means any)
			// and the pad's copy is missing or its hash differs. For example host "ab12,1-40", pad
			// firmware "1-42" and pad hash "ab13" adds the file, while pad firmware "1-30" skips
			// it.
			if ((isFirmwareNewer) && ((ped == null) || !ped.equalsIgnoreCase(tmsHash))) {
				if (tmsHash != null && tmsHash.length() > 0) {
					// At least one file with a non-empty host hash must need updating, or nothing
					// is updated.
					onlyUpdateIfHashExists = true;
				}

				updateFileNames.add(fileName);

				if (fileName.endsWith(".sig")) {
					sigFileNames.add(fileName);
				}
			}
		}

		HashMap<String, String> tmsContactlessFileList = new HashMap<>();
		contactlessConfigNames = new ArrayList<>();

		// Contactless configuration is compared only for configuration replies with contactless
		// enabled.
		if (fileCategory == CardEaseMobileProperties.FileCategory.Configuration) {

			if (ConfigurationManager.INSTANCE.isContactlessEnabled() == true) {
				tmsContactlessFileList = properties.getFileVersions(CardEaseMobileProperties.FileCategory.ConfigurationContactless);

				for (String fileName : tmsContactlessFileList.keySet()) {
					String ped = fileList.get(fileName);
					String tms = tmsContactlessFileList.get(fileName);

					String tmsHash = null;
					String firmwareVersionNumber = null;

					if (tms != null) {
						// "hash[,version]"
						String[] tmsParts = tms.split(",");

						if (tmsParts.length >= 1) {
							tmsHash = tmsParts[0];
						}

						if (tmsParts.length >= 2) {
							firmwareVersionNumber = tmsParts[1];
						}
					}

					// if file exists on pin pad then compare never download older files from TMS
					boolean isFirmwareNewer = firmwareVersionNumber != null ? isFirmwareNewer(firmwareVersionNumber) : true;
					if ((isFirmwareNewer) && ((ped == null) || !ped.equalsIgnoreCase(tmsHash))) {
						if (tmsHash != null && tmsHash.length() > 0) {
							onlyUpdateIfHashExists = true;
						}

						contactlessConfigNames.add(fileName);

						if (fileName.endsWith(".sig")) {
							sigFileNames.add(fileName);
						}
					}
				}
			}
		}

		// only update if there are some files have a version
		if (onlyUpdateIfHashExists == false) {
			// For example, when the only differing files have empty host hashes, both lists are
			// emptied.
			updateFileNames.clear();
			contactlessConfigNames.clear();
		}

		// updateFileNames itself comes back, with unneeded signature files removed.
		ArrayList<String> removedArray = removeSignedDuplicates(updateFileNames, sigFileNames);
		// An empty result leaves the earlier list in place.
		if (removedArray.size() > 0) {
			if (fileCategory == CardEaseMobileProperties.FileCategory.Configuration) {
				contactConfigNames = removedArray;
			} else if (fileCategory == CardEaseMobileProperties.FileCategory.Software) {
				cardNames = removedArray;
			}
		}

		Log.d("MiuraPinPad", String.format("TMS Files: %s - %s", fileCategory.toString(), tmsFileList.toString()));
		Log.d("MiuraPinPad", String.format("PED Files: %s - %s", fileCategory.toString(), fileList.toString()));
		Log.d("MiuraPinPad", String.format("Files To Update: %s", removedArray.toString()));

		if (fileCategory == CardEaseMobileProperties.FileCategory.Configuration) {
			Log.d("MiuraPinPad", String.format("TMS Contactless Files: %s - %s", CardEaseMobileProperties.FileCategory.ConfigurationContactless.toString(), tmsContactlessFileList.toString()));
			Log.d("MiuraPinPad", String.format("Contactless Files To Update: %s", contactlessConfigNames.toString()));
		}
	}

	/**
	 * Drops a .sig file when its base file is not also being updated: ["a.cfg.sig"] becomes empty,
	 * while ["a.cfg", "a.cfg.sig"] stays. The list is changed in place.
	 */
	private ArrayList<String> removeSignedDuplicates(ArrayList<String> fileList, ArrayList<String> sigFileList) {
		for (String sigFileName : sigFileList) {
			// The base name is everything before the first ".sig".
			String regFileName = sigFileName.substring(0, sigFileName.indexOf(".sig"));

			// drop the signature file when its file is not updated
			if (fileList.contains(sigFileName) && fileList.contains(regFileName) == false) {
				fileList.remove(sigFileName);
			}
		}

		return fileList;
	}

	/**
	 * Reads status byte dfae01 from the P2PE status reply. With the high bit set the value selects
	 * an error, reported when PCI P2PE is on, and setup closes with it; otherwise the byte becomes
	 * configFlags, so 0x06 sets bit values 2 and 4, and handleRkiKeyStatus decides the next step.
	 * Without dfae01 nothing happens.
	 */
	void handleP2PECheck(ArrayList<Integer> level1) {
		TlvUtils.LengthValue trasactionLength = TlvUtils.readLength(level1, 1);

		Hashtable<String, ArrayList<Integer>> level2 = TlvUtils.parseTagMap(level1, trasactionLength.getLength() + 1, trasactionLength.getIntValue());

		ArrayList<Integer> statusCheck = level2.get("dfae01");
		if(statusCheck != null) {
			Integer statusValue = statusCheck.get(0);

			if((statusValue & 0x80) == 0x80) {
				CardEaseMobileErrorCode.P2PEErrorCode error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEStatus;

				switch (statusValue) {
					case 129:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEStatusRootCertificate; break;
					case 130:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEStatusProductCertificate; break;
					case 131:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEStatusTerminalCertificate; break;
					case 132:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEStatusKeySigningKey; break;
					case 133:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEStatusInternalError; break;
				}

				if(properties.isPciP2PESupported() == true) {
					ErrorReporter.getInstance().report(error.getCode());
				}
				setState(ProcessState.StateCloseConnection);

				notifyInitialisationCompleted(false, error);
			} else {
				configFlags = new Flags(statusValue);
				setState(ProcessState.StateP2PECheckComplete);
			}
		}
	}

	/**
	 * A second-to-last byte of 0x9F ends setup with the error chosen by the last byte; any other
	 * reply moves on to reading the RKI files.
	 */
	void handleP2PEInitialise(ArrayList<Integer> level1) {
		Integer dataLength = level1.size();
		Integer status = level1.get(dataLength - 2);

		if (status == 0x9F) {
			status = level1.get(dataLength - 1);

			CardEaseMobileErrorCode.P2PEErrorCode error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEInitialise;

			switch (status) {
				case 0xE0:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEInitialiseSystemFileOrCertificateMissing; break;
				case 0xE1:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEInitialiseFailedToGenerateRSAKey; break;
				case 0xE2:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEInitialiseFailedToLoadRSAKey; break;
				case 0xE3:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEInitialiseFailedToCreateRSACertificate; break;
				case 0xE4:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEInitialiseFailedToPrepareOutputFiles; break;
				case 0xE5:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEInitialiseInternalError; break;
			}

			if(properties.isPciP2PESupported() == true) {
				ErrorReporter.getInstance().report(error.getCode());
			}
			setState(ProcessState.StateCloseConnection);

			notifyInitialisationCompleted(false, error);
		} else {
			setState(ProcessState.StateP2PEGetRKIFiles);
		}
	}

	/**
	 * An import failure is only recorded in errorCode; the status is always checked again, and
	 * handleRkiKeyStatus then closes with that error.
	 */
	void handleP2PEImport(ArrayList<Integer> level1) {
		Integer dataLength = level1.size();
		Integer status = level1.get(dataLength - 2);

		if (status == 0x9F) {
			status = level1.get(dataLength - 1);

			CardEaseMobileErrorCode.P2PEErrorCode error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEImport;

			switch (status) {
				case 0xE0:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEImportHSMFileMissing; break;
				case 0xE1:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEImportFailedToValidateHSMcrt; break;
				case 0xE2:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEImportFailedToLoadRSAKey; break;
				case 0xE3:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEImportFailedToValidateTransportKey; break;
				case 0xE4:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEImportFailedToInstallDUKPTKey; break;
				case 0xE5:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEImportFailedToInstallDUKPTInitialKSN; break;
				case 0xE6:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEImportInternalError; break;
			}

			this.errorCode = error;
			if(properties.isPciP2PESupported() == true) {
				ErrorReporter.getInstance().report(error.getCode());
			}
		}

		setState(ProcessState.StateP2PEStatusCheck);
	}

	/**
	 * SelectFile replies outside the two file-reading states, such as during updates, are ignored.
	 */
	private void handleFileGet(ArrayList<Integer> intMessage) {
		if ((currentState != ProcessState.StateP2PEGetFile) && (currentState != ProcessState.StateConfigValidationValidationGetFile))
			return;

		TlvUtils.LengthValue transactionLength = TlvUtils.readLength(intMessage, 1);

		Hashtable<String, ArrayList<Integer>> level2 = TlvUtils.parseTagMap(intMessage, transactionLength.getLength() + 1, transactionLength.getIntValue());

		if (currentState == ProcessState.StateP2PEGetFile) {
			ArrayList<Integer> valueA = level2.get("80");
			if (valueA != null) {
				// Tag 80 holds the file size big-endian, so 01 2C gives 300, read as 252 and 48
				// bytes.
				int dataPortion = 0;
				for (int i = 0; i < valueA.size(); i++) {
					dataPortion = (dataPortion << 8) + valueA.get(i);
				}

				sendChunkedRequests(dataPortion);

				// Queued after the reads so fileIndex advances only once they are done.
				actionQueue.add(new PinPadAction(PinPadAction.ActionType.ActionTypeGetNextP2PEFile));
			}
		} else if (currentState == ProcessState.StateConfigValidationValidationGetFile) {
			ArrayList<Integer> valueA = level2.get("dfa304");
			if (valueA != null) {
				// The hash is kept as hex text for checkFileHashes; the next file is requested
				// even when the tag is missing.
				String fileHash = TlvUtils.toHexString(valueA, valueA.size());

				configFiles.get(configFileIndex).setComputedHash(fileHash, "md5");
			}

			actionQueue.add(new PinPadAction(PinPadAction.ActionType.ActionTypeGetNextConfigValidationFile));
		}
	}

	private void storeFileData(ArrayList<Integer> intMessage) {
		ArrayList<Integer> value = fileDataMap.get(fileNames[fileIndex]);

		if (value != null) {
			// The two trailing status bytes are stripped and the rest appended to the current
			// file's bytes.
			value.addAll(intMessage.subList(0, intMessage.size() - 2));
		} else {
			ArrayList<Integer> temp = new ArrayList<>(intMessage.subList(0, intMessage.size() - 2));

			fileDataMap.put(fileNames[fileIndex], temp);
		}
	}

	/**
	 * Routes a successful transaction reply by its first byte. E2 to E5 carry tags that replace
	 * iccTags, E3 also keeping the raw map for the df28 check; tags without usable terminal
	 * capabilities abort with TerminalConfigurationError. E2 continues with terminal risk
	 * management, E4 goes online, and E3 and E5 route the outcome; card-detail reads finish on E2,
	 * E3 and E4.
	 */
	private void handleTransactionResponse(ArrayList<Integer> intMessage) {
		Integer status = intMessage.get(0);

		Hashtable<String, ArrayList<Integer>> level1F0 = null;

		if ((status == 0xE2) ||
			(status == 0xE3) ||
			(status == 0xE4) ||
			(status == 0xE5)) {

			if (status == 0xE3) {
				level1F0 = new Hashtable<>();
				iccTags = parseTagsWithLookup(intMessage, level1F0);
			} else {
				iccTags = parseTags(intMessage);
			}
			// make sure there aren't any terminal config issues
			if (CardDataUtils.getTerminalCapabilities(iccTags, properties) == null) {
				errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.TerminalConfigurationError);
				checkList.approved = false;
				// The abort's reply then reaches the Abort branch of processResponse.
				actionQueue.add(abortCommand());
				return;
			}
		}

		if ((status == 0xE3) ||
			(status == 0xE5)) {
			checkList.iccOrSwipeRequested = false;
		}

		switch (status) {
		case 0xE2:
			if (checkList.cardDetailsOnly) {
				setState(ProcessState.StateGetCardDetailsComplete);
			} else {
				checkList.terminalRiskManagement = true;
				setState(ProcessState.StateTerminalRiskManagement);
			}
			break;

		case 0xE3:
			if (interfaceType == InterfaceType.Unknown) {
				interfaceType = detectInterfaceType(iccTags);
			}

			// processType is set only before any online attempt, so a reply after going online
			// keeps its type.
			if (checkList.onlineAttempted == false) {
				processType = ProcessType.OfflineApproval;
			}

			if (checkList.cardDetailsOnly) {
				setState(ProcessState.StateGetCardDetailsComplete);
			} else {
				routeAuthorisation(level1F0);
			}
			break;

		case 0xE4:
			if (interfaceType == InterfaceType.Unknown) {
				interfaceType = detectInterfaceType(iccTags);
			}

			processType = ProcessType.Online;

			if (checkList.cardDetailsOnly) {
				setState(ProcessState.StateGetCardDetailsComplete);
			} else {
				if (isAmountConfirmationRequired()) {
					setState(ProcessState.StateAmountConfirmation);
				} else {
					setState(ProcessState.StateOnlineAuthorisation);
				}
			}
			break;

		case 0xE5: {
			if (interfaceType == InterfaceType.Unknown) {
				interfaceType = detectInterfaceType(iccTags);
			}

			if (checkList.onlineAttempted == false) {
				processType = ProcessType.OfflineDecline;
			}

			CardSchemeID cardType = CardDataUtils.getCardScheme(iccTags, "0xdfae57");
			// A contactless offline-declined refund for the two scheme IDs tested gets one online
			// attempt first.
			if (interfaceType == InterfaceType.ContactlessEMV
					&& processType == ProcessType.OfflineDecline
					&& (cardType == CardSchemeID.MasterCard || cardType == CardSchemeID.Maestro)
					&& transactionType == TransactionTypeEnum.REFUND
					&& checkList.refundOnlineAttempted == false) {
				if (isAmountConfirmationRequired()) {
					setState(ProcessState.StateAmountConfirmation);
				} else {
					setState(ProcessState.StateOnlineAuthorisation);
				}
			} else {
				routeTransactionOutcome(intMessage);
			}
			break;
		}
		}
	}

	/**
	 * Decides the route after the pad's final decision, using the host outcome in cardData, FAILED
	 * when absent. With no host answer, offline authorisation support and valid card dates, a sale
	 * that tried online becomes a deferred authorisation, otherwise forced acceptance when no-CVM
	 * refunds are supported. Contactless cards of the tested scheme without deferral fall forward
	 * to chip or swipe.
	 */
	private void routeTransactionOutcome(ArrayList<Integer> level1) {
		//Needed so we don't lose a list of the tag data values
		Hashtable<String, ArrayList<Integer>> level1F0 = new Hashtable<>();
		iccTags = parseTagsWithLookup(level1, level1F0);

		boolean needsAdditionalAuth = false;
		boolean needsForcedAcceptance = false;

		ProcessingOutcome processingOutcome = ProcessingOutcome.FAILED;
		if (cardData != null) {
			processingOutcome = cardData.getResultStatus();
		}

		boolean canConvertHostReferral = (processingOutcome == ProcessingOutcome.FAILED) &&
				properties.isOfflineAuthsSupported() &&
				((interfaceType == InterfaceType.ContactEMV && validateEmvExpiry()) ||
						(interfaceType.isContactless() && validateEmvDates()));

		if (canConvertHostReferral) {
			boolean deferredAuth = properties.isDeferredAuthsSupported() &&
					transactionType == TransactionTypeEnum.SALE &&
					checkList.onlineAttempted == true;
			needsAdditionalAuth = deferredAuth;

			boolean forcedAccept = properties.isNoCvmRefundsSupported() &&
					deferredAuth == false;
			needsForcedAcceptance = forcedAccept;
		}

		//Ask for chip or swipe instead of contactless
		if (interfaceType.isContactless() &&
				CardDataUtils.isMasterCardScheme(iccTags) &&
				needsAdditionalAuth == false) {
			// The tags move to tags so a later abort or cancel can complete with them, and iccTags
			// is cleared for the new read.
			checkList.iccOrSwipeRequested = true;

			tags = iccTags;
			iccTags = null;

			setState(ProcessState.StateICCOrSwipeRequestedByContactless);
			return;
		}

		applyDf28Flags(level1F0);

		if (processingOutcome == ProcessingOutcome.FAILED) {
			checkList.offlineNotification = true;
		}

		// Without deferral or forced acceptance: an APPROVED host result completes as not
		// approved, a decline sends sales to voice referral, refunds need a host answer or offline
		// support, and CANCELLED goes to void.
		if (needsAdditionalAuth == false &&
			needsForcedAcceptance == false) {
			//Need to signal that the transaction is not approved
			if (processingOutcome == ProcessingOutcome.APPROVED) {
				checkList.approved = false;

				setState(ProcessState.StateComplete);
			} else if (processingOutcome == ProcessingOutcome.DECLINED) {
				//If it is a sale we require online referral screen
				if (transactionType == TransactionTypeEnum.SALE) {
					setState(ProcessState.StateVoiceReferral);
				} else {
					//Otherwise we just require complete
					checkList.approved = false;

					setState(ProcessState.StateComplete);
				}
			} else if (transactionType == TransactionTypeEnum.REFUND) {
				//Check if Online auth is enabled
				boolean canDoRefund = processingOutcome != ProcessingOutcome.FAILED || properties.isOfflineAuthsSupported();
				if (!canDoRefund) {
					checkList.approved = false;

					setState(ProcessState.StateComplete);
				} else {
					if (isAmountConfirmationRequired()) {
						setState(ProcessState.StateAmountConfirmation);
					} else if (checkList.signatureRequired == true && checkList.signatureVerified == false) {
						setState(ProcessState.StateSignatureVerification);
					} else if (checkList.offlineNotification == true) {
						setState(ProcessState.StateOfflineNotification);
					} else {
						checkList.approved = true;

						setState(ProcessState.StateOnlineConfirmation);
					}
				}
			} else if (processingOutcome == ProcessingOutcome.CANCELLED) {
				//Do void screen
				setState(ProcessState.StateOnlineVoid);
			} else {
				setState(ProcessState.StateComplete);
			}
		} else {
			// The deferral or forced acceptance runs after any amount confirmation and signature.
			if (needsAdditionalAuth) {
				checkList.deferredAuthorization = true;
			} else if (needsForcedAcceptance) {
				checkList.forcedAcceptance = true;
			}

			if (isAmountConfirmationRequired()) {
				setState(ProcessState.StateAmountConfirmation);
			} else if (checkList.signatureRequired == true && checkList.signatureVerified == false) {
				setState(ProcessState.StateSignatureVerification);
			} else if (checkList.deferredAuthorization) {
				setState(ProcessState.StateDeferredAuthorization);
			} else if (checkList.forcedAcceptance) {
				setState(ProcessState.StateForcedAcceptance);
			}
		}
	}

	//We have some sort of online authorisation.  Route appropriately
	private void routeAuthorisation(Hashtable<String, ArrayList<Integer>> level1F0) {
		//Without a host result and with online auth disabled, just complete
		if ((cardData == null || cardData.getResultStatus() == ProcessingOutcome.FAILED) && properties.isOfflineAuthsSupported() == false) {
			checkList.approved = false;
			checkList.offlineNotification = true;

			setState(ProcessState.StateComplete);

			return;
		} else if (cardData != null && cardData.getResultStatus() == ProcessingOutcome.APPROVED) {
			checkList.approved = false;

			setState(ProcessState.StateComplete);

			return;
		}

		// df28 decides whether a signature is needed; an E3 reply always supplies the map.
		applyDf28Flags(level1F0);

		//Check whether we had an awaiting online auth response
		if (cardData == null || cardData.getResultStatus() == ProcessingOutcome.FAILED) {
			checkList.offlineNotification = true;
		}

		// VOIDED: partial approvals are confirmed automatically after any required signature,
		// confirmed by the merchant, or voided when unsupported.
		if (cardData != null && cardData.getResultStatus() == ProcessingOutcome.VOIDED) {
			if (properties.isPartialApprovalsSupported()) {
				if (properties.isPartialApprovalsAutoconfirmSupported()) {
					if (checkList.signatureRequired == true) {
						setState(ProcessState.StateSignatureVerification);
					} else {
						checkList.approved = true;

						setState(ProcessState.StateOnlineConfirmation);
					}
				} else {
					setState(ProcessState.StatePartialApprovalConfirmation);
				}
			} else {
				setState(ProcessState.StateOnlineVoid);
			}

			return;
		} else if (isAmountConfirmationRequired()) {
			setState(ProcessState.StateAmountConfirmation);
		} else if (checkList.signatureRequired == true && checkList.signatureVerified == false) {
			setState(ProcessState.StateSignatureVerification);
		} else if (checkList.idVerificationRequired == true && transactionType == TransactionTypeEnum.SALE) {
			setState(ProcessState.StateIdVerification);
		} else if (checkList.offlineNotification == true) {
			setState(ProcessState.StateOfflineNotification);
		} else {
			checkList.approved = true;

			setState(ProcessState.StateOnlineConfirmation);
		}
	}

	/**
	 * Sets signatureRequired from the first byte of df28: contactless values other than 2 and 3,
	 * and contact values other than 1, 2 and 4, need a signature when signatures without CVM are
	 * required, so contact 0x05 needs one and 0x02 does not. Refunds may require one regardless,
	 * and a missing df28 always does. The flag is only ever set true here.
	 */
	private void applyDf28Flags(Hashtable<String, ArrayList<Integer>> level1F0) {
		ArrayList<Integer> automaticFormatValue = level1F0.get("df28");
		if (automaticFormatValue != null) {
			Integer offlineReason = automaticFormatValue.get(0);
			if (interfaceType.isContactless()) {
				// offlineReason 2 or 3
				if (offlineReason == null ||
					((offlineReason != 0x02) && (offlineReason != 0x03) && properties.isSignatureCheckRequiredWhenNoCvm())) {
					checkList.signatureRequired = true;
				}
			} else {
				// offlineReason 1 or 2 or 4
				if (offlineReason == null ||
					((offlineReason != 0x01) && (offlineReason != 0x02) && (offlineReason != 0x04) && properties.isSignatureCheckRequiredWhenNoCvm())) {
					checkList.signatureRequired = true;
				}
			}

			if (transactionType == TransactionTypeEnum.REFUND) {
				if (interfaceType.isContactless()) {
					if (properties.isRefundSignatureCheckRequiredForKeyed()) {
						checkList.signatureRequired = true;
					}
				} else {
					if (properties.isRefundSignatureCheckRequiredForInsert()) {
						checkList.signatureRequired = true;
					}
				}
			}
		} else {
			checkList.signatureRequired = true;
		}
	}

    /**
     * 0x0D confirms or starts contactless; 0x1B cancels, declines the gratuity, or completes a
     * fall-forward with the saved tags. Other keys, and keys in other states, are ignored.
     */
    private void handleKeyPress(ArrayList<Integer> data) {
        int key = data.get(0);
        switch (key) {
            case 0x0D:
                if ((currentState == ProcessState.StateStart || currentState == ProcessState.StateContactlessStart) && cardPresent) {
                    setState(ProcessState.StateContactlessStart);
                } else if (currentState == ProcessState.StateAmountConfirmation) {
                    setState(ProcessState.StateAmountConfirmed);
                } else if (currentState == ProcessState.StateStartGratuity) {
                    setState(ProcessState.StateRequestGratuity);
                } else if (checkList.cardDetailsOnly && cardPresent) {
                    setState(ProcessState.StateGetCardDetailsContactlessStart);
                }
                break;
            case 0x1B:
                if (currentState == ProcessState.StateAmountConfirmation) {
                    errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.PinPadUserCancelled);
                    // A contactless cancel aborts the pad and blocks contactless; the Abort reply
                    // then ends the transaction.
                    if (interfaceType.isContactless()) {
                        checkList.contactlessAllowed = false;
                        actionQueue.add(abortCommand());
                    } else {
                        setState(ProcessState.StateTerminate);
                    }
                } else if ((currentState == ProcessState.StateICCOrSwipeRequestedByContactless
                        || currentState == ProcessState.StateICCRequestedByContactless) && tags != null) {

                    completeTransaction();
                } else if (currentState == ProcessState.StateStart || currentState == ProcessState.StateContactlessStart
                        || currentState == ProcessState.StateEmvMsrFallback || currentState == ProcessState.StateICCRequestedByContactless
                        || currentState == ProcessState.StateICCOrSwipeRequestedByContactless
                        || currentState == ProcessState.StateGetCardDetails || currentState == ProcessState.StateGetCardDetailsContactlessStart) {
                    errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.PinPadUserCancelled);
                    setState(ProcessState.StateTerminate);
                } else if (currentState == ProcessState.StateStartGratuity || currentState == ProcessState.StateRequestGratuity) {

                    setState(ProcessState.StateGratuityComplete);
                }
                break;
        }
    }

    /**
     * Tag 48 holds two bytes read as swipe status and card type. In the start, fallback,
     * card-detail and fall-forward states, status 0 with type 0 re-prompts after an insert, type 5
     * handles card data, status 1 counts a failed insert and status 3 handles an inserted card.
     * During contactless start only a swipe (type 5) is taken, as magstripe; other states ignore
     * card status.
     */
    private void handleCardStatusResponse(Hashtable<String, ArrayList<Integer>> data) {
        ArrayList<Integer> value = data.get("48");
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
            case StateICCOrSwipeRequestedByContactless:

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

    /**
     * An inserted card needs the insert interface; with only swipe enabled the cardholder is asked
     * to remove it, and with neither the transaction ends.
     */
    private void handleCardInserted() {

        checkList.insertPending = true;
        if (properties.hasInsertCapability()) {
            interfaceType = InterfaceType.ContactEMV;
            if (checkList.cardDetailsOnly) {
                setState(ProcessState.StateGetCardDetailsStart);
            } else {
                setState(ProcessState.StateCardInserted);
            }
        } else if (properties.hasSwipeCapability() && properties.hasMagstripeSupport()) {
            actionQueue.add(buildCommand(CommandType.DisplayText,
                    MSG_REMOVE_CARD_WITH_CANCEL));
        } else {
            errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
            setState(ProcessState.StateTerminate);
        }
    }

    /**
     * Each failure counts toward the three after which swiping is prompted.
     */
    private void handleInsertFailed() {
        checkList.insertPending = true;

        ++retryCount;
        actionQueue.add(buildCommand(CommandType.DisplayText,
                MSG_REMOVE_CARD_WITH_CANCEL));
    }

    private void promptCardRetry() {
        checkList.insertPending = false;
        if (retryCount >= 3) {
            if (properties.hasSwipeCapability()) {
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

            } else if (properties.hasInsertCapability() && properties.hasSwipeCapability()) {
                actionQueue.add(buildCommand(CommandType.DisplayText,
                        "Please Insert or\nSwipe Card\n\nPress X to cancel"));
            } else if (properties.hasInsertCapability()) {
                actionQueue.add(buildCommand(CommandType.DisplayText,
                        MSG_INSERT_CARD));
            } else if (properties.hasSwipeCapability()) {
                actionQueue.add(buildCommand(CommandType.DisplayText,
                        MSG_SWIPE_CARD));
            }
        }
    }

    private void handleCardDataResponse(Hashtable<String, ArrayList<Integer>> data) {
        ArrayList<Integer> values = data.get("dfae22");
        if (values != null && values.size() > 0) {
            if (CardEaseMobileUtils.isEmptyValue(bytesToString(values))) {
                if (!tryHandleSwipe(data)) {
                    errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                    setState(ProcessState.StateTerminate);
                }
            } else {
                if (properties.hasInsertCapability()) {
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
                } else if (properties.hasSwipeCapability() && properties.hasMagstripeSupport() && !tryHandleSwipe(data)) {

                    errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.EMVInterfaceNotEnabled);
                    setState(ProcessState.StateTerminate);
                }
            }
        }
    }


    private boolean tryHandleSwipe(Hashtable<String, ArrayList<Integer>> data) {
        if (properties.hasSwipeCapability()) {
            ctlvData = data;
            setState(ProcessState.StateCardSwiped);
            return true;
        }

        return false;
    }


    private void handleContactMagCardDetails(Hashtable<String, ArrayList<Integer>> data) {
        ArrayList<Integer> values = data.get("dfae22");
        if (values != null && values.size() > 0) {
            checkList.offline = true;
            ctlvData = data;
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
        TlvUtils.LengthValue lv = TlvUtils.readLength(data, 1);
        iccTags = TlvUtils.parseIccTags(data, lv.getLength() + 1, lv.getIntValue());
    }

    private String extractDeviceId(ArrayList<Integer> data) {

        TlvUtils.LengthValue objectLengthValue = TlvUtils.readLength(data, 1);
        ArrayList<TlvUtils.TlvEntry> entries = TlvUtils.splitEntries(data, objectLengthValue.getLength() + 1, objectLengthValue.getIntValue());
        Log.d("GetDeviceID", entries.toString());
        for (TlvUtils.TlvEntry entry : entries) {
            if (entry.getTag().equalsIgnoreCase("9f1e")) {

                return new String(bytesToString(entry.getValue()));

            }
        }
        return null;
    }

    private MiuraResponse buildCommand(CommandType commandType, String data, boolean partialCommand) {
        switch (commandType) {
            case ResetDevice:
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
            size = STREAM_BLOCK_SIZE;
            if (offset + size > fileDescriptionLength) {
                size = fileDescriptionLength - offset;
            }
            byte[] data = new byte[size];
            for (int i = 0; i < data.length; i++) {
                data[i] = fileData[i + offset];
            }
            actionQueue.add(streamBinaryCommand(offset, size));
            actionQueue.add(data);
        }
    }

    private void sendChunkedRequests(int totalLength) {
        for (int size, offset = 0; offset < totalLength; offset += size) {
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
                properties.findAcquirerIdentifier(properties.getCurrency().getCharCode()),
                getTerminalId(),
                properties.getMerchantCategoryCode(),
                cardData != null ? cardData.getCardSchemeId() : null,
                CardDataUtils.getTransactionDateTime(cardData, transactionDate),
                location,
                transactionResult,
                transactionState,
                null,
                transactionType,
                getMerchantId());

        if (cardData != null) {
            transaction.setTransactionId(cardData.getCardEaseReference());
            transaction.setFlagged(cardData.getResultStatus() == ProcessingOutcome.DECLINED);
        }
        transaction.setSignature(signature);
        if (aborted) {
            transaction.markVoided();
        }

        if (interfaceType == InterfaceType.ContactEMV) {
            transaction.setPaymentMethod(CardEntryType.ICC);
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
                    transaction.setEmvPan(aid.toUpperCase(Locale.US));
                    transaction.setReceiptText(properties.findTerminalIdentifier(aid));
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
                        byte tvr = (byte) (valBytes[0] & 0x3F);
                        byte status = valBytes[2];
                        if (((tvr == 1) || (tvr == 4)) && (status == 2) || ((tvr == 3) || (tvr == 5)) && (status != 1)) {
                            transaction.markCompleted();
                        }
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
                    if (tempAid.startsWith("A000000003")) {
                        transaction.setEmvPan(tempAid.substring(0, 14));
                        transaction.setPaymentMethod(CardEntryType.CONTACTLESS_VISA);
                    } else {
                        transaction.setEmvPan(tempAid.toUpperCase(Locale.US));
                    }
                    transaction.setReceiptText(properties.findTerminalIdentifier(tempAid));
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
                            transaction.markReversed();
                        }
                    }

                } else if (t.getID().equalsIgnoreCase("EncryptedCardDetails")
                        || t.getID().equalsIgnoreCase("0xDFAE04")
                        || t.getID().equalsIgnoreCase("0x5f20")) {
                    continue;
                } else if (t.getID().equalsIgnoreCase("0xdfae57")) {
                    String receiptText = t.getValue();
                    transaction.setReceiptText(properties.findTerminalIdentifier(receiptText));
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
            if (checkList.signatureRequired) {
                if (cardData != null && (cardData.getResultStatus() == ProcessingOutcome.CANCELLED
                        || cardData.getResultStatus() == ProcessingOutcome.VOIDED)) {
                    transaction.markCompleted();
                }
            }
            transaction.setOffline(checkList.offline);
        }
        transaction.setReceiptText(properties.getActiveTerminalId());
        return transaction;
    }
	
	/// <editor-fold defaultstate="collapsed" desc="Response methods">
	private ArrayList<ICCTag> parseTags(ArrayList<Integer> responseData) {
		TlvUtils.LengthValue lengthValue = TlvUtils.readLength(responseData, 1);
		return TlvUtils.parseIccTags(responseData, lengthValue.getLength() + 1, lengthValue.getIntValue());
	}

	private ArrayList<ICCTag> parseTagsWithLookup(ArrayList<Integer> responseData,
	   Hashtable<String, ArrayList<Integer>> lookupData) {
		TlvUtils.LengthValue lengthValue = TlvUtils.readLength(responseData, 1);
		return TlvUtils.parseIccTagsInto(responseData, lengthValue.getLength() + 1, lengthValue.getIntValue(), lookupData);
	}

	private String bytesToString(ArrayList<Integer> bytes) {
		byte[] str = new byte[bytes.size()];
		int i = 0;
		for (int b : bytes) {
			str[i++] = (byte) b;
		}
		return new String(str);
	}
	//// </editor-fold>
	
	//// <editor-fold defaultstate="collapsed" desc="Command methods">
	private MiuraResponse getConfigurationCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.GetConfiguration);
		response.append(0xD0);
		response.append(0x01);
		response.append(0x00);
		response.append(0x00);
		return response;
	}

	private MiuraResponse resetDeviceCommand(Boolean usbMode) {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.ResetDevice);
		response.append(0xD0);
		response.append(0x00);
		if (usbMode) {
			response.append(0x00);
		} else {
			response.append(0x01);
		}
		response.append(0x00);
		return response;
	}

	private MiuraResponse keyboardStatusCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.KeyboardStatus);
		response.append(0xD0);
		response.append(0x61);
		response.append(0x01);
		response.append(0x00);
		return response;
	}

	private MiuraResponse cardStatusCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.CardStatus);
		response.append(0xD0);
		response.append(0x60);
		response.append(0x09);
		response.append(0x00);
		return response;
	}

	private MiuraResponse displayTextCommand(String text, boolean wait, boolean animation) {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.DisplayText);
		response.append(0xD2);
		response.append(0x01);
		if (animation) {
			response.append(0x01);
		} else {
			response.append(0x00);
		}
		if (wait) {
			response.append(0x01);
		} else {
			response.append(0x00);
		}
		response.append(text.length());
		response.appendText(text);
		return response;
	}

	private MiuraResponse displayThreeLinesCommand(String[] lines) {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.DisplayText);
		response.append(0xD2);
		response.append(0x01);
		response.append(0x00);
		response.append(0x81);
		response.append(lines[0].length() + 3 + lines[1].length() + 4 + lines[2].length());
		response.appendText(lines[0]);
		response.append(0xE2);
		response.append(0x9C);
		response.append(0x93);
		response.appendText(lines[1]);
		response.append(0xC2);
		response.append(0x81);
		response.append(0xC2);
		response.append(0x82);
		response.appendText(lines[2]);
		return response;
	}

	private MiuraResponse startTransactionCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.StartTransaction);
		response.append(0xDE);
		response.append(0xD1);
		response.append(0x00);
		response.append(0x00);
		response.append(0x31); //49

		response.append(0xE0);
		response.append(0x2F); //47
		response.append(0x9F);
		response.append(0x02);
		response.append(0x06); //6
		response.append(TlvUtils.hexToBytes(String.format("%012d", Long.parseLong(CardDataUtils.addToNumericString(transactionReference, gratuityAmount)))));

		response.append(0x9A);
		response.append(0x03); //3
		response.append(TlvUtils.hexToBytes(new SimpleDateFormat("yyMMdd", Locale.US).format(new Date())));

		response.append(0x9F);
		response.append(0x21);
		response.append(0x03); //3
		response.append(TlvUtils.hexToBytes(new SimpleDateFormat("HHmmss", Locale.US).format(new Date())));

		response.append(0x9C);
		response.append(0x01); //1
		if (transactionType == TransactionTypeEnum.REFUND) {
			response.append(0x20);
		} else {
			response.append(0x00);
		}
		response.append(0xDF);
		response.append(0xA2);
		response.append(0x03); //3
		response.append(0x01);
		response.append(0x01);
		response.append(0x5F);
		response.append(0x2A);
		response.append(0x02); //2
		response.append(TlvUtils.hexToBytes("0" + properties.getCurrency().getNumericCode()));
		response.append(0x5F);
		response.append(0x36);
		response.append(0x01); //1
		response.append((byte) properties.getCurrency().getExponent());

		response.append(0xDF);
		response.append(0xA2);
		response.append(0x04);
		response.append(0x01);

		response.append(0x01); //1

		response.append(0xDF);
		response.append(0xA2);
		response.append(0x0D); //13
		response.append(0x01); //1
		response.append(getAidSelectionCode());
		return response;
	}

	private int getAidSelectionCode() {
		switch (properties.getUsCommonDebitMode()) {
			case ApplicationSelection:
				return 0x00;
			case CommonAid:
				return 0x01;
			case GlobalAid:
				return 0x02;
			default:
				return 0x00;
		}
	}

	private MiuraResponse startContactlessTransactionCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.StartContactlessTransaction);
		response.append(0xDE);
		response.append(0xC1);
		response.append(0x07);
		response.append(0x00);
		response.append(0x22); //34
		response.append(0xE0);
		response.append(0x20); //32
		response.append(0x9F);
		response.append(0x02);
		response.append(0x06); //6
		response.append(TlvUtils.hexToBytes(String.format("%012d", Long.parseLong(CardDataUtils.addToNumericString(transactionReference, gratuityAmount)))));
		response.append(0x9A);
		response.append(0x03); //3
		response.append(TlvUtils.hexToBytes(new SimpleDateFormat("yyMMdd", Locale.US).format(new Date())));
		response.append(0x9F);
		response.append(0x21);
		response.append(0x03); //3
		response.append(TlvUtils.hexToBytes(new SimpleDateFormat("HHmmss", Locale.US).format(new Date())));
		response.append(0x9C);
		response.append(0x01); //1
		if (transactionType == TransactionTypeEnum.REFUND) {
			response.append(0x20);
		} else {
			response.append(0x00);
		}
		response.append(0x5F);
		response.append(0x2A);
		response.append(0x02); //2
		response.append(TlvUtils.hexToBytes("0" + properties.getCurrency().getNumericCode()));
		response.append(0x5F);
		response.append(0x36);
		response.append(0x01); //1
		response.append((byte) properties.getCurrency().getExponent());
		return response;
	}

	private MiuraResponse continueTransactionCommand() {
		ByteAccumulator newData = null;
		switch (currentState) {
			case StateOnlineAuthComplete: {
				if (cardData.getResultStatus() != ProcessingOutcome.FAILED) {
					AuthorisationEntity entity = cardData.getAuthorisationEntity();
					if (entity != AuthorisationEntity.Acquirer
					   && entity != AuthorisationEntity.CardAcceptor) {
						newData = new ByteAccumulator();
						List<ICCTag> tags = cardData.getIccTags();
						ICCTag tag = null;
						if (tags != null && tags.size() > 0) {
							for (ICCTag tag1 : tags) {
								if ("0x91".compareToIgnoreCase(tag1.getID()) == 0) {
									byte[] bytes = TlvUtils.encodeTag(tag1);
									newData.append(bytes, 0, bytes.length);
								} else if ("IssuerScriptData".compareToIgnoreCase(tag1.getID()) == 0) {
									String tagData = tag1.getValue();
									int offset = 0;
									for (int i = 0; i < tagData.length(); i++) {
										char c = tagData.charAt(i);
										if (c != '0' && c != 'F' && c != 'f') {
											break;
										}
										++offset;
									}
									if (offset < tagData.length()) {
										byte[] bytes = TlvUtils.hexToBytes(tagData.substring(offset));
										newData.append(bytes, 0, bytes.length);
									}
								} else if ("0x8a".compareToIgnoreCase(tag1.getID()) == 0) {
									tag = tag1;
								}
							}
						}
						if (tag == null) {
							String tagData;
							if (cardData.getResultStatus() == ProcessingOutcome.CANCELLED) {
								tagData = "3030";
							} else if (cardData.getResultStatus() == ProcessingOutcome.DECLINED) {
								tagData = "3032";
							} else {
								tagData = "3531";
							}
							tag = new ICCTag("0x8a", tagData);
						}
						byte[] bytes = TlvUtils.encodeTag(tag);
						newData.append(bytes, 0, bytes.length);
					}
				}
				break;
			}
		}
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.ContinueTransaction);
		response.append(0xDE);
		response.append(0xD2);
		response.append(0x00);
		response.append(0x00);
		if (newData != null && newData.length() > 0) {
			byte[] length = TlvUtils.encodeLength(newData.length());
			response.append(length.length + 1 + newData.length());
			response.append(0xE0);
			response.append(length);
			response.append(newData.toByteArray());
		}
		return response;
	}

	private byte[] buildTrmData() {
		String capabilities = CardDataUtils.getTerminalCapabilities(iccTags, properties);
		if (capabilities != null) {
			return TlvUtils.hexToBytes(capabilities);
		}
		return null;
	}

	private MiuraResponse continueTransactionTrmCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.ContinueTransactionTRM);
		boolean useEmptyTrm = transactionType == TransactionTypeEnum.REFUND && properties.isNoCvmRefundsSupported();
		byte[] terminalCapabilities = buildTrmData();
		boolean useTrm = terminalCapabilities != null || useEmptyTrm;
		response.append(0xDE);
		response.append(0xD2);
		response.append(0x00);
		response.append(0x00);

		response.append(useTrm ? 8 : 2);

		response.append(0xE0);

		if (useTrm) {
			response.append(0x06);
			response.append(0x9F);
			response.append(0x33);
			response.append(0x03);
			if (useEmptyTrm) {
				response.append(0xE0);
				response.append(0x08);
				response.append(0xC8);
			} else {
				response.append(terminalCapabilities);
			}
		} else {
			response.append(0x00);
		}
		return response;
	}

	private MiuraResponse selectFileCommand(String fileIds) {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.SelectFile);
		response.append(0x00);
		response.append(0xA4);
		if (currentState == ProcessState.StateConfigUpdateRequired || currentState == ProcessState.StateP2PEImport) {
			response.append(0x01);
		} else if (properties.isPciP2PESupported() && currentState == ProcessState.StateConfigValidationValidationGetFile) {
			response.append(0x80);
		} else {
			response.append(0x00);
		}
		response.append(0x00);
		response.append(fileIds.length());
		response.append(fileIds);
		return response;
	}

	private MiuraResponse setSystemClockCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.SetSystemClock);
		response.append(0xD0);
		response.append(0x10);
		response.append(0x00);
		response.append(0x00);
		response.append(0x0D); //13
		response.append(0xE0);
		response.append(0x0B); //11
		response.append(0x9A);
		response.append(0x03); //3
		response.append(TlvUtils.hexToBytes(new SimpleDateFormat("yyMMdd", Locale.US).format(new Date())));
		response.append(0x9F);
		response.append(0x21); //33
		response.append(0x03); //3
		response.append(TlvUtils.hexToBytes(new SimpleDateFormat("HHmmss", Locale.US).format(new Date())));
		return response;
	}

	private MiuraResponse getSystemClockCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.GetSystemClock);
		response.append(0xD0);
		response.append(0x10);
		response.append(0x00);
		response.append(0x00);
		return response;
	}

	private MiuraResponse p2peStatusCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.P2PEStatus);
		response.append(0xEE);
		response.append(0xE0);
		response.append(0x00);
		response.append(0x00);
		return response;
	}

	private MiuraResponse p2peInitialiseCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.P2PEInitialise);
		response.append(0xEE);
		response.append(0xE1);
		response.append(0x00);
		response.append(0x00);
		return response;
	}

	private MiuraResponse p2peImportCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.P2PEImport);
		response.append(0xEE);
		response.append(0xE2);
		response.append(0x00);
		response.append(0x00);
		return response;
	}

	private MiuraResponse updateBinaryCommand(byte[] buffer, int fileOffset, int pieceLength) {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.UpdateBinary);
		response.append(0x00);
		response.append(0xD6);
		//// (fileOffset & 0x7F0000) >> 16
		response.append(((fileOffset & 0x7F0000) >> 16) | 0x80);
		//// (fileOffset & 0xFF00) >> 8
		response.append((fileOffset & 0xFF00) >> 8);
		response.append(pieceLength + 1);
		//// fileOffset & 0xFF
		response.append(fileOffset & 0xFF);
		for (int i = fileOffset, l = fileOffset + pieceLength; i < l; i++) {
			response.append(buffer[i]);
		}
		return response;
	}

	private MiuraResponse readBinaryCommand(int offset, int pieceLength) {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.ReadBinary);
		response.append(0x00);
		response.append(0xB0);
		//// (offset & 0x7F0000) >> 16
		response.append(((offset & 0x7F0000) >> 16) | 0x80);
		//// (offset & 0xFF00) >> 8
		response.append((offset & 0xFF00) >> 8);
		response.append(0x01);
		//// offset & 0xFF
		response.append(offset & 0xFF);
		response.append(pieceLength);
		return response;
	}

	private MiuraResponse streamBinaryCommand(int startRecord, int endRecord) {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.StreamBinary);
		response.append(0x00);
		response.append(0xD7);
		response.append(0x00);
		response.append(0x00);
		response.append(0x15); //21
		response.append(0xE0);
		response.append(0x13); //19

		response.append(0xDF);
		response.append(0xA3);

		response.append(0x01);
		response.append(0x03);
		//// (startRecord & 0xFF0000) >> 16
		response.append(((startRecord & 0xFF0000) >> 16) & 0xFF);
		//// (startRecord & 0xFF00) >> 8
		response.append(((startRecord & 0xFF00) >> 8) & 0xFF);
		//// startRecord & 0xFF
		response.append((startRecord) & 0xFF);

		response.append(0xDF);
		response.append(0xA3);
		response.append(0x02);

		response.append(0x03); //3
		//// (endRecord & 0xFF0000) >> 16
		response.append(((endRecord & 0xFF0000) >> 16) & 0xFF);
		//// (endRecord & 0xFF00) >> 8
		response.append(((endRecord & 0xFF00) >> 8) & 0xFF);
		response.append((endRecord & 0xFF) & 0xFF);

		response.append(0xDF);
		response.append(0xA3);

		response.append(0x03); //3
		response.append(0x01); //1
		response.append(0x64);
		return response;
	}

	private MiuraResponse getDeviceInfoCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.GetDeviceInfo);
		response.append(0xD0);
		response.append(0x02);
		response.append(0x00);
		response.append(0x00);
		return response;
	}

	private MiuraResponse onlinePinCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.OnlinePin);
		response.append(0xDE);
		response.append(0xD6);
		response.append(0x01);
		response.append(0x00);
		response.append(ctlvData.get("dfae22").size() + 27);

		response.append(0xE0);

		response.append(ctlvData.get("dfae22").size() + 25);

		response.append(0x9F);
		response.append(0x02); //159 2
		response.append(0x06); //6
		response.append(TlvUtils.hexToBytes(String.format("%012d", Long.parseLong(CardDataUtils.addToNumericString(transactionReference, gratuityAmount)))));

		response.append(0x50);
		response.append(0x01); //1
		response.append(0x20);
		response.append(0xDF);
		response.append(0xAE);
		response.append(0x22); //34
		response.append(ctlvData.get("dfae22").size());
		response.append(ctlvData.get("dfae22"));
		response.append(0x5F);
		response.append(0x2A);
		response.append(0x02); //2
		response.append(TlvUtils.hexToBytes("0" + properties.getCurrency().getNumericCode()));
		response.append(0x5F);
		response.append(0x36);
		response.append(0x01); //1
		response.append((byte) properties.getCurrency().getExponent());
		return response;
	}

	private MiuraResponse usbDisconnectCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.UsbDisconnect);
		response.append(0xD0);
		response.append(0xC0);
		response.append(0x00);
		response.append(0x00);
		return response;
	}

	private MiuraResponse abortCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.Abort);
		response.append(0xD0);
		response.append(0xFF);
		response.append(0x00);
		response.append(0x00);
		return response;
	}
	//// </editor-fold>
	
	//// <editor-fold defaultstate="collapsed" desc="Internal methods">
	private String wrapDisplayText(String text) {
		StringBuilder outputText = new StringBuilder();
		StringBuilder nextStringBuilder = new StringBuilder();

		int currentLineCount = 0;
		for (String word : text.split(" ")) {
			for (StringBuilder nextWord = new StringBuilder(word); nextWord.length() > 0 && currentLineCount < MAX_DISPLAY_LINES; ) {
				if (nextStringBuilder.length() > 0) {
					if (nextStringBuilder.length() + 1 + nextWord.length() > DISPLAY_LINE_WIDTH) {
						//// Jump to next row
						if (nextStringBuilder.length() < DISPLAY_LINE_WIDTH) {
							//// centre the row
							int padLength = (DISPLAY_LINE_WIDTH - nextStringBuilder.length()) / 2;
							for (int i = 0; i < padLength; i++) {
								nextStringBuilder.insert(0, " ");
							}
						}
						outputText.append(nextStringBuilder);
						outputText.append("\n");
						nextStringBuilder = new StringBuilder();
						++currentLineCount;
					} else {
						nextStringBuilder.append(" ").append(nextWord);
						break;
					}
				} else if (nextWord.length() > DISPLAY_LINE_WIDTH) {
					nextStringBuilder.append(nextWord.substring(0, DISPLAY_LINE_WIDTH));
					nextWord.delete(0, DISPLAY_LINE_WIDTH);
				} else {
					nextStringBuilder.append(nextWord);
					break;
				}

				if (currentLineCount == MAX_DISPLAY_LINES) {
					//// Too long - need to truncate
					break;
				}
			}
		}

		if (currentLineCount < MAX_DISPLAY_LINES && nextStringBuilder.length() > 0) {
			if (nextStringBuilder.length() < DISPLAY_LINE_WIDTH) {
				//// centre the row
				int padLength = (DISPLAY_LINE_WIDTH - nextStringBuilder.length()) / 2;
				for (int i = 0; i < padLength; i++) {
					nextStringBuilder.insert(0, " ");
				}
			}
			outputText.append(nextStringBuilder);
			outputText.append("\n");
		}
		return outputText.toString();
	}

	private HashMap<String, Boolean> buildKeyLoadMap() {
		HashMap<String, Boolean> loadMap;
		if (callback != null && callback.getResults() != null && callback.getFiles() != null && callback.getFiles().size() > 0 && callback.getResults().size() >= callback.getFiles().size()) {
			loadMap = new HashMap<>();
			String sred = null;
			String pin = null;

			for (String filename : callback.getFiles().keySet()) {
				if (!filename.endsWith(".tr31")) {
					continue;
				}

				if (filename.startsWith("dukpt-sred")) {
					sred = filename;
				} else if (filename.startsWith("dukpt-pin")) {
					pin = filename;
				} else if (pin != null && sred != null) {
					break;
				}
			}

			if (sred != null) {
				loadMap.put(sred, errorCode == null);
			}

			if (pin != null) {
				loadMap.put(pin, errorCode == null);
			}
		} else {
			loadMap = null;
		}
		return loadMap;
	}

	private String getResponseId() {
		if (cardData != null && cardData.getAuthCode() != null) {
			return cardData.getAuthCode();
		}

		return cardholderName;
	}

	private String getTerminalId() {
		if (cardData != null) {
			return cardData.getCardEaseReference();
		}

		return null;
	}

	private String getMerchantId() {
		if (cardData != null) {
			return cardData.getAmount();
		}

		return null;
	}

	private boolean validateCardExpiry() {
		ArrayList<Integer> expiryDateData = ctlvData.get("dfae22");
		String expiryDate = CardEaseMobileUtils.extractExpiryDate(expiryDateData != null && expiryDateData.size() > 0 ? bytesToString(expiryDateData) : null);
		if (expiryDate == null) {
			errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.ExpiryDateMissing);
			return false;
		}

		try {
			CardEaseMobileUtils.checkCardDates(expiryDate, null);
			return true;
		} catch (TransactionException ex) {
			errorCodes.add(ex.getTransactionErrorCode());
			return false;
		}
	}

	private boolean validateEmvExpiry() {
		String expiryDate = null;
		String effectiveDate = null;

		for (ICCTag tag : iccTags) {
			if (tag.getID().equalsIgnoreCase("0x5f24")) {
				expiryDate = tag.getValue();
			} else if (tag.getID().equalsIgnoreCase("0x5f25")) {
				effectiveDate = tag.getValue();
			}

			if (effectiveDate != null && expiryDate != null) {
				break;
			}
		}

		if (expiryDate == null) {
			errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.ExpiryDateMissing);
			return false;
		}

		try {
			CardEaseMobileUtils.checkCardDates(expiryDate, effectiveDate);
			return true;
		} catch (TransactionException ex) {
			errorCodes.add(ex.getTransactionErrorCode());
			return false;
		}
	}
	//// </editor-fold>

	private boolean validateEmvDates() {
		String expiryDate = null;
		String effectiveDate = null;
		String revocationDate = null;

		for (ICCTag tag : iccTags) {
			if (tag.getID().equalsIgnoreCase("0x5f24")) {
				expiryDate = tag.getValue();
			} else if (tag.getID().equalsIgnoreCase("0x5f25")) {
				effectiveDate = tag.getValue();
			} else if (tag.getID().equalsIgnoreCase("0xdfae57") || tag.getID().equalsIgnoreCase("0xdfae6b")) {
				revocationDate = tag.getValue();
			}

			if (effectiveDate != null && expiryDate != null && revocationDate != null) {
				break;
			}
		}

		if (effectiveDate == null && expiryDate == null && revocationDate == null) {
			//// No dates to validate.
			return true;
		}

		if (expiryDate != null) {
			try {
				CardEaseMobileUtils.checkCardDates(expiryDate, effectiveDate);
			} catch (TransactionException ex) {
				errorCodes.add(ex.getTransactionErrorCode());
				return false;
			}
		}

		if (revocationDate != null) {
			String cardExpiryDate = CardEaseMobileUtils.extractExpiryDate(revocationDate);
			if (cardExpiryDate == null) {
				errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.ExpiryDateMissing);
				return false;
			}

			try {
				CardEaseMobileUtils.checkCardDates(cardExpiryDate, null);
			} catch (TransactionException ex) {
				errorCodes.add(ex.getTransactionErrorCode());
				return false;
			}
		}

		return true;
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

    private class MessageReader implements Runnable {

        @Override
        public void run() {

            ArrayList<Integer> fragments = new ArrayList<Integer>();
            MessageType messageType = MessageType.MessageTypeEmpty;
            ArrayList<Integer> message = null;

            while (isReady()) {

                try {
                    ArrayList<Integer> bytes = pinPadConnection.readAvailable();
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

                        if (payloadLength != -1) {

                            int controlCode = fragments.get(1);

                            if (message == null) { // it's a new message
                                message = new ArrayList<Integer>(fragments.subList(3, payloadLength + 3));
                                if ((controlCode & 0x40) == 0x40) {
                                    messageType = MessageType.MessageTypeUnsolicited;
                                } else {
                                    messageType = MessageType.MessageTypeResponse;
                                }
                            } else { // it's a continuation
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

            if (payloadLength >= 1 && payloadLength < 255) {
                if (fragmentSize < payloadLength + 4) {
                    return -1;
                } else {
                    if (xorChecksum(fragments, 3 + payloadLength) != fragments.get(3 + payloadLength)) {
                        return -1;
                    }
                }
            } else {
                return -1;
            }

            return payloadLength;
        }

        int xorChecksum(ArrayList<Integer> toByteArray, int size) {
            int x = 0;
            for (int i = 0; i < size; i++) {
                x ^= toByteArray.get(i);
            }

            return x;
        }
    }

    private class CommandWriter implements Runnable {

        @Override
        public void run() {

            while (true) {
                boolean gotSignal = waitForMessage();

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

                        boolean moreComing = waitForResponse(((MiuraResponse) item).getCommandType());
                        if (!moreComing) {
                            break;
                        }
                    } else if (item instanceof PinPadAction) {
                        handleAction((PinPadAction) item);
                    }
                }
            }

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
                    notifyInitialisationCompleted(false,
                            CardEaseMobileErrorCode.PinpadConfigurationErrorCode.CheckNotComplete);
                } else {
                    if (cardData != null
                            && (cardData.getResultStatus() == ProcessingOutcome.CANCELLED || cardData
                                    .getResultStatus() == ProcessingOutcome.VOIDED)) {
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
        if (!idleTimerSet) {
            return;
        }

        boolean isVerified = verify;

        if (isVerified && properties.isOperatorPinRequiredForVerification() && !checkList.cardRemovalRequested) {
            CardEaseMobileUtils.checkParameter(operatorPin, "voiceReferral");

            // Check operator pin.
            if (!operatorPin.equals(properties.getOperatorPin())) {
                operatorPinAttempts++;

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
            cardData.setAuthCode(voiceReferralNumber);
        }

        checkList.cardHolderVerified = isVerified && !checkList.cardRemovalRequested;

        idleTimerSet = false;
        synchronized (lock) {
            lock.notify();
        }
    }
    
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

    private InterfaceType detectInterfaceType(ArrayList<ICCTag> emvTags) {
        for (ICCTag tag : emvTags) {
            if (tag.getID().equalsIgnoreCase("0xdf30")) {
                return (TlvUtils.hexToBytes(tag.getValue())[1] & 1) == 1 ? InterfaceType.ContactlessEMV
                        : InterfaceType.ContactlessMag;
            }
        }
        
        return InterfaceType.Unknown;
    }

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

    private void handleRkiKeyStatus() {

        if (properties.getRkiKeyAvailable() == CardEaseMobileProperties.RKIKeyAvailableStatus.available) {
            HashMap<String, Boolean> keyStatusMap = buildKeyLoadMap();
            if (keyStatusMap != null) {
                try {
                    keyManager.submitStatus(properties, keyStatusMap, callback);
                } catch (ConnectionException2 e) {
                    // Continue regardless - do what we can.
                }
            }
        }

        if ((configFlags.flags & Flags.FLAG_FOUR) == Flags.FLAG_FOUR && errorCode == null) {

            if (properties.getRkiKeyAvailable() == CardEaseMobileProperties.RKIKeyAvailableStatus.available) {
                try {
                    properties.setRkiKeyAvailable("N");
                    properties.saveSettings(false);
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
            connectionClosing = true;
            setState(ProcessState.StateP2PEInitialise);
        }
    }

    private void runSignatureVerification() {
        Transaction2 transaction = buildTransaction();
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

                sendMessage(cardData.getAmount());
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
        iccTags = tags;
        setState(ProcessState.StateComplete);
    }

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
