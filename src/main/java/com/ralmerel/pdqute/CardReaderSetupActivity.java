/*
 * Pairs this app with a single Bluetooth card reader through the CardEaseMobile SDK: it stores the
 * terminal credentials, then runs the reader check, terminal-management update and connection
 * steps that the SDK reports as needed. On resume it initialises the SDK if that has not happened
 * yet, then refreshes the reader status. The connect and update buttons each start a chain of
 * asynchronous SDK calls, and each listener in the chain starts the next step. The chains end in
 * mainThreadProgressHide, which waits two seconds, hides the progress indicator and re-reads the
 * paired readers to redraw the status views. SDK transaction callbacks are mostly just logged,
 * while signature and voice-referral requests open dialogs that send the user's answer back to the
 * SDK.
 */
package com.ralmerel.pdqute;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellalix.cardeasemobile.CardEaseMobile;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode;
import com.tellalix.cardeasemobile.CardEaseMobileProperties;
import com.tellalix.cardeasemobile.ConfigurationException;
import com.tellalix.cardeasemobile.ConnectionException;
import com.tellalix.cardeasemobile.DeferredAuthorizationReason;
import com.tellalix.cardeasemobile.DeviceRootedException;
import com.tellalix.cardeasemobile.ICardEaseMobileInitialisationListener;
import com.tellalix.cardeasemobile.ICardEaseMobileListener;
import com.tellalix.cardeasemobile.IPinPadCheckListener;
import com.tellalix.cardeasemobile.IPinPadConnectionListener;
import com.tellalix.cardeasemobile.ITmsUpdateListener;
import com.tellalix.cardeasemobile.ProcessUpdate;
import com.tellalix.cardeasemobile.PropertyFormatException;
import com.tellalix.cardeasemobile.ReceiptData;
import com.tellalix.cardeasemobile.StandaloneTransactionResult;
import com.tellalix.cardeasemobile.StorageException;
import com.tellalix.cardeasemobile.TransactionException;
import com.tellalix.cardeasemobile.TransactionResult;
import com.ralmerel.pdqute.db.DaoConfig;
import com.ralmerel.pdqute.service.AnalyticsService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements ICardEaseMobileListener so SDK transaction events arrive here; pin pad check, update
 * and connection events go to the listener fields declared further down instead.
 */
public class CardReaderSetupActivity extends AppCompatActivityExt implements View.OnClickListener, ICardEaseMobileListener {

    private static final String TID = "TERMINAL_ID_PLACEHOLDER";
    private static final String TK = "TRANSACTION_KEY_PLACEHOLDER";
    /**
     * Static, so log calls from every instance of this activity, and from SDK callback threads,
     * share one lock.
     */
    private static Object LoggingLock = new Object();
    private EditText terminalIDField;
    private EditText keyField;
    private EditText nameField;
    private Button connectButton;
    private int mTextColor;
    /**
     * Read once in onCreate from the mis_username config key, then passed to the SDK as the web
     * MIS username by setCemCredentials, in both live and test mode.
     */
    private String misUserName;
    /**
     * Loaded in onResume before onResume first reaches getCardReaders; it colours the title, top
     * bar, reader image and the Connected label.
     */
    private int mPrimaryColor;
    private int mPrimaryColorAlpha;
    private int mLV_Row_AlternateColor;
    private TextView helpLabel;
    private TextView readerNameLabel;
    private Button refreshButton;
    /**
     * True between onResume and onPause. getCardReaders shows its no-reader dialog only while this
     * is set, because it can also be reached from delayed or background callbacks.
     */
    private boolean mRunning;
    /**
     * Shown only while a reader is connected, as decided in getCardReaders.
     */
    private LinearLayout pinView;
    /**
     * Holds the last four characters of the stored terminal ID, set in onCreate.
     */
    private TextView pinLabel;

