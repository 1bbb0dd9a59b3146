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
import android.util.Log;
import android.util.Pair;
import com.tellalix.ICCTag;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

// Miura pin pad driver over a USB or Bluetooth channel.
class MiuraPinPadDriver extends PinPad {
    private FileResults callback;
    private CardEaseMobileErrorCode errorCode;
    private ArrayList<ConfigFile> configFiles;
    private int configFileIndex;
    private HashMap<String, String> softwareFileHashes;
    private boolean idleMessageScheduled;
    private String transactionReference;
    private CardEaseMobileAmountTypeEnum amountType;
    private long gratuityAmount;
    private String amountText;
    private Location location;
    private TransactionResultEnum transactionResult;
    private Date transactionDate;
    private volatile int operatorPinAttempts;
    private String cardholderName;
    private Pair<Date, Date> dateRange;
    private volatile MessageExchange messageExchange;
    private volatile ProcessState currentState;
    private Hashtable<String, ArrayList<Integer>> ctlvData;
    private String currentDisplayText;
    private String dukptKsn;
    private ArrayList<ICCTag> iccTags;
    private TransactionStateEnum transactionState;
    private boolean requestPending;
    private boolean pinpadReady;
    private boolean connectionClosing = false;
    private Flags configFlags = new Flags();
    private BroadcastReceiver idleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MiuraPinPad", "setIdleMessage awake");
            // Acts only if the message is still scheduled and no transaction has started since, so
            // a late alarm does not overwrite a transaction screen.
            if (isIdleMessageScheduled() && currentState == ProcessState.StateIdle) {
                Log.d("MiuraPinPad", "SENDING IDLE MESSAGE");
                enqueueAction(buildCommand(MiuraResponse.CommandType.DisplayText, wrapDisplayText(properties.getMerchantNameAddress()), true));
            }
        }
    };
    private BroadcastReceiver closeConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MiuraPinPad", "close connection awake");
            // Queues the close only when idle. The receiver then unregisters itself so the alarm
            // acts once.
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
    private final Object disconnectLock = new Object();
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
    private volatile boolean deviceCommsReady;
    private PropertyDatabase offlineTransactionStore;
    private volatile Vector<Object> actionQueue;
    private BaseChannel pinPadConnection;
    private String deviceAddress;
    TmsClient keyManager;

    // Single-slot hand-over of a message between the reader and the writer threads
    private class MessageExchange {
        private Message message;
        private boolean empty = true;
        /**
         * Blocks until a message is in the slot, the connection closes, or an action is queued
         * while device comms are ready. A null return means the slot was still empty when woken,
         * so callers must read null as a cue to check the action queue or the connection, not as a
         * message.
         */
        Message takeMessage() {
            Message taken;
            synchronized (this) {
                // The condition is checked again after every wakeup, so stopWait ends the wait
                // only if one of these conditions has changed; a spurious wakeup just loops.
                while (empty && isReady() && (actionQueue.size() == 0 || !deviceCommsReady)) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }

                if (empty) return null;
                empty = true;
                // Frees a putMessage that is blocked on a full slot.
                notifyAll();
                taken = message;
            }
            return taken;
        }

        /**
         * Blocks while the slot is full, so a message is never overwritten before it is taken.
         * Interrupts are ignored, so only a takeMessage lets this caller continue.
         */
        void putMessage(Message message) {
            synchronized (this) {
                while (!empty) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                empty = false;
                this.message = message;
                Log.d("MiuraPinPad", "Message:setMessage");
                notifyAll();
            }
        }

        /**
         * Wakes every waiter without touching the slot, so takeMessage checks the queue and the
         * connection state again.
         */
        synchronized void stopWait() {
            Log.d("MiuraPinPad", "Message:stopWait");
            notifyAll();
        }
    }



    MiuraPinPadDriver(UsbDevice pinPadDevice, CardEaseMobileProperties properties, Context context, IPinPadCheckListener listener) throws UsbConnectionException {
        super(properties, null, null, context);
        this.checkListener = listener;
        if (pinPadDevice == null || !DeviceNameMatcher.isUsbPosDevice(pinPadDevice)) {
            throw new UsbConnectionException(CardEaseMobileErrorCode.PortCommsConnectionErrorCode.NoDeviceSelected);
        }
        StatusReporter.showStatus(PinPadStatus.CheckingPinPadConfiguration);

        // USB comms are usable as soon as the channel opens, so queued actions reach the writer
        // straight away.
        this.deviceCommsReady = true;
        this.requestFactory = new CardEaseXmlTransactionClient(properties);
        this.offlineTransactionStore = PropertyDatabase.getInstance();
        this.actionQueue = new Vector<>();
        this.errorCodes = new HashSet<>();

        pinPadConnection = new UsbPinPadConnection(pinPadDevice, context, bluetoothListener);
    }

    MiuraPinPadDriver(UsbDevice pinPadDevice, CardEaseMobileProperties properties, IPinPadConnectionListener connectionListener, ICardEaseMobileListener listener, String devicePrefix, Context context) throws UsbConnectionException {
        super(properties, connectionListener, listener, context);
        if (pinPadDevice == null || !DeviceNameMatcher.isUsbPosDevice(pinPadDevice)) {
            throw new UsbConnectionException(CardEaseMobileErrorCode.PortCommsConnectionErrorCode.NoDeviceSelected);
        }
        StatusReporter.showStatus(PinPadStatus.ConnectingToPinPad);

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

    MiuraPinPadDriver(CardEaseMobileProperties properties, IPinPadCheckListener listener) throws BluetoothConnectionException {
        super(properties, null, null, null);
        this.checkListener = listener;
        String deviceName = properties.getPinPadName();
        if (!DeviceNameMatcher.isMiuraDevice(deviceName)) {
            throw new BluetoothConnectionException(CardEaseMobileErrorCode.BluetoothConnectionErrorCode.NoDeviceSelected);
        }
        StatusReporter.showStatus(PinPadStatus.CheckingPinPadConfiguration);

        // Bluetooth starts with comms not ready, and takeMessage holds back queued actions until
        // deviceCommsReady becomes true.
        this.deviceCommsReady = false;
        this.requestFactory = new CardEaseXmlTransactionClient(properties);
        this.offlineTransactionStore = PropertyDatabase.getInstance();
        this.actionQueue = new Vector<>();
        this.errorCodes = new HashSet<>();

        pinPadConnection = new BluetoothPinPadConnection(deviceName, bluetoothListener);
    }

    MiuraPinPadDriver(CardEaseMobileProperties properties, IPinPadConnectionListener connectionListener, ICardEaseMobileListener listener, String devicePrefix, Context context) throws BluetoothConnectionException {
        super(properties, connectionListener, listener, context);
        String deviceName = properties.getPinPadName();
        if (!DeviceNameMatcher.isMiuraDevice(deviceName)) {
            throw new BluetoothConnectionException(CardEaseMobileErrorCode.BluetoothConnectionErrorCode.NoDeviceSelected);
        }
        StatusReporter.showStatus(PinPadStatus.ConnectingToPinPad);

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

    private void onBluetoothConnectResult(boolean success) {
        if (success) {
            connectionOpened = true;
            // Worker threads must start before the first enqueueAction, because startWorkerThreads
            // creates the messageExchange that enqueueAction notifies.
            startWorkerThreads();
            enqueueAction(new PinPadAction(PinPadAction.ActionType.ActionTypeCheckConfiguration));
        } else {
            StatusReporter.showStatus(PinPadStatus.Idle);
            notifyInitialisationCompleted(false, CardEaseMobileErrorCode.BluetoothConnectionErrorCode.ConnectionFailed);
        }
    }

    private void onUsbConnectResult(boolean success) {
        if (success) {
            // Started before the check action is queued, for the same reason as on Bluetooth.
            startWorkerThreads();
            notifyConnected(true, null);
            StatusReporter.showStatus(PinPadStatus.UpdatingPinPad);
            enqueueAction(new PinPadAction(PinPadAction.ActionType.ActionTypeCheckConfiguration));
        } else {
            StatusReporter.showStatus(PinPadStatus.Idle);
            notifyConnected(false, CardEaseMobileErrorCode.PortCommsConnectionErrorCode.ConnectionFailed);
        }
    }

    private void onBluetoothConnectCancelled() {
        if (PinPadTransport.transportType == PinPadTransport.TransportType.Bluetooth) {
            // With comms marked not ready, takeMessage stops handing out queued actions.
            deviceCommsReady = false;
        }

        cancelIdleAlarms();
        StatusReporter.showStatus(PinPadStatus.Idle);
        notifyInitialisationCompleted(false, CardEaseMobileErrorCode.BluetoothConnectionErrorCode.ConnectionFailed);
    }

    private void onUsbConnectCancelled() {
        if (PinPadTransport.transportType == PinPadTransport.TransportType.Bluetooth) {
            deviceCommsReady = false;
        }

        cancelIdleAlarms();
        onConnectionClosed();
    }

    @Override
    void close() {
        Log.d("MiuraPinPad", "close");
        // The disconnect command is sent only on USB, only while the channel is open, and only if
        // the disconnect has not already completed. Otherwise no acknowledgement is awaited.
        if (PinPadTransport.transportType == PinPadTransport.TransportType.Usb && currentState != ProcessState.StateUsbDiconnectComplete && isReady()) {
            enqueueAction(usbDisconnectCommand());
            // Blocks the caller until the disconnect is acknowledged, before releaseResources
            // aborts the channel.
            awaitDisconnectAck();
        }
        releaseResources();
        onConnectionClosed();
    }

    /**
     * pinpadReady is the handshake flag. It is set true here and waited on until another thread
     * sets it false and notifies disconnectLock. The loop covers spurious wakeups and interrupts
     * are ignored, so that flag change is the only way out.
     */
    private void awaitDisconnectAck() {
        synchronized (disconnectLock) {
            pinpadReady = true;
            while (pinpadReady) {
                try {
                    disconnectLock.wait();
                } catch (InterruptedException e) {
                    //do nothing
                }
            }
        }
    }

    @Override
    void cancel() {
        if (PinPadTransport.transportType == PinPadTransport.TransportType.Usb && currentState != ProcessState.StateUsbDiconnectComplete && isReady() && actionQueue != null) {
            enqueueAction(usbDisconnectCommand());
            awaitDisconnectAck();
        }
        releaseResources();
    }

    private void releaseResources() {
        pinPadConnection.abort();
        // cancelIdleAlarms also calls stopWait, which wakes any thread blocked in takeMessage so
        // it checks isReady again.
        cancelIdleAlarms();
    }

    private void cancelIdleAlarms() {
        if (messageExchange != null) {
            messageExchange.stopWait();
        }
        if (alarmManager != null && isIdleMessageScheduled()) {
            alarmManager.cancel(idleMessageIntent);
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That exception is ignored here and below, so cancelling twice does no
            // harm.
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

    @Override
    void startTransaction(String transactionReference, CardEaseMobileAmountTypeEnum amountType, String amount, TransactionTypeEnum transactionType, CardEaseMobileProperties properties) throws ConfigurationException {
        // Only one transaction runs at a time. The refusal goes to the listener, not out as an
        // exception.
        if (currentState != ProcessState.StateIdle) {
            sendTransactionError(CardEaseMobileErrorCode.TransactionErrorCode.UnableToStartPinpadTransaction);
            return;
        }

        try {
            this.properties = properties;
            // A StorageException while refreshing stored values does not stop the transaction.
            this.properties.updateStoredValues((Vector) null);
        } catch (StorageException e) {
            //Do nothing
        }

        // Rebuilt so requests use the properties passed to this call.
        requestFactory = new CardEaseXmlTransactionClient(this.properties);
        this.transactionReference = transactionReference;
        this.amountType = amountType;
        this.amountText = amount;
        this.transactionType = transactionType;
        this.transactionDate = new Date();

        StatusReporter.showStatus(PinPadStatus.ProcessingTransaction);
        enqueueAction(new PinPadAction(PinPadAction.ActionType.ActionTypeStartTransaction));
    }

    @Override
    void getCardDetails(CardEaseMobileProperties properties) {
        if (currentState != ProcessState.StateIdle) {
            Set<CardEaseMobileErrorCode> warnings = new HashSet<CardEaseMobileErrorCode>();
            warnings.add(CardEaseMobileErrorCode.PinpadCommandErrorCode.UnableToStartGetCardDetails);
            sendWarning(null, null, null, false, warnings);
        }

        try {
            this.properties = properties;
            this.properties.updateStoredValues((Vector) null);
        } catch (StorageException e) {
            Set<CardEaseMobileErrorCode> warnings = new HashSet<CardEaseMobileErrorCode>();
            warnings.add(CardEaseMobileErrorCode.PinpadCommandErrorCode.UnableToStartGetCardDetails);
            sendWarning(null, null, null, false, warnings);
        }

        // A card-details read has no amount or reference. "0" and "" fill those fields, and a null
        // date means there is no transaction date.
        transactionReference = "0";
        amountText = "";
        transactionDate = null;

        StatusReporter.showStatus(PinPadStatus.GettingCardDetails);
        enqueueAction(new PinPadAction(PinPadAction.ActionType.ActionTypeGetCardDetails));
    }

    @Override
    void signatureVerification(boolean acceptSignature, String operatorPin) throws TransactionException {
        // Ignored unless a transaction thread is waiting for a merchant decision.
        if (!waitingForMerchant) return;
        if (properties.isSignatureCaptureSupported() && signature == null) {
            // With signature capture on, the signature must be supplied before this call.
            throw new IllegalStateException("CardEaseMobile::signatureVerification Signature was not passed to the API");
        }
        // Operator PIN check, shared by all five merchant-decision methods. operatorPinAttempts is
        // a field, so wrong entries count across calls. While attempts stay below the retry limit,
        // the call sleeps 3 s and throws with waitingForMerchant still true, so the caller can try
        // again. The wrong entry that reaches the limit records OperatorPinIncorrect and turns the
        // decision into a rejection. Example: with 3 retries, the 1st and 2nd wrong PINs throw,
        // and the 3rd rejects the signature.
        if (acceptSignature && properties.isOperatorPinRequiredForVerification() && !checkList.merchantTerminated) {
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
        // A merchant termination forces rejection whatever the merchant chose.
        signatureAccepted = acceptSignature && !checkList.merchantTerminated;
        waitingForMerchant = false;
        checkList.signatureVerificationDone = true;
        // Wakes the transaction thread waiting on lock. The outcome and waitingForMerchant are set
        // first, so that thread sees them.
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    void idVerified(boolean verified, String operatorPin) throws TransactionException {
        if (!waitingForMerchant) return;
        // Same operator PIN retry rule as signatureVerification; termination also forces false.
        if (verified && properties.isOperatorPinRequiredForVerification() && !checkList.merchantTerminated) {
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
        checkList.idVerified = verified && !checkList.merchantTerminated;
        waitingForMerchant = false;
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    void forceAcceptance(boolean accepted, String operatorPin) throws TransactionException {
        if (!waitingForMerchant) return;
        // Same operator PIN retry rule as signatureVerification; termination also forces false.
        if (accepted && properties.isOperatorPinRequiredForVerification() && !checkList.merchantTerminated) {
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
        checkList.forceAccepted = accepted && !checkList.merchantTerminated;
        waitingForMerchant = false;
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    void continueDeferredAuthorization(boolean accepted, String operatorPin) throws TransactionException {
        if (!waitingForMerchant) return;
        // Same operator PIN retry rule as signatureVerification; termination also forces false.
        if (accepted && properties.isOperatorPinRequiredForVerification() && !checkList.merchantTerminated) {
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
        checkList.deferredAuthorizationContinued = accepted && !checkList.merchantTerminated;
        waitingForMerchant = false;
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    void confirmPartialApproval(boolean confirmed, String operatorPin) throws TransactionException {
        if (!waitingForMerchant) return;
        // Same operator PIN retry rule as signatureVerification; termination also forces false.
        if (confirmed && properties.isOperatorPinRequiredForVerification() && !checkList.merchantTerminated) {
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
        checkList.partialApprovalConfirmed = confirmed && !checkList.merchantTerminated;
        waitingForMerchant = false;
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    void displayMessage(String message, int timeout) throws PinpadCommandException {
        if (currentState != ProcessState.StateIdle) {
            throw new PinpadCommandException(CardEaseMobileErrorCode.PinpadCommandErrorCode.InvalidState);
        }
        if (message == null) {
            throw new PinpadCommandException(CardEaseMobileErrorCode.PinpadCommandErrorCode.NullDisplayText);
        }
        // Both "\r\n" and "\n" break lines. split drops trailing empty strings, so trailing
        // newlines do not add to the line count.
        String[] displayLines = message.split("\\r?\\n");
        // Limits are 84 characters, newlines included, and 4 lines. Example: "A\nB\nC\nD\nE" is 9
        // characters but 5 lines, so it is rejected.
        if (message.length() > 84 || displayLines.length > 4) {
            throw new PinpadCommandException(CardEaseMobileErrorCode.PinpadCommandErrorCode.DisplayTextTooLong);
        }
        // Pending idle alarms are cancelled so an older alarm cannot replace this text or close
        // the connection early.
        cancelIdleMessage();
        cancelIdleClose();
        enqueueAction(displayTextCommand(message, true, false));
        // A timeout of 0 or less leaves the text on screen with no idle alarms. The timeout is in
        // milliseconds because it is added to elapsedRealtime. Example: timeout 5000 and
        // connection timeout 30000 restore the idle message after 5 s and queue the close after 35
        // s. A connection timeout of -1 skips the close.
        if (timeout > 0) {
            scheduleIdleMessage(timeout);
            if (properties.getPinPadConnectionTimeout() != -1) {
                scheduleIdleClose(timeout + properties.getPinPadConnectionTimeout());
            }
        }
    }

    @Override
    void setIdle() throws PinpadCommandException {
        if (currentState != ProcessState.StateIdle) {
            throw new PinpadCommandException(CardEaseMobileErrorCode.PinpadCommandErrorCode.InvalidState);
        }
        enqueueAction(new PinPadAction(PinPadAction.ActionType.ActionTypeSetIdle));
    }

    @Override
    void terminateTransaction() throws PinpadCommandException {
        synchronized (lock) {
            // Termination is refused when idle. It is also refused when no live transaction
            // remains (not started, finished or already terminated), unless the driver is in one
            // of the merchant-decision states, where it is still allowed.
            if (currentState == ProcessState.StateIdle ||
                    (!checkList.transactionStarted || checkList.transactionFinished || checkList.merchantTerminated) &&
                    currentState != ProcessState.StateSignatureVerification &&
                    currentState != ProcessState.StateVoiceReferral &&
                    currentState != ProcessState.StateForcedAcceptance &&
                    currentState != ProcessState.StateDeferredAuthorization &&
                    currentState != ProcessState.StateIdVerification &&
                    currentState != ProcessState.StatePartialApprovalConfirmation) {
                throw new PinpadCommandException(CardEaseMobileErrorCode.PinpadCommandErrorCode.InvalidState);
            }
            // Set under lock and followed by notify, so a thread waiting for a merchant decision
            // wakes and sees the termination.
            checkList.merchantTerminated = true;
            waitingForMerchant = false;
            lock.notify();
            enqueueAction(new PinPadAction(PinPadAction.ActionType.ActionTypeMerchantTerminate));
        }
    }

    private void startWorkerThreads() {
        // A new exchange for each connection. Actions left from an earlier session are dropped
        // before the threads start.
        messageExchange = new MessageExchange();
        actionQueue.removeAllElements();
        new Thread(new MessageReader()).start();
        new Thread(new CommandWriter()).start();
    }

    private void scheduleIdleMessage(int delay) {
        idleMessageIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.tellalix.cardeasemobile.gui.idleMessage"), 0);
        // ELAPSED_REALTIME_WAKEUP fires by uptime and wakes the device if it is asleep. The
        // receiver is registered right after, with the same action string as the intent.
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

    private void scheduleIdleClose(int delay) {
        idleCloseIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.tellalix.cardeasemobile.gui.idleClose"), 0);
        // Same alarm scheme as the idle message, with its own action string so the two receivers
        // do not fire on each other's alarm.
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

    private void enqueueAction(Object action) {
        // messageExchange exists only after startWorkerThreads, so actions can be queued only
        // after a successful connection result. stopWait wakes a writer that is blocked in
        // takeMessage on an empty queue.
        actionQueue.add(action);
        messageExchange.stopWait();
    }

    void sendCommand(MiuraResponse command) throws PinPadCommsException {
        Log.d("MiuraPinPad", "sendCommand");
        byte[] bytes = command.getBytes();
        StringBuffer buffer = new StringBuffer();
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            buffer.append(String.format("%02x", bytes[i]));
        }
        logMessage(bytes, false);
        pinPadConnection.write(command.getBytes());
    }

    private class Message {
        private ArrayList<Integer> data;
        private MessageType messageType;

        Message(ArrayList<Integer> data, MessageType messageType) {
            this.data = data;
            this.messageType = messageType;
        }
    }

    enum MessageType {
        MessageTypeEmpty,
        MessageTypeResponse,
        MessageTypeUnsolicited
    }

    private class Flags {
        private static final int FLAG_NONE = 0;
        private static final int FLAG_ONE = 0x01;
        private static final int FLAG_TWO = 0x02;
        private static final int FLAG_FOUR = 0x04;
        int flags;

        Flags(int flags) {
            this.flags = flags;
        }

        Flags() {}
    }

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
    private static final String CANCEL_HINT = "Press X to cancel";
    private static final String PROMPT_INSERT_OR_SWIPE = "Please Insert or\nSwipe Card\n\nPress X to cancel";
    private static final String MSG_INSERT_CARD = "Please Insert Card\n\nPress X to cancel";
    private static final String MSG_SWIPE_CARD = "Please Swipe Card\n\n\nPress X to cancel";
    private static final String MSG_REMOVE_CARD = "Please Remove Card";
    private static final String MSG_REMOVE_CARD_WITH_CANCEL = "Please Remove Card\n\n\nPress X to cancel";
    private static final String MSG_REMOVE_AND_SWIPE_CARD = "Please Remove and\nSwipe Card\n\nPress X to cancel";
    /**
     * Two %s placeholders, filled in order.
     */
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
    /**
     * 1024 * 1024 = 1,048,576.
     */
    private static final int MAX_DATA_LENGTH = 1024 * 1024;
    private static final int DISPLAY_LINE_WIDTH = 21;
    private static final int MAX_DISPLAY_LINES = 3;
    private static final String md5Algorithm = "md5";
    private static final String checkingConfigurationText = "Checking\nConfiguration\n";
    private static final boolean TRACE_ENABLED = false;
    private static final String updatingText = "Updating...\n";
    private static final String[] PROMPTS_INSERT_OR_SWIPE = {"Insert or Swipe Card\nPress ", " for ", "\n\nPress X to cancel"};
    private static final String[] PROMPTS_INSERT_OR_SWIPE_ANOTHER = {"Insert or Swipe Card\nPress ", " for ", " with\nanother card\nPress X to cancel"};
    private static final String[] PROMPTS_INSERT = {"Please Insert Card\nPress ", " for ", "\n\nPress X to cancel"};
    private static final String[] PROMPTS_INSERT_ANOTHER = {"Please Insert Card\nPress ", " for ", " with\nanother card\nPress X to cancel"};
    private static final String[] swipeCardPrompts = {"Please Swipe Card\nPress ", " for ", "\n\nPress X to cancel"};
    private static final String[] PROMPTS_SWIPE_ANOTHER = {"Please Swipe Card\nPress ", " for ", " with\nanother card\nPress X to cancel"};
    private static final String[] PROMPTS_GENERIC = {"Press ", " for ", "\n\n\nPress X to cancel"};
    private static final String[] PROMPTS_GENERIC_ANOTHER = {"Press ", " for ", " with\nanother card\n\nPress X to cancel"};

    private int retryCount;
    private ArrayList<String> cardNames;
    private ArrayList<String> contactConfigNames;
    private ArrayList<String> contactlessConfigNames;
    private int fileIndex;
    private HashMap<String, ArrayList<Integer>> fileDataMap;
    private String[] fileNames = {
            "suggested-iksn.txt",
            "prod-sign.crt",
            "terminal.crt",
            "temp-keyload.crt"};

}
