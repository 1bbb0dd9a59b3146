/*
 * Connects to the pin pad over Bluetooth in two modes that share one path. Both constructors call
 * open, which checks the stored name, sets the status and creates the link with linkListener; the
 * link's result then comes back through onLinkResult. On success the device is saved as the point
 * of interaction and the outcome goes to the connection listener. In check-only mode the link is
 * aborted first and the outcome goes to the check listener. close and cancel both abort the link,
 * and a closed link sets the status to Idle.
 */
package com.tellalix.cardeasemobile;

import android.content.Context;

/**
 * Driver of the Datecs BluePad-50 pin pads (names starting "DBP0"). It holds the Bluetooth link,
 * the pin pad check and the connection; the device's command set for display and card
 * transactions is not known here, so those report an unsupported command or a terminal that is
 * not ready.
 */
class Bluepad50PinPad extends PinPad {

    /**
     * Null until open has created the link, which is why cancel and isReady test for null first.
     */
    private BaseChannel pinPadConnection;

    /**
     * True for the check-only driver, which closes the link once the device is recorded.
     */
    private final boolean checkOnly;

    private final ConnectionCallback linkListener = new ConnectionCallback() {
        @Override
        public void onConnectResult(boolean success) {
            onLinkResult(success);
        }

        @Override
        public void onClosed() {
            PinPadStatusReporter.setStatus(PinPadStatus.Idle);
            // The check-only constructor passes no connection listener to the superclass, so a
            // closed link is reported as a disconnection only in connect mode.
            if (!checkOnly) {
                notifyDisconnected();
            }
        }
    };

    Bluepad50PinPad(CardEaseMobileProperties properties, IPinPadConnectionListener connectionListener,
                    ICardEaseMobileListener listener, Context context) throws BluetoothConnectionException {
        super(properties, connectionListener, listener, context);
        checkOnly = false;
        open(PinPadStatus.ConnectingToPinPad);
    }

    Bluepad50PinPad(CardEaseMobileProperties properties, IPinPadCheckListener listener) throws BluetoothConnectionException {
        super(properties, null, null, null);
        // The check listener is stored before open creates the link, so it is already in place
        // when the link reports its result.
        this.checkListener = listener;
        checkOnly = true;
        open(PinPadStatus.CheckingPinPadConfiguration);
    }

    private void open(PinPadStatus status) throws BluetoothConnectionException {
        String deviceName = properties.getPinPadName();
        // The name is checked before any status change, so a bad name leaves the status untouched.
        // It throws BluetoothConnectionErrorCode.NoDeviceSelected (3105), which the exception's
        // getBluetoothConnectionErrorCode returns.
        if (!DeviceNameMatcher.isDbpDevice(deviceName)) {
            throw new BluetoothConnectionException(CardEaseMobileErrorCode.BluetoothConnectionErrorCode.NoDeviceSelected);
        }
        PinPadStatusReporter.setStatus(status);
        // Each open starts a new, empty error code set.
        this.errorCodes = new java.util.HashSet<CardEaseMobileErrorCode>();
        pinPadConnection = new BluetoothPinPadConnection(deviceName, linkListener);
    }

    /**
     * The device is recorded as the point of interaction, its serial number being the part of
     * its name after "DBP0".
     */
    private void onLinkResult(boolean success) {
        // A failed link reports the port comms ConnectionFailed (3001), not the Bluetooth constant
        // of the same name (3103), to whichever listener the mode uses.
        if (!success) {
            PinPadStatusReporter.setStatus(PinPadStatus.Idle);
            if (checkOnly) {
                notifyCheckCompleted(false, CardEaseMobileErrorCode.PortCommsConnectionErrorCode.ConnectionFailed);
            } else {
                notifyConnected(false, CardEaseMobileErrorCode.PortCommsConnectionErrorCode.ConnectionFailed);
            }
            return;
        }
        pointOfInteraction.setMake("Datecs");
        pointOfInteraction.setModel("BluePad-50");
        // Reads the name again from properties, so it must still be the one open accepted; for
        // example "DBP0123456" gives the serial number "123456".
        pointOfInteraction.setSerialNumber(properties.getPinPadName().substring(4));
        try {
            properties.setPointOfInteraction(pointOfInteraction);
            properties.saveSettings(false);
        } catch (StorageException e) {
            // A failed save is only printed, and the connection is still reported below as
            // successful.
            e.printStackTrace();
        }
        PinPadStatusReporter.setStatus(PinPadStatus.Idle);
        if (checkOnly) {
            // In check-only mode the link is dropped once the device is recorded, before the check
            // listener hears of success.
            pinPadConnection.abort();
            notifyCheckCompleted(true, null);
        } else {
            // Connect mode reports the connection first and then initialisation, both as
            // successful, since this driver has no further set-up step.
            notifyConnected(true, null);
            notifyInitialisationCompleted(true, null);
        }
    }

    @Override
    void close() {
        // Closing does nothing beyond cancel: it aborts the link if there is one.
        cancel();
    }

    @Override
    void cancel() {
        if (pinPadConnection != null) {
            pinPadConnection.abort();
        }
    }

    @Override
    boolean isReady() {
        return pinPadConnection != null && pinPadConnection.isOpen();
    }

    @Override
    void initialise(CardEaseMobileProperties properties) {
        // Only swaps the stored properties; the open link and the recorded device are left as they
        // are.
        this.properties = properties;
    }

    @Override
    void displayMessage(String message, int duration) throws PinpadCommandException {
        throw new PinpadCommandException(CardEaseMobileErrorCode.PinpadCommandErrorCode.UnsupportedCommand);
    }

    @Override
    void startPinEntry() throws PinpadCommandException {
        throw new PinpadCommandException(CardEaseMobileErrorCode.PinpadCommandErrorCode.UnsupportedCommand);
    }

    @Override
    void finishTransaction() throws PinpadCommandException {
        throw new PinpadCommandException(CardEaseMobileErrorCode.PinpadCommandErrorCode.UnsupportedCommand);
    }

    @Override
    void startTransaction(String amount, CardEaseMobileAmountTypeEnum amountType, String paymentType,
                          TransactionTypeEnum type, CardEaseMobileProperties properties) {
        // The type is stored before the error is sent; every call then reports
        // TerminalNotReadyError (5057), whatever the amount or type.
        this.transactionType = type;
        sendTransactionError(CardEaseMobileErrorCode.TransactionErrorCode.TerminalNotReadyError);
    }

    /**
     * No transaction ever runs on this driver, so the results of one have nothing to act on.
     */
    @Override
    void completeTransaction(boolean transactionSuccessful, String responseData) {
    }

    @Override
    void handleCardResponse(boolean cardHolderVerified, String sigData, String cardRef) {
    }

    @Override
    boolean verifySignature(Signature signature) {
        return false;
    }

    @Override
    void onAuthorisationResult(boolean transactionSuccessful, String resultData) {
    }

    @Override
    void onVoidResult(boolean transactionSuccessful, String resultData) {
    }

    @Override
    void onPinEntryResult(boolean success, String pinBlock) {
    }

    @Override
    void onRefundResult(boolean transactionSuccessful, String responseData) {
    }
}