    public static final String LOGGER_STR = "CardReaderSetupActivity";
    /**
     * Month/day/year with 24-hour time; used only to log when a TMS update finished.
     */
    private DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_reader_setup);

        // All three buttons route to this activity's onClick, which switches on the view ID.
        setOnClick(R.id.connect, this);
        setOnClick(R.id.refresh, this);
        setOnClick(R.id.updateReaderButton, this);

        // These values come from the local config database and prefill the fields; the user can
        // still edit them, and setCemCredentials reads the screen fields, not these stored values.
        DaoConfig config = new DaoConfig();
        String termId = config.getValS("terminal_id", getDb());
        String key = config.getValS("transaction_key", getDb());
        misUserName = config.getValS("mis_username", getDb());
        setTextView(R.id.terminal_id, termId);
        setTextView(R.id.key, key);

        terminalIDField = (EditText) findViewById(R.id.terminal_id);
        keyField = (EditText) findViewById(R.id.key);
        helpLabel = (TextView) findViewById(R.id.helpLabel);
        readerNameLabel = (TextView) findViewById(R.id.cardReaderNameLabel);
        refreshButton = (Button) findViewById(R.id.refresh);
        nameField = (EditText) findViewById(R.id.nameField);
        // Removing the key listener stops typing into the reader name field; its text is set only
        // by getCardReaders.
        nameField.setKeyListener(null);
        connectButton = (Button) findViewById(R.id.connect);
        pinLabel = (TextView) findViewById(R.id.pinLabel);
        pinView = (LinearLayout) findViewById(R.id.pinView);
        // Shows the last four characters, so "12345678" gives "5678". An ID shorter than four
        // characters leaves the label as laid out.
        if (termId.length() >= 4) {
            pinLabel.setText(termId.substring(termId.length() - 4));
        }

        initStyle();
        AnalyticsService.sendAnalytics(this, this.getClass().getSimpleName(), "");
    }

    /**
     * Checks the credentials stored in the database, not the ones on screen. If either the
     * terminal ID or the key is empty, a background login starts through LoginActivity. The
     * callback only returns false, so this method neither waits for nor reacts to the login
     * result.
     */
    public void checkTT(){
        DaoConfig config = new DaoConfig();
        String key = config.getValS("transaction_key", getDb());
        String termId = config.getValS("terminal_id", getDb());
        if(TextUtils.isEmpty(key) || TextUtils.isEmpty(termId) ){
            LoginActivity.runLoginOnBackground(this, getDb(), new OnQueryResult() {
                @Override
                public boolean onQueryResult(boolean success) {
                    return false;
                }
            });
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Set before the SDK work below, so a getCardReaders call from this method is allowed to
        // show its dialog.
        mRunning = true;
        checkTT();
        // Colours are read again on each resume, so config changes made elsewhere appear when the
        // user returns.
        DaoConfig config = new DaoConfig();
        mLV_Row_AlternateColor = config.getValInt("primary_color_alpha", getDb());
        mTextColor = config.getValInt("body_color", getDb());

        mPrimaryColor = config.getValInt("primary_color", getDb());
        mPrimaryColorAlpha = config.getValInt("primary_color_alpha", getDb());


        setTextViewColor(R.id.title, mPrimaryColor);


        setBgColor(R.id.top_bar, mPrimaryColor);


        setTextViewColor(R.id.text1, mTextColor);
        setTextViewColor(R.id.text2, mTextColor);
        setTextViewColor(R.id.text3, mTextColor);

        ((ImageView) findViewById(R.id.cardReaderImage)).setColorFilter(mPrimaryColor);

        try {
            // When initialisation is needed, the reader status is refreshed later by the
            // initialisation listener; otherwise it is refreshed right away.
            if(!CardEaseMobile.isInitialised()){
                initCEM();
                CardEaseMobile.isInitialised();
            }else{
                getCardReaders();
            }

        } catch (Exception e) {
            log("Failed to initialise CardEase Mobile or read card readers");
            Log.e(LOGGER_STR, e.getLocalizedMessage(), e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag stops delayed refreshes from opening the no-reader dialog while the
        // activity is not in front.
        mRunning = false;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.connect:
                connectButtonPushed();
                break;
            case R.id.refresh:
                getCardReaders();
                break;
            // updateReader catches these same two exceptions from updateFromTms itself; anything
            // that reaches here is only printed to the stack trace.
            case R.id.updateReaderButton:
                try {
                    updateReader();
                } catch (DeviceRootedException e) {
                    e.printStackTrace();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                }
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts SDK initialisation. The listener answers the password prompts and, on success,
     * schedules the first reader refresh.
     */
    private void initCEM() {
        CardEaseMobile.initialise(new ICardEaseMobileInitialisationListener() {
            public void newPasswordRequired() {
                requestNewPassword();
            }

            public void passwordRequired(int i) {
                requestEnterPassword();
            }

            // The completion can arrive off the main thread, so the refresh is posted to a Handler
            // on the main looper rather than touching views here.
            public void cemInitialisationCompleted(boolean success, CardEaseMobileErrorCode.StorageErrorCode errorCode) {
                if (success) {
                    log("CardEase Mobile initialised");
                    log("Version: " + CardEaseMobileProperties.getSoftwareVersion() + ", Name: " + CardEaseMobileProperties.getSoftwareVersionName());

                    Handler mainHandler = new Handler(getApplicationContext().getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            getCardReaders();
                        }
                    });
                } else {
                    log("Failed to initialise CardEase Mobile");
                    log(errorCode.toString());
                }
            }
        }, getApplicationContext(), "FAREPAY");
    }


    /**
     * Credentials come from the on-screen fields, not from the database. An empty terminal ID or
     * key saves nothing. Returns false only when the SDK rejects the terminal ID or key.
     */
    private boolean setCemCredentials() {
        String terminalId = getEditText(R.id.terminal_id).getText().toString();
        String transactionKey = getEditText(R.id.key).getText().toString();
        if (TextUtils.isEmpty(terminalId)) {
            mainThreadProgressHide();
            return true;
        }
        if (TextUtils.isEmpty(transactionKey)) {
            mainThreadProgressHide();
            return true;
        }
        log("Using TID: " + terminalId);
        final CardEaseMobileProperties properties = CardEaseMobileProperties.fetch();
        try {
            // The isLive resource picks which set of SDK properties receives the credentials, and
            // it sets live mode to match; each call writes only one of the two sets.
            if(getResources().getBoolean(R.bool.isLive)) {
                properties.setLiveMode(true);
                properties.setLiveWebMISUsername(misUserName);
                properties.setLiveCardEaseTerminalId(terminalId);
                properties.setLiveTransactionKey(transactionKey);
            } else {
                properties.setLiveMode(false);
                properties.setTestWebMISUsername(misUserName);
                properties.setTestCardEaseTerminalId(terminalId);
                properties.setTestTransactionKey(transactionKey);
            }
            // The first paired reader becomes the SDK's pin pad; a paired list of just "R1" sets
            // "R1". connectButtonPushed calls this method only when exactly one reader is paired.
            String[] devices = CardEaseMobile.getInstance().getPairedPinPads();
            if (devices != null && devices.length > 0) {
                properties.setPinPad(devices[0]);
            }

            properties.save();
        } catch (PropertyFormatException e) {
            log("Invalid terminal ID or transaction key");
            mainThreadProgressHide();
            Log.e(LOGGER_STR, e.getLocalizedMessage(), e);
            return false;
        } catch (StorageException e) {
            log("Failed to save CEM credentials");
            mainThreadProgressHide();
            Log.e(LOGGER_STR, e.getLocalizedMessage(), e);
        }


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (properties.getPinPadName() != null) {
                    properties.getPinPadName().length();
                }
            }
        });
        return true;

    }


    /**
     * Both password callbacks from initialisation pass the same fixed value with the application
     * context, so the user is never prompted from here.
     */
    private void requestNewPassword() {

        CardEaseMobile.setPassword("pass", getApplicationContext());
    }

    private void requestEnterPassword() {

        CardEaseMobile.setPassword("pass", getApplicationContext());


    }

    /**
     * If a reader name is stored under pin_pad_name, it is written straight into the SDK
     * properties and no screen opens. Otherwise SelectPinPadActivity starts with request code 1,
     * and onActivityResult here only hands the result to the superclass.
     */
    private void selectPinPadButtonPushed() {
        log("Selecting PINpad");
        DaoConfig config = new DaoConfig();
        final String selectedPin = config.getValS("pin_pad_name", getDb());

        if (!TextUtils.isEmpty(selectedPin)) {
            try {
                CardEaseMobileProperties properties = CardEaseMobileProperties.fetch();
                properties.setPinPad(selectedPin);
                properties.save();
            } catch (Exception e) {
                Logger.logError("select pin pad", e);
            }
            return;
        }
        Intent intent = new Intent(CardReaderSetupActivity.this, SelectPinPadActivity.class);
        startActivityForResult(intent, 1);
    }

    private void connectButtonPushed() {
        // Shown first. Each path below ends in mainThreadProgressHide, either directly or through
        // the listener chain.
        mainThreadProgressShow();
        log("About to connect to PINpad");

        String[] devices = CardEaseMobile.getInstance().getPairedPinPads();

        // Exactly one paired reader is required. Zero readers, or two or more, reset the status
        // views and stop before any credentials are touched; for example, two paired readers show
        // "No Card Reader".
        if (devices.length > 1 || devices.length == 0) {
            refreshButton.setVisibility(View.VISIBLE);
            helpLabel.setVisibility(View.VISIBLE);
            readerNameLabel.setText("No Card Reader");
            nameField.setText("");
            readerNameLabel.setTextColor(Color.BLACK);
            mainThreadProgressHide();
            return;
        }
        // Credentials are saved before any SDK step, so the check, update and connect calls all
        // see the current terminal ID and key. Early returns inside only hide the indicator, and
        // the sequence below still runs unless the terminal ID or key was rejected.
        if (!setCemCredentials()) {
            return;
        }
        // The check comes first because the update step itself can fail with PinPadCheckRequired.
        // If neither a check nor an update is needed, an unconnected reader is connected directly.
        if (CardEaseMobile.getInstance().isPinPadCheckRequired()) {
            performPinPadCheck();
        } else if (CardEaseMobile.getInstance().isUpdateRequired()) {
            performTmsUpdate();
        } else if (!CardEaseMobile.getInstance().isPinPadConnected()) {
            performConnectToPinPad();
        } else {
            mainThreadProgressHide();
            log("PINpad already connected");
        }
    }

    /**
     * pinPadCheck returns at once and its result arrives at pinPadCheckListener; only an exception
     * thrown here ends the sequence in this method.
     */
    private void performPinPadCheck() {
        log("Performing PINpad check");
        try {
            CardEaseMobile.getInstance().pinPadCheck(pinPadCheckListener);
        } catch (ConnectionException e) {
            log("PINpad Check: Failed to connect to PIN pad");
            log("Error: " + e.getPortCommsConnectionErrorCode().getCode());
            mainThreadProgressHide();
        } catch (ConfigurationException e) {
            log("PINpad Check: CardEase Mobile not configured");
            log("Error: " + e.getConfigurationErrorCode().getCode());
            mainThreadProgressHide();
        }
    }

    /**
     * Whether to force the update follows the SDK's own recommendation. On success,
     * tmsUpdateListener goes on to connect.
     */
    private void performTmsUpdate() {
        log("Performing TMS update");
        try {
            boolean forceUpdate = CardEaseMobile.getInstance().isForcedUpdateRecommended();
            CardEaseMobile.getInstance().updateFromTms(tmsUpdateListener, forceUpdate, true);
        } catch (DeviceRootedException e) {
            log("TmsUpdate failed");
            log("TmsUpdate: Rooted device detected");
            Log.e(LOGGER_STR, e.getLocalizedMessage(), e);
            mainThreadProgressHide();
        } catch (ConfigurationException e) {
            // A required check sends control back to performPinPadCheck. If the check succeeds,
            // its listener comes back here whenever the SDK still reports an update as needed. No
            // hide happens in this branch because the check path hides the indicator itself.
            if (e.getConfigurationErrorCode() == CardEaseMobileErrorCode.ConfigurationErrorCode.PinPadCheckRequired) {
                log("TmsUpdate failed");
                log("TmsUpdate: PINpad check required");
                performPinPadCheck();
            } else {
                log("TmsUpdate failed");
                log("TmsUpdate: CardEase Mobile not configured");
                Log.e(LOGGER_STR, e.getLocalizedMessage(), e);
                mainThreadProgressHide();
            }
        }
    }

    /**
     * Listener for updates started by the connect sequence. Unlike tmsUpdateListenerUpdate, it
     * shows no dialog and on success moves straight on to connecting.
     */
    private ITmsUpdateListener tmsUpdateListener = new ITmsUpdateListener() {
        @Override
        public void updateFinished(Date timeCompleted) {
            log("TMS update completed at " + df.format(timeCompleted));
            performConnectToPinPad();
        }

        @Override
        public void updateFailed(CardEaseMobileErrorCode errorCode) {
            log("TMS update failed");
            // Hiding also schedules getCardReaders, so the status views are redrawn two seconds
            // after the failure.
            mainThreadProgressHide();
            log("Error: " + errorCode.getCode());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    };

    /**
     * Continues the connect sequence once the asynchronous check reports. Success goes on to an
     * update if one is still required, otherwise to connecting; failure logs the port error and
     * hides the indicator.
     */
    private IPinPadCheckListener pinPadCheckListener = new IPinPadCheckListener() {
        @Override
        public void checkCompleted(boolean succeeded, CardEaseMobileErrorCode.PortCommsConnectionErrorCode connectionErrorCode) {
            if (succeeded) {
                log("PINpad check completed successfully");
                if (CardEaseMobile.getInstance().isUpdateRequired()) {
                    performTmsUpdate();
                } else {
                    performConnectToPinPad();
                }
            } else {
                log("Error: " + connectionErrorCode.getCode());
                mainThreadProgressHide();
            }
        }
    };


    /**
     * connectToPinPad delivers its results to pinPadConnectionListener. The config writes below
     * run as soon as the call returns, before the listener reports anything, so the connected_*
     * keys record the screen values at request time, not a confirmed connection.
     */
    private void performConnectToPinPad() {
        log("Connecting to PINpad");
        try {
            CardEaseMobile.getInstance().connectToPinPad(pinPadConnectionListener);
            DaoConfig config = new DaoConfig();
            config.putValS("connected_terminal_id", terminalIDField.getText().toString(), getDb());
            config.putValS("connected_transaction_key", keyField.getText().toString(), getDb());
            config.putValS("connected_pin_pad", nameField.getText().toString(), getDb());
            // The redraw scheduled by this hide runs two seconds later and shows whatever
            // isPinPadConnected returns at that moment.
            mainThreadProgressHide();
        } catch (ConfigurationException e) {
            // Both catch branches hide the indicator, but neither writes the connected_* keys,
            // even when the reader is already connected.
            if ((e.getConfigurationErrorCode() == CardEaseMobileErrorCode.ConfigurationErrorCode.PinPadAlreadyConnected)) {
                log("Connect: PINpad already connected");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
                mainThreadProgressHide();
            } else {
                log("Connect: CardEase Mobile not configured");
                log("Error: " + e.getConfigurationErrorCode().getCode());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
                mainThreadProgressHide();
            }
        } catch (ConnectionException e) {
            log("Connect: Failed to connect to PINpad");
            Log.e(LOGGER_STR, e.getLocalizedMessage(), e);
            mainThreadProgressHide();
        }
    }

    /**
     * Connection events are only logged here; the on-screen connected state is redrawn by
     * getCardReaders, not by this listener.
     */
    private IPinPadConnectionListener pinPadConnectionListener = new IPinPadConnectionListener() {
        @Override
        public void connected(boolean connected,
                              CardEaseMobileErrorCode.PortCommsConnectionErrorCode errorCode) {
            if (connected) {
                log("Connected to PINpad");
            } else if (errorCode != null) {
                log("Failed to connect to PINpad");
                log("Error: " + errorCode.getCode());
            }
        }

        @Override
        public void updatingConfiguration() {
            log("Updating PINpad configuration");
        }

        @Override
        public void initialisationCompleted(boolean succeeded, CardEaseMobileErrorCode errorCode) {
            if (succeeded) {
                log("Ready for transactions");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });

            } else if (errorCode != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
                log("Failed to initialise PINpad");
                log("Error: " + errorCode.getCode());
            }
        }

        @Override
        public void rebootingDevice(boolean softwareReboot) {
            if (softwareReboot) {
                log("PINpad rebooting");
            } else {
                log("Manual reboot required");
            }
        }

        @Override
        public void disconnected() {
            log("PINpad disconnected");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    };

    @Override
    public void standaloneTransactionCompleted(
            StandaloneTransactionResult result,
            List<CardEaseMobileErrorCode> errorCodeList) {


        // Each error code is logged first, then the approval outcome and the commit state; when
        // the result is null, only the errors reach the log.
        if (errorCodeList != null && errorCodeList.size() > 0) {
            for (CardEaseMobileErrorCode error : errorCodeList) {
                log("Error: " + error.getCode());
            }
        }

        if (result != null) {
            switch (result.transactionResult()) {
                case Approved:
                    log("Transaction Approved");
                    break;
                case Declined:
                    log("Transaction Declined");
                    break;
                default:
                    break;
            }

            switch (result.state()) {
                case Committed:
                    log("Transaction was committed");
                    break;
                case UnCommitted:
                    log("Transaction is uncommitted");
                    break;
                case Void:
                    log("Transaction was voided");
                    break;
                case UnCommittedVoid:
                    log("Transaction void uncommitted");
                    break;
                default:
                    break;
            }

            // printReceipt writes the receipt text to the log; it does not send it to a printer.
            printReceipt(result);

        }
    }

    @Override
    public void refundCompleted(TransactionResult result, List<CardEaseMobileErrorCode.TransactionErrorCode> errorCodeList) {

    }

    @Override
    public void closeTransactionCompleted(boolean succeeded, String message,
                                          List<CardEaseMobileErrorCode.TransactionErrorCode> errorCodeList) {

    }

    @Override
    public void cardDetails(String acctNumber,
                            String cardExpiry, String cardHolderName, boolean swiped,
                            List<CardEaseMobileErrorCode> errorCodeList) {

    }

    @Override
    public void progressUpdated(ProcessUpdate progressItem) {
        log("Process update: " + processUpdateToString(progressItem));
    }

    @Override
    public void verifyID(boolean allowByPass) {

    }

    @Override
    public void verifySignature(boolean signatureRequired, boolean onPinPad,
                                boolean operatorPinRequired, ReceiptData result) {
        log("Signature check required");
        // Stored on the activity because the signature dialog and its Accept button read this
        // field rather than a parameter.
        this.operatorPinRequired = operatorPinRequired;
        if (onPinPad) {
            log("Digital signature not supported");
            try {
                // Signing on the PIN pad is answered with false straight away, because
                // capturing a digital signature is not supported here.
                CardEaseMobile.getInstance().signatureVerification(false, null);
            } catch (TransactionException e) {
                log("Error: "
                        + e.getTransactionErrorCode().getCode());
            }
        } else if (signatureRequired) {
            requestSignatureCheck();

        }
    }

    /**
     * Shared by both dialogs. Each signature or voice referral callback overwrites it, so a dialog
     * uses the value from the most recent callback.
     */
    private boolean operatorPinRequired = false;

    @Override
    public void voiceReferral(boolean callBack, String phoneNumber,
                              boolean operatorPinRequired) {
        this.operatorPinRequired = operatorPinRequired;
        requestVoiceReferral(phoneNumber);
    }

    @Override
    public void chequeTransactionCompleted(TransactionResult result,
                                           List<CardEaseMobileErrorCode> errorCodeList) {

    }

    @Override
    public void cashTransactionCompleted(TransactionResult result,
                                         List<CardEaseMobileErrorCode> errorCodeList) {

    }

    @Override
    public void testCheckComplete(boolean success,
                                  List<CardEaseMobileErrorCode.TransactionErrorCode> errorCodeList) {

    }

    @Override
    public void forceAcceptance(boolean allowByPass) {

    }

    @Override
    public void deferredAuthorization(boolean allowByPass, boolean batchFull,
                                      DeferredAuthorizationReason result2) {

    }

    @Override
    public void confirmPartialApproval(String availableAmount,
                                       boolean allowByPass) {

    }

    /**
     * The dialog is built inside runOnUiThread because the SDK callback that leads here may arrive
     * on another thread.
     */
    private void requestSignatureCheck() {
        log("Requesting signature check");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        CardReaderSetupActivity.this);
                builder.setTitle("Please check signature.");
                final EditText input = new EditText(CardReaderSetupActivity.this);
                // Without a required PIN the field is not added to the dialog; its text stays
                // empty and Accept passes an empty string as the PIN.
                if (operatorPinRequired) {
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    input.setHint("Operator PIN");
                    builder.setView(input);
                }
                builder.setPositiveButton("Accept",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String opPin = input.getText().toString();
                                // An empty required PIN, an incorrect PIN or an
                                // IllegalArgumentException each open a fresh dialog by calling
                                // this method again. Other transaction errors are only logged, and
                                // no further dialog appears.
                                if (operatorPinRequired
                                        && opPin.length() == 0) {
                                    log("Operator PIN required but not entered");
                                    requestSignatureCheck();
                                    return;
                                }
                                try {
                                    CardEaseMobile.getInstance().signatureVerification(
                                            true, opPin);
                                } catch (TransactionException e) {
                                    if (e.getTransactionErrorCode() == CardEaseMobileErrorCode.TransactionErrorCode.OperatorPinIncorrect) {
                                        log("Incorrect operator PIN");
                                        requestSignatureCheck();
                                    } else {
                                        log("Error: "
                                                + e.getTransactionErrorCode()
                                                .getCode());
                                    }
                                } catch (IllegalArgumentException e) {
                                    log("Invalid operator pin");
                                    requestSignatureCheck();
                                }
                            }
                        });
                // Declining reports a rejected signature with no PIN.
                builder.setNegativeButton("Decline",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    CardEaseMobile.getInstance().signatureVerification(
                                            false, null);
                                } catch (TransactionException e) {
                                    log("Error: "
                                            + e.getTransactionErrorCode()
                                            .getCode());
                                }
                            }
                        });
                builder.show();
            }
        });
    }

    /**
     * Shows the bank number when one is given, and always asks for an authorisation code; the
     * operator PIN is asked for only when the last callback required it.
     */
    private void requestVoiceReferral(final String phoneNumber) {
        log("Requesting voice referral");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        CardReaderSetupActivity.this);
                LinearLayout layout = new LinearLayout(CardReaderSetupActivity.this);
                LinearLayout.LayoutParams parentLayoutParam = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.setLayoutParams(parentLayoutParam);
                layout.setOrientation(LinearLayout.VERTICAL);

                builder.setTitle("Voice Referral");
                TextView phoneNumberText = new TextView(CardReaderSetupActivity.this);
                // A null or empty number falls back to the text without a number.
                if (phoneNumber != null && phoneNumber.length() > 0) {
                    phoneNumberText.setText("Please ring your bank: "
                            + phoneNumber);
                } else {
                    phoneNumberText.setText("Please ring your bank.");
                }
                layout.addView(phoneNumberText);
                // Created in every case so Accept can read it, but added to the layout only when a
                // PIN is required; otherwise its text is empty and is sent as the PIN.
                final EditText operatorPin = new EditText(CardReaderSetupActivity.this);
                operatorPin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                operatorPin.setHint("Operator PIN");
                if (operatorPinRequired) {
                    TextView operatorPinLabel = new TextView(CardReaderSetupActivity.this);
                    operatorPinLabel.setText("Operator PIN:");
                    layout.addView(operatorPinLabel);
                    layout.addView(operatorPin);
                }


                final EditText authCode = new EditText(CardReaderSetupActivity.this);
                authCode.setInputType(InputType.TYPE_CLASS_TEXT);
                authCode.setHint("Auth Code");
                TextView authCodeLabel = new TextView(CardReaderSetupActivity.this);
                authCodeLabel.setText("Authorization Code:");

                layout.addView(authCodeLabel);
                layout.addView(authCode);

                builder.setView(layout);

                builder.setPositiveButton("Accept",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Checks run in order: the PIN first, then the auth code. Each
                                // failed check reopens the dialog with the same phone number
                                // instead of calling the SDK.
                                if (operatorPinRequired && operatorPin.getText().toString().length() == 0) {
                                    log("Operator PIN required but not entered");
                                    requestVoiceReferral(phoneNumber);
                                } else {
                                    String code = authCode.getText().toString();
                                    String opPin = operatorPin.getText().toString();

                                    // An auth code of "" has length 0, so the dialog reopens and
                                    // voiceReferral is never called.
                                    if (code == null || code.length() < 1) {
                                        log("Authorization code required and not entered");
                                        requestVoiceReferral(phoneNumber);
                                        return;
                                    }
                                    try {
                                        CardEaseMobile.getInstance().voiceReferral(true, code, opPin);
                                    } catch (TransactionException e) {
                                        // Only an incorrect PIN or an invalid argument reopens the
                                        // dialog; any other error code is logged and the referral
                                        // gets no further answer from here.
                                        if (e.getTransactionErrorCode() == CardEaseMobileErrorCode.TransactionErrorCode.OperatorPinIncorrect) {
                                            log("Incorrect operator PIN");
                                            requestVoiceReferral(phoneNumber);
                                        } else {
                                            log("Error: " + e.getTransactionErrorCode().getCode());
                                        }
                                    } catch (IllegalArgumentException e) {
                                        log("Invalid auth code or operator PIN entered.");
                                        requestVoiceReferral(phoneNumber);
                                    }
                                }
                            }
                        });
                builder.setNegativeButton("Decline",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Declining sends false with no code and no PIN.
                                    CardEaseMobile.getInstance().voiceReferral(false, null, null);
                                } catch (TransactionException e) {
                                    log("Error: " + e.getTransactionErrorCode().getCode());
                                }
                            }
                        });
                builder.show();
            }
        });
    }

    private void printReceipt(StandaloneTransactionResult result) {
        // A null result, or a result without receipt data, logs nothing.
        if (result != null && result.getReceiptData() != null) {
            log(result.getReceiptData().getPreformattedReceiptText(false));
        }
    }

    private ArrayList<String> logs = new ArrayList<String>();
    final int MAX_LOG = 100;

    /**
     * Held on the static lock, so SDK threads and the UI thread pass messages to Logger.logInfo
     * one at a time.
     */
    private void log(String message) {
        synchronized (LoggingLock) {
            Logger.logInfo(message);
        }
    }

    /**
     * Builds "code: text" for the progress log. For example, 8014 gives "8014: PIN entry started".
     * A null item returns "", and 8038, which has no case, falls to the default.
     */
    private String processUpdateToString(final ProcessUpdate progressItem) {
        String string = "";

        if (progressItem == null) {
            return string;
        }

        string += Integer.toString(progressItem.getCode()) + ": ";

        switch (progressItem.getCode()) {
            case 8001:
                string += "Start transaction";
                break;
            case 8002:
                string += "Online authorisation";
                break;
            case 8003:
                string += "Card entry prompted";
                break;
            case 8004:
                string += "Smart card inserted";
                break;
            case 8005:
                string += "Smart card remove prompted";
                break;
            case 8006:
                string += "Smart card removed";
                break;
            case 8007:
                string += "Card entry bypassed";
                break;
            case 8008:
                string += "Card entry timeout";
                break;
            case 8009:
                string += "Card entry aborted";
                break;
            case 8010:
                string += "Card swiped";
                break;
            case 8011:
                string += "Card swipe error";
                break;
            case 8012:
                string += "Application selection started";
                break;
            case 8013:
                string += "Application selection complete";
                break;
            case 8014:
                string += "PIN entry started";
                break;
            case 8015:
                string += "PIN entry completed";
                break;
            case 8016:
                string += "PIN entry aborted";
                break;
            case 8017:
                string += "PIN entry bypassed";
                break;
            case 8018:
                string += "PIN entry type out";
                break;
            case 8019:
                string += "PIN entry incorrect";
                break;
            case 8020:
                string += "Last PIN entry attempt";
                break;
            case 8021:
                string += "Amount confirmation started";
                break;
            case 8022:
                string += "Amount confirmation completed";
                break;
            case 8023:
                string += "Amount confirmation aborted";
                break;
            case 8024:
                string += "Amount confirmation bypassed";
                break;
            case 8025:
                string += "Amount confirmation timeout";
                break;
            case 8026:
                string += "Signature verification started";
                break;
            case 8027:
                string += "Signature verification completed";
                break;
            case 8028:
                string += "Voice referral started";
                break;
            case 8029:
                string += "Voice referral completed";
                break;
            case 8030:
                string += "Gratuity started";
                break;
            case 8031:
                string += "Gratuity completed";
                break;
            case 8032:
                string += "ID verification started";
                break;
            case 8033:
                string += "ID verification completed";
                break;
            case 8034:
                string += "Forced acceptance started";
                break;
            case 8035:
                string += "Forced acceptance completed";
                break;
            case 8036:
                string += "Partial approval started";
                break;
            case 8037:
                string += "Partial approval completed";
                break;
            case 8039:
                string += "Get card details started";
                break;
            case 8040:
                string += "Get card details completed";
                break;

            default:
                // Unknown codes produce no text at all, not even the code prefix
                string = "";
                break;
        }

        return string;
    }

    /**
     * Shared status refresh, called from onResume, the initialisation listener, the refresh button
     * and each mainThreadProgressHide. It changes views, so callers on other threads post it to
     * the main thread.
     */
    private void getCardReaders() {


        String[] devices = CardEaseMobile.getInstance().getPairedPinPads();

        // Uses the same one-reader rule as connectButtonPushed: zero readers, or two or more, give
        // the "No Card Reader" state.
        if (devices.length > 1 || devices.length == 0) {
            // Only the no-reader branch checks mRunning; the one-reader branch below updates the
            // views even while paused.
            if(mRunning) {
                refreshButton.setVisibility(View.VISIBLE);
                helpLabel.setVisibility(View.VISIBLE);
                readerNameLabel.setText("No Card Reader");
                readerNameLabel.setTextColor(Color.BLACK);
                nameField.setText("");
                pinView.setVisibility(View.INVISIBLE);
                connectButton.setVisibility(View.VISIBLE);

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        CardReaderSetupActivity.this);
                builder.setTitle("No Card reader found, ensure only one card reader is connected via bluetooth and try again");
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.show();
            }
        } else {

            refreshButton.setVisibility(View.INVISIBLE);
            helpLabel.setVisibility(View.INVISIBLE);

            // With one reader, the connection state decides which control shows: when connected,
            // the connect button is hidden and pinView is shown, and when not connected it is the
            // reverse. Both cases show the reader's name.
            if (CardEaseMobile.getInstance().isPinPadConnected() ){
                readerNameLabel.setText("Connected");
                readerNameLabel.setTextColor(mPrimaryColor);
                nameField.setText(devices[0]);
                connectButton.setVisibility(View.INVISIBLE);
                pinView.setVisibility(View.VISIBLE);
            } else {
                readerNameLabel.setText("Not Connected");
                nameField.setText(devices[0]);
                readerNameLabel.setTextColor(Color.BLACK);
                connectButton.setVisibility(View.VISIBLE);
                pinView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Posting through a Handler on the main looper lets SDK callback threads call this method
     * safely for the view.
     */
    private void mainThreadProgressShow() {
        Handler mainHandler = new Handler(getApplicationContext().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showProgress(true);
            }
        });
    }

    /**
     * Hiding and the redraw both wait two seconds. Every call schedules its own hide and its own
     * getCardReaders run.
     */
    private void mainThreadProgressHide() {
        Handler mainHandler = new Handler(getApplicationContext().getMainLooper());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
                getCardReaders();
            }
        }, 2000);
    }

    private void updateReader() throws DeviceRootedException, ConfigurationException {
        // The indicator is shown before the connection check, so the not-connected path below must
        // also hide it.
        mainThreadProgressShow();
        if (!CardEaseMobile.getInstance().isPinPadConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    CardReaderSetupActivity.this);
            builder.setTitle("You must connect a card reader first before updating");
            builder.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.show();
            mainThreadProgressHide();
            return;
        }

        try {
            // Unlike performTmsUpdate, the manual update is always forced, whatever the SDK
            // recommends.
            boolean forceUpdate = true;
            CardEaseMobile.getInstance().updateFromTms(tmsUpdateListenerUpdate, forceUpdate, true);
        } catch (DeviceRootedException e) {
            log("TmsUpdate failed");
            log("TmsUpdate: Rooted device detected");
            Log.e(LOGGER_STR, e.getLocalizedMessage(), e);
            mainThreadProgressHide();
        } catch (ConfigurationException e) {
            // A check started here reports to pinPadCheckListener, so the flow carries on in the
            // connect sequence, which uses tmsUpdateListener and shows no update dialog.
            if (e.getConfigurationErrorCode() == CardEaseMobileErrorCode.ConfigurationErrorCode.PinPadCheckRequired) {
                log("TmsUpdate failed");
                log("TmsUpdate: PINpad check required");
                performPinPadCheck();
            } else {
                log("TmsUpdate failed");
                log("TmsUpdate: CardEase Mobile not configured");
                Log.e(LOGGER_STR, e.getLocalizedMessage(), e);
                mainThreadProgressHide();
            }
        }
    }
    /**
     * Listener for the manual update button. On success it reconnects and then shows a success
     * dialog; on failure it hides the indicator and shows an error dialog.
     */
    private ITmsUpdateListener tmsUpdateListenerUpdate = new ITmsUpdateListener() {
        @Override
        public void updateFinished(Date timeCompleted) {
            // performConnectToPinPad hides the indicator itself, so this path needs no separate
            // hide.
            performConnectToPinPad();
            CardReaderSetupActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            CardReaderSetupActivity.this);
                    builder.setTitle("Update Successful");
                    builder.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    builder.show();
                }
            });
        }

        @Override
        public void updateFailed(CardEaseMobileErrorCode errorCode) {
            log("TMS update failed");
            // This hide also triggers the two-second status redraw, which may run before or after
            // the error dialog appears.
            mainThreadProgressHide();
            log("Error: " + errorCode.getCode());

            CardReaderSetupActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            CardReaderSetupActivity.this);
                    builder.setTitle("Update unsuccesfull - please check your connection");
                    builder.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    builder.show();
                }
            });
        }
    };

    private void setupGui() {

    }
}
