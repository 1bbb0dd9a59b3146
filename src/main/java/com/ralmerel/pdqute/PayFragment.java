/*
 * Drives the payment screen: it shows whether a card reader and a receipt printer are connected,
 * and it enables payment only when the card reader SDK is initialised and a PIN pad is connected.
 * On each resume it checks the printer, loads theme colours and stored settings, may start offline
 * processing, and either initialises the CardEase Mobile SDK or rechecks the paired PIN pads.
 * Connecting the card reader is a chain of asynchronous SDK steps: credentials are saved, then a
 * PIN pad check, a TMS update and the connect run as needed, each listener starting the next. The
 * fragment also acts as the SDK's transaction listener, showing signature and voice referral
 * dialogs and result messages. The Boolean `requestAutoConnect` is shared by both printer status
 * paths and limits them to one automatic printer connect.
 */
package com.ralmerel.pdqute;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellalix.cardeasemobile.CardEaseMobile;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode;
import com.tellalix.cardeasemobile.CardEaseMobileProperties;
import com.tellalix.cardeasemobile.ConfigurationException;
import com.tellalix.cardeasemobile.ConnectionException;
import com.tellalix.cardeasemobile.Currency;
import com.tellalix.cardeasemobile.DeferredAuthorizationReason;
import com.tellalix.cardeasemobile.DeviceRootedException;
import com.tellalix.cardeasemobile.ICardEaseMobileInitialisationListener;
import com.tellalix.cardeasemobile.ICardEaseMobileListener;
import com.tellalix.cardeasemobile.IPinPadCheckListener;
import com.tellalix.cardeasemobile.IPinPadConnectionListener;
import com.tellalix.cardeasemobile.ITmsUpdateListener;
import com.tellalix.cardeasemobile.PaymentMethod;
import com.tellalix.cardeasemobile.ProcessUpdate;
import com.tellalix.cardeasemobile.PropertyFormatException;
import com.tellalix.cardeasemobile.ReceiptData;
import com.tellalix.cardeasemobile.StandaloneTransactionResult;
import com.tellalix.cardeasemobile.StorageException;
import com.tellalix.cardeasemobile.TransactionException;
import com.tellalix.cardeasemobile.TransactionResult;
import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.ralmerel.pdqute.db.DaoConfig;
import com.ralmerel.pdqute.service.HaleService;
import com.ralmerel.pdqute.service.OfflineProcessingService;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the CardEase Mobile listener interface, so every callback in it must be overridden,
 * including the ones whose bodies are empty. The click listener handles the four views registered
 * in onCreateView.
 */
public class PayFragment extends FragmentExt3 implements View.OnClickListener, ICardEaseMobileListener {
    /**
     * Static, so log lines from SDK callback threads and the UI thread are written one at a time
     * across all instances of this fragment.
     */
    private static Object LoggingLock = new Object();
    /**
     * Tag passed to the Android `Log.e` calls in the SDK setup and connect steps.
     */
    public static final String LOGGER_STR = "CardReaderSetupActivity";
    private static final String TID = "YOUR_TERMINAL_ID";
    private static final String TK = "YOUR_TRANSACTION_KEY";
    private View mRootView;
    private Button payButton;
    private Button connectCardButton,connectPrinterButton;
    private TextView helpLabel;
    private TextView cardConnectedLabel,printerConnectedLabel;
    /**
     * Used only by the TMS update listener, to log the finish time as month/day/year with a
     * 24-hour time.
     */
    private DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    /**
     * Created in onCreate, so it posts to the thread that ran onCreate. The delayed progress hide,
     * the message auto-hide and the post-initialisation reader check all rely on it, so it must
     * exist before onResume runs.
     */
    private Handler mainHandler;
    private String misUserName;
    /**
     * Set by the SDK's voiceReferral and verifySignature callbacks, then read by the dialogs they
     * open to decide whether an operator PIN field is shown and must be filled in.
     */
    private boolean operatorPinRequired = false;
    /**
     * Reloaded from the config table on every resume. `mPrimaryColor` tints the buttons and the
     * "Connected" labels.
     */
    private int mLV_Row_AlternateColor, mTextColor, mPrimaryColor, mPrimaryColorAlpha, mSecondaryColorAlpha;
    private static final String BUNDLE_PRINTER_AUTO_CONNECT="printer_auto_connect";
    /**
     * Three states: null means no automatic printer connect has been tried yet, true means one is
     * under way, and false means it is finished or no longer wanted. It is boxed so that null can
     * be stored, and it survives recreation through onSaveInstanceState.
     */
    private Boolean requestAutoConnect=null;
    /**
     * Attaches the caller's bundle as the fragment arguments.
     */
    public static PayFragment newInstance(Bundle args) {

        PayFragment fragment = new PayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. It is bound only when
     * the taximeter mode is on.
     */
    private HaleService haleService;

    /**
     * As soon as the binding completes, the printer status is checked. In taximeter mode that
     * calls checkConnect on the service.
     */
    private final ServiceConnection haleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            haleService = ((HaleService.HaleServiceBinder) binder).getService();
            checkPrinterStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            haleService = null;
        }
    };

    /**
     * Handles printer status in taximeter mode. It reads the event type and value extras of
     * "bt_device_event" broadcasts and applies the same three-state logic as checkPrinterStatus,
     * except that the automatic connect goes through the service.
     */
    private BroadcastReceiver haleServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "bt_device_event":
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        String eventType = extras.getString("com.ralmerel.pdqute.service.event.type");
                        switch (eventType) {
                            case "connection_status":
                                String eventValue = extras.getString("com.ralmerel.pdqute.service.event.value");
                                // An empty or missing value leaves the labels and
                                // `requestAutoConnect` unchanged.
                                if (!TextUtils.isEmpty(eventValue)) {
                                    // Only a prefix match is needed, so any value beginning with
                                    // "connected" counts as connected.
                                    if (eventValue.startsWith("connected")) {
                                        printerConnectedLabel.setText("Connected");
                                        printerConnectedLabel.setTextColor(mPrimaryColor);
                                        connectPrinterButton.setEnabled(false);
                                        requestAutoConnect = false;
                                    } else if (requestAutoConnect == null) {
                                        requestAutoConnect = true;
                                        printerConnectedLabel.setText("Connecting...");
                                        printerConnectedLabel.setTextColor(Color.BLACK);
                                        connectPrinterButton.setEnabled(false);
                                        haleService.connectDevice();
                                    } else {
                                        requestAutoConnect = false;
                                        printerConnectedLabel.setText("Not Connected");
                                        printerConnectedLabel.setTextColor(Color.BLACK);
                                        connectPrinterButton.setEnabled(true);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(BUNDLE_PRINTER_AUTO_CONNECT,requestAutoConnect);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
        // A fresh start has no saved state, so `requestAutoConnect` keeps its initial null.
        if(savedInstanceState!=null){
            requestAutoConnect=(Boolean)savedInstanceState.getSerializable(BUNDLE_PRINTER_AUTO_CONNECT);
        }
        this.mainHandler = new Handler();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is inflated once per fragment instance. Later calls return the same tree,
        // so the button and label fields found below keep pointing at views on screen.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_pay, container, false);
            this.setContent(this.mRootView);
            // Registers this fragment as the click listener for the payment, card reader, printer
            // and message views.
            this.setOnClick(R.id.takePaymentButton,this);
            this.setOnClick(R.id.connect_card,this);
            this.setOnClick(R.id.connect_printer,this);


            this.setOnClick(R.id.message,this);

            payButton = (Button) this.mRootView.findViewById(R.id.takePaymentButton);
            connectCardButton = (Button) this.mRootView.findViewById(R.id.connect_card);
            helpLabel = (TextView) this.mRootView.findViewById(R.id.helpLabel);
            cardConnectedLabel = (TextView) this.mRootView.findViewById(R.id.cardConnectedLabel);
            connectPrinterButton=(Button)this.mRootView.findViewById(R.id.connect_printer);
            printerConnectedLabel=(TextView)this.mRootView.findViewById(R.id.printerLabel);
            // INVISIBLE rather than GONE keeps the view's layout space, so the rest of the layout
            // doesn't shift in FAREPAY mode.
            if (getType() == PDQuteAppCommon.APP_TYPE.FAREPAY) {
                this.mRootView.findViewById(R.id.amex).setVisibility(View.INVISIBLE);
            }


        }
        return mRootView;
    }

    /**
     * Reads the stored transaction key and terminal id. When either is null or empty it starts
     * LoginActivity's background login with this database, and the callback returns false without
     * acting on the outcome.
     */
    public void checkTT(){
        //checking terminal id and transaction key
        DaoConfig daoConfig = new DaoConfig();
        String transaction_key = daoConfig.getValS("transaction_key", getDatabase());
        String terminal_id = daoConfig.getValS("terminal_id", getDatabase());
        if (TextUtils.isEmpty(transaction_key) || TextUtils.isEmpty(terminal_id)) {
            LoginActivity.runLoginOnBackground(getActivity(), getDatabase(), new OnQueryResult() {
                @Override
                public boolean onQueryResult(boolean success) {
                    return false;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Taximeter mode gets printer status from the bound HaleService through local broadcasts.
        // Otherwise the printer is polled directly over StarIO. The receiver registered here and
        // the service bound here are released in onPause under the same condition.
        if(this.usesTaximeter()) {
            Intent i = new Intent(getContext(), HaleService.class);
            // With BIND_AUTO_CREATE the service is created if it isn't running. The status check
            // then happens in onServiceConnected rather than here.
            getActivity().bindService(i, haleServiceConnection, Context.BIND_AUTO_CREATE);

            IntentFilter eventFilter = new IntentFilter();
            eventFilter.addAction("bt_device_event");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(haleServiceReceiver, eventFilter);
        }else{
            checkPrinterStatus();
        }

        initStyle();
        checkTT();
        DaoConfig daoConfig = new DaoConfig();
        try {
            long now=new Date().getTime();
            // A missing timestamp reads back as 0, so the first resume starts processing. The
            // limit is 1000 * 60 * 3 = 180000 ms. For example, a last run at 10:00:00 with a
            // resume at 10:04:00 gives 240000 ms, so processing starts.
            long l=daoConfig.getValIDefaultValue("offline_processing",getDb(),0L);
            long diff=now-l;
            if(diff>(1000*60*3)){
                Logger.logInfo("--- startOfflineProcessing");
                // The timestamp is stored before the service is started. If the start throws, the
                // next attempt still waits for the three-minute window.
                daoConfig.putValI("offline_processing",now,getDb());

                OfflineProcessingService.startOfflineProcessing(getActivity());
            }
        }catch (Exception e){
            Logger.logError("Offline processing",e);
        }

        daoConfig.getValS("terminal_id", getDatabase());
        daoConfig.getValS("transaction_key", getDatabase());
        this.misUserName = daoConfig.getValS("mis_username", getDatabase());

        DaoConfig daoConfig2 = new DaoConfig();

        mLV_Row_AlternateColor = daoConfig2.getValInt("primary_color_alpha", getDatabase());
        mTextColor = daoConfig2.getValInt("body_color", getDatabase());
        mPrimaryColor = daoConfig2.getValInt("primary_color", getDatabase());
        mPrimaryColorAlpha = daoConfig2.getValInt("primary_color_alpha", getDatabase());
        mSecondaryColorAlpha = daoConfig2.getValInt("secondary_color_alpha", getDatabase());

        // SRC_ATOP tints the button backgrounds with the primary colour. It is reapplied on every
        // resume because the colours are reread each time.
        connectCardButton.getBackground().setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_ATOP);

        connectPrinterButton.getBackground().setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_ATOP);
        payButton.getBackground().setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_ATOP);

        setTextColor(R.id.title,mPrimaryColor);
        setTextColor(R.id.title2,mPrimaryColor);
        cardConnectedLabel.setTextColor(mTextColor);

        setTextColor(R.id.printerLabel,Color.BLACK);

        try {

            // initCEM is asynchronous. Until its completion callback posts getCardReaders, the
            // label shows "Not Connected" and the pay button is dimmed. An SDK that is already
            // initialised goes straight to the reader check.
            if (!CardEaseMobile.isInitialised()) {
                this.initCEM();
                cardConnectedLabel.setText("Not Connected");
                cardConnectedLabel.setTextColor(Color.BLACK);
                // Alpha only dims the button, and it stays clickable. payPressed does its own
                // initialisation and connection check.
                payButton.setAlpha(0.3f);
            } else {
                getCardReaders();
            }
        }catch(Exception e){
            Logger.logError("Card reader state", e);
        }
    }

    @Override
    public void onPause() {
        // Mirrors onResume: the receiver is unregistered and the service unbound only in taximeter
        // mode, which is the only mode that registered and bound them.
        super.onPause();

        if(this.usesTaximeter()) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(haleServiceReceiver);
            getActivity().unbindService(haleServiceConnection);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            // onActivityResult doesn't act on these request codes. The status refresh happens in
            // onResume when the fragment comes back into view.
            case R.id.takePaymentButton:
                this.payPressed();
                break;
            case R.id.connect_card:
                Intent intent = new Intent(getActivity(), CardReaderSetupActivity.class);
                startActivityForResult(intent,2001);
                break;
            case R.id.connect_printer:
                Intent intent2 = new Intent(getActivity(), PrinterSetupActivity.class);
                startActivityForResult(intent2,2002);
                break;
            // Tapping the message hides it early. The pending auto-hide still runs later and just
            // hides it again.
            case R.id.message:
                setVisibility(R.id.message,false);
                break;
        }
    }

    /**
     * Opens the payment activity only when the SDK is initialised and a PIN pad is connected.
     * Otherwise the tap does nothing and shows no message.
     */
    private void payPressed() {

        CardEaseMobile.getInstance();
        if(CardEaseMobile.isInitialised())
        {
            if(CardEaseMobile.getInstance().isPinPadConnected()) {
                Intent intent = new Intent(this.getActivity(), PayStepOneActivity.class);
                startActivityForResult(intent, 1002);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Needs exactly one paired PIN pad. With none or several, the manual connect button stays
     * enabled and payment is dimmed. With one pad that is already connected, the label turns to
     * "Connected" and payment is enabled. With one pad that isn't connected, an automatic connect
     * starts only if that pad matches the one stored as last connected.
     */
    private void getCardReaders() {
        String[] pairedPinPads = CardEaseMobile.getInstance().getPairedPinPads();

        if (pairedPinPads.length > 1 || pairedPinPads.length == 0) {
            connectCardButton.setEnabled(true);
            cardConnectedLabel.setText("Not Connected");
            cardConnectedLabel.setTextColor(Color.BLACK);
            payButton.setAlpha(0.3f);

        } else {
            if (CardEaseMobile.getInstance().isPinPadConnected()) {
                cardConnectedLabel.setText("Connected");
                cardConnectedLabel.setTextColor(mPrimaryColor);
                connectCardButton.setEnabled(false);
                payButton.setAlpha(1.f);
            } else {

                cardConnectedLabel.setText("Not Connected");
                cardConnectedLabel.setTextColor(Color.BLACK);
                connectCardButton.setEnabled(true);
                payButton.setAlpha(0.3f);
                String autoConnectCardId = (new DaoConfig()).getValS("connected_pin_pad", getDatabase());
                // A null stored id, or one that differs from the single paired pad, leaves the
                // choice to the manual connect button.
                if (autoConnectCardId != null && autoConnectCardId.equals(pairedPinPads[0])) {
                    mainThreadProgressShow();
                    // The connect chain ends in a progress hide with a recheck, which calls this
                    // method again to refresh the label once the pad is connected.
                    connectButtonPushed();
                }
            }
        }
    }
    /**
     * Runs the blocking StarIO check off the caller's thread. A thrown exception reaches the
     * listener as false, so callers only ever see true or false.
     */
    public void checkPrinterStatusOnlineOnBackground(final OnQueryResult listener)
    {
        Tasks.executeInBackground(getActivity(), new BackgroundWork<Boolean>() {
            @Override
            public Boolean doInBackground() throws Exception {
                return checkPrinterStatusOnline();
            }
        }, new Completion<Boolean>() {
            @Override
            public void onSuccess(Context context, Boolean result) {
                if(listener!=null)
                    listener.onQueryResult(result);

            }

            @Override
            public void onError(Context context, Exception e) {
                if(listener!=null)
                    listener.onQueryResult(false);
            }
        });
    }
    /**
     * Blocks while it opens the printer port, so it runs through the background wrapper above. It
     * returns false when no port name or MAC address is stored, when opening or reading fails, or
     * when the printer reports itself offline. The port is released in the finally block on every
     * path that opened it.
     */
    public boolean checkPrinterStatusOnline(){
        PrinterSetting printerSetting=new PrinterSetting(getActivity());

        if (!TextUtils.isEmpty(printerSetting.getPortName()) &&
                !TextUtils.isEmpty(printerSetting.getMacAddress())
                ) {

            StarIOPort port = null;
            try {
                // The 1000 passed here is the timeout StarIO uses while opening the port.
                port = StarIOPort.getPort(printerSetting.getPortName(), printerSetting.getMacAddress(), 1000, getActivity());

                StarPrinterStatus status = port.retreiveStatus();

                if(!status.offline){
                    return true;
                }

            } catch (StarIOPortException e) {
                Logger.logError("checkPrinterStatus", e);
            } finally {
                if (port != null) {
                    try {
                        StarIOPort.releasePort(port);
                    } catch (StarIOPortException e) {
                        // ignore errors while releasing the port
                    }
                }
            }
        }
        return false;
    }
    /**
     * In taximeter mode the labels are updated only by haleServiceReceiver. This path calls
     * checkConnect on haleService, which must already be bound. The other path polls the printer
     * and applies the three-state logic itself.
     */
    private void checkPrinterStatus(){
        if(this.usesTaximeter()) {
            haleService.checkConnect();
        }else{
            checkPrinterStatusOnlineOnBackground( new OnQueryResult() {
                @Override
                public boolean onQueryResult(boolean result) {
                    if(result){
                        printerConnectedLabel.setText("Connected");
                        printerConnectedLabel.setTextColor(mPrimaryColor);
                        connectPrinterButton.setEnabled(false);
                        requestAutoConnect=false;
                    }else{
                        // First failure: search for Bluetooth printers once. Later failures: show
                        // "Not Connected" and let the user connect manually.
                        if(requestAutoConnect==null) {
                            requestAutoConnect=true;
                            printerConnectedLabel.setText("Connecting...");
                            printerConnectedLabel.setTextColor(Color.BLACK);
                            connectPrinterButton.setEnabled(false);
                            connectStarIODevice();
                        }else{
                            requestAutoConnect=false;
                            printerConnectedLabel.setText("Not Connected");
                            printerConnectedLabel.setTextColor(Color.BLACK);
                            connectPrinterButton.setEnabled(true);

                        }
                    }
                    return false;
                }
            });
        }
    }


    /**
     * Searches Bluetooth printers in the background and offers the found ports in a dialog. A
     * chosen port's name and MAC address are written to PrinterSetting, then the status is checked
     * again. By then `requestAutoConnect` is true, so a second failure ends in "Not Connected"
     * instead of another search. A search error shows its message in a warning dialog.
     */
    private void connectStarIODevice(){
        Tasks.executeInBackground(getContext(), new BackgroundWork<List<PortInfo>>() {
            @Override
            public List<PortInfo> doInBackground() throws Exception {

                List<PortInfo> result = new ArrayList<>();
                List<PortInfo> btPortList = null;
                btPortList = StarIOPort.searchPrinter("BT:",getContext());
                result.addAll(btPortList);

                return result;
            }
        }, new Completion<List<PortInfo>>() {
            @Override
            public void onSuccess(Context context, List<PortInfo> result) {

                showProgress(false);
                // Must be set before the dialog opens, because a tapped item is looked up by its
                // index in this list.
                mPortList=result;
                if(result!=null){
                    // The names are built in list order, so the dialog index `which` maps back to
                    // the same PortInfo.
                    String[] ports=new String[result.size()];
                    for (int i = 0; i < mPortList.size(); i++){
                        ports[i]=String.format ("%s", mPortList.get(i).getPortName());
                    }
                    selectPort(ports, new OnDialogQueryResultObj() {
                        @Override
                        public boolean OnDialogResult(boolean ok, Object result) {
                            PortInfo device=(PortInfo)result;
                            if(device!=null){
                                PrinterSetting printerSetting=new PrinterSetting(getContext());
                                printerSetting.write(device.getPortName(),device.getMacAddress());
                            }
                            // Runs whether or not a port was chosen. After a cancel or an empty
                            // search the stored setting is unchanged, so the check normally fails
                            // again and shows "Not Connected".
                            checkPrinterStatus();
                            return false;
                        }
                    });
                }
            }

            @Override
            public void onError(Context context, Exception e) {
                // The progress indicator is cleared on both outcomes.
                showProgress(false);
                Utils.showMessageDialog(getContext(), e.getMessage(),R.string.warning,null);
            }
        });
    }
    private List<PortInfo> mPortList;
    /**
     * Presents the port names as a tappable list and reports the choice to the listener. A tap
     * reports true with the PortInfo, and a cancel reports false with null.
     */
    private void selectPort(String[] ports, final OnDialogQueryResultObj listener){
        // An empty search result shows no dialog and nothing is stored. The listener is still told,
        // so the status is checked again.
        if(ports!=null && ports.length>0) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            alertDialog.setTitle("Select printer");
            // `which` is the position in `ports`, which matches the same index in mPortList.
            alertDialog.setItems(ports, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                        listener.OnDialogResult(true, mPortList.get(which));
                }
            });

            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (listener != null)
                        listener.OnDialogResult(false, null);
                }
            });
            final AlertDialog mAlertPortList = alertDialog.create();
            mAlertPortList.show();
        } else if (listener != null) {
            listener.OnDialogResult(false, null);
        }
    }
    /**
     * Starts the SDK initialisation with the application context and a fixed string argument. The
     * password callbacks are answered by the two methods below. On success, the reader check is
     * posted to mainHandler, but only while the fragment is still added.
     */
    private void initCEM() {
        CardEaseMobile.initialise(new ICardEaseMobileInitialisationListener() {
            @Override
            public void newPasswordRequired() {
                requestNewPassword();
            }

            @Override
            public void passwordRequired(int attempts) {
                requestEnterPassword();
            }

            @Override
            public void cemInitialisationCompleted(boolean completed, CardEaseMobileErrorCode.StorageErrorCode errorCode) {
                if (completed) {
                    log("CardEase Mobile initialised");
                    log("Version: " + CardEaseMobileProperties.getSoftwareVersion() + ", Name: " + CardEaseMobileProperties.getSoftwareVersionName());
                    if(isAdded()) {
                        final Runnable r = new Runnable() {
                            public void run() {

                                getCardReaders();

                            }
                        };
                        // mainHandler posts to the thread that ran onCreate, so getCardReaders
                        // updates the views from there.
                        mainHandler.post(r);
                    }

                } else {
                    // A failure is only logged. The labels keep the "Not Connected" state set in
                    // onResume.
                    log("Failed to initialise CardEase Mobile");
                    log(errorCode.toString());
                }
            }
        }, this.getActivity().getApplicationContext(), "FAREPAY");
    }

    /**
     * Reads the terminal id and transaction key stored under their "connected_" keys, which are
     * separate keys from the ones checkTT reads. If either is empty it hides the progress and
     * changes nothing. Otherwise it writes the live or test credentials, the currency and the
     * first paired PIN pad into the SDK properties and saves them. A format or storage error hides
     * the progress.
     */
    private void setCemCredentials() {

        DaoConfig daoConfig = new DaoConfig();

        String terminal_id = daoConfig.getValS("connected_terminal_id", getDatabase());
        String transaction_key = daoConfig.getValS("connected_transaction_key", getDatabase());

        boolean inputsValid = true;
        if (TextUtils.isEmpty(terminal_id)) {
            inputsValid = false;
            mainThreadProgressHide(false);
        } else if (TextUtils.isEmpty(transaction_key)) {
            inputsValid = false;
            mainThreadProgressHide(false);
        }

        if (inputsValid) {

            log("Using TID: " + terminal_id);

            CardEaseMobileProperties cemProps = CardEaseMobileProperties.fetch();

            try {
                // A boolean resource chooses between the live and test credential sets. Only the
                // test set gets a WebMIS password here.
                if (getResources().getBoolean(R.bool.isLive)) {
                    cemProps.setLiveMode(true);

                    cemProps.setLiveWebMISUsername(this.misUserName);

                    cemProps.setLiveCardEaseTerminalId(terminal_id);

                    cemProps.setLiveTransactionKey(transaction_key);


                } else {
                    cemProps.setLiveMode(false);

                    cemProps.setTestWebMISUsername(this.misUserName);

                    cemProps.setTestWebMISPassword("YOUR_TEST_WEBMIS_PASSWORD");

                    cemProps.setTestCardEaseTerminalId(terminal_id);

                    cemProps.setTestTransactionKey(transaction_key);
                }
                // setCurrency saves the properties itself when it finds a match. The save below
                // then also stores the credentials and the PIN pad.
                setCurrency(cemProps);
                cemProps.getCurrency();
                String[] ports = CardEaseMobile.getInstance ().getPairedPinPads ();
                // connectButtonPushed calls this only when exactly one pad is paired, so index 0
                // is that pad.
                if (ports!=null && ports.length>0) {
                    cemProps.setPinPad(ports [0]);
                }
                cemProps.save();

            } catch (PropertyFormatException e) {
                log("Invalid terminal ID or transaction key");
                mainThreadProgressHide(false);
                Log.e(LOGGER_STR, e.getLocalizedMessage(), e);
            } catch (StorageException e) {
                log("Failed to save CEM credentials");
                mainThreadProgressHide(false);
                Log.e(LOGGER_STR, e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Both SDK password prompts, new and existing, are answered by setting the same fixed
     * password.
     */
    private void requestNewPassword() {
        CardEaseMobile.setPassword("pass", this.getActivity().getApplicationContext());
    }

    private void requestEnterPassword() {
        CardEaseMobile.setPassword("pass", this.getActivity().getApplicationContext());
    }


    /**
     * Entry point of the card reader connect chain. It shows the progress, needs exactly one
     * paired pad (otherwise it shows the help label and stops), and saves the credentials. Then it
     * runs the first step the SDK still needs: PIN pad check, then TMS update, then connect. Each
     * step hides the progress when it ends, and the listeners move on to the next step.
     */
    private void connectButtonPushed() {
        this.mainThreadProgressShow();

        final CardEaseMobile cem = CardEaseMobile.getInstance();

        log("About to connect to PINpad");

        String[] ports = CardEaseMobile.getInstance ().getPairedPinPads ();
        if (ports.length>1 || ports.length==0) {
            helpLabel.setVisibility(View.VISIBLE);

            this.mainThreadProgressHide(false);
        }else {
            this.setCemCredentials();

            // The check comes first because the TMS update reports PinPadCheckRequired without it.
            // After a successful check, its listener runs the update or the connect.
            if (cem.isPinPadCheckRequired()) {
                this.performPinPadCheck();
            } else if (cem.isUpdateRequired()) {
                this.performTmsUpdate();
            } else {
                if (!cem.isPinPadConnected())
                    this.performConnectToPinPad();
                else {
                    this.mainThreadProgressHide(true);
                    log("PINpad already connected");
                }
            }
        }
    }

    /**
     * Asynchronous: the outcome arrives in pinPadCheckListener. The two exceptions cover failures
     * that happen before the check starts.
     */
    private void performPinPadCheck() {
        log("Performing PINpad check");
        try {
            CardEaseMobile.getInstance().pinPadCheck(pinPadCheckListener);

        } catch (ConnectionException ce) {
            log("PINpad Check: Failed to connect to PIN pad");
            log("Error: " + ce.getPortCommsConnectionErrorCode().getCode());

            // The warning dialog is posted to the main looper, and it is skipped if the fragment
            // has lost its activity by the time the post runs.
            new Handler(getActivity().getApplicationContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(getActivity()!=null) {
                        Utils.showMessageDialog(getActivity(), "Unable to connect to card reader.", R.string.warning, null);
                    }
                }
            });
            this.mainThreadProgressHide(false);

        } catch (ConfigurationException ce) {
            log("PINpad Check: CardEase Mobile not configured");
            log("Error: " + ce.getConfigurationErrorCode().getCode());
            this.mainThreadProgressHide(false);
        }
    }

    /**
     * Asks the SDK to update from TMS, forcing the update when the SDK recommends it.
     * tmsUpdateListener connects on success and hides the progress on failure. If the SDK says a
     * PIN pad check is needed first, the check runs instead, and its listener returns here when an
     * update is still required.
     */
    private void performTmsUpdate() {
        log("Performing TMS update");
        try {
            CardEaseMobile.getInstance().updateFromTms(tmsUpdateListener, CardEaseMobile.getInstance().isForcedUpdateRecommended(), true);
        } catch (DeviceRootedException dre) {
            log("TmsUpdate failed");
            log("TmsUpdate: Rooted device detected");
            Log.e(LOGGER_STR, dre.getLocalizedMessage(), dre);
            this.mainThreadProgressHide(false);
        } catch (ConfigurationException ce) {
            if (ce.getConfigurationErrorCode() == CardEaseMobileErrorCode.ConfigurationErrorCode.PinPadCheckRequired) {
                log("TmsUpdate failed");
                log("TmsUpdate: PINpad check required");
                this.performPinPadCheck();
            } else {
                log("TmsUpdate failed");
                log("TmsUpdate: CardEase Mobile not configured");
                Log.e(LOGGER_STR, ce.getLocalizedMessage(), ce);
                this.mainThreadProgressHide(false);
            }
        }
    }

    private void performConnectToPinPad() {
        log("Connecting to PINpad");
        try {
            CardEaseMobile.getInstance().connectToPinPad(pinPadConnectionListener);
            // connectToPinPad only starts the connection, and the result arrives later in
            // pinPadConnectionListener. A successful connection there triggers the recheck that
            // updates the card reader label and the pay button.
            this.mainThreadProgressHide(false);
        } catch (ConfigurationException ce) {
            // The already-connected case hides the progress without a recheck, so the label keeps
            // its current text until the next resume.
            if (ce.getConfigurationErrorCode() == CardEaseMobileErrorCode.ConfigurationErrorCode.PinPadAlreadyConnected) {
                log("Connect: PINpad already connected");
                this.mainThreadProgressHide(false);
            } else {
                log("Connect: CardEase Mobile not configured");
                log("Error: " + ce.getConfigurationErrorCode().getCode());
                this.mainThreadProgressHide(false);
            }
        } catch (ConnectionException ce) {
            log("Connect: Failed to connect to PINpad");
            Log.e(LOGGER_STR, ce.getLocalizedMessage(), ce);
            this.mainThreadProgressHide(false);
        }
    }

    @Override
    public void cashTransactionCompleted(TransactionResult result, List<CardEaseMobileErrorCode> errors) {

    }

    @Override
    public void chequeTransactionCompleted(TransactionResult result, List<CardEaseMobileErrorCode> errors) {

    }

    @Override
    public void refundCompleted(TransactionResult result, List<CardEaseMobileErrorCode.TransactionErrorCode> errors) {

    }

    /**
     * Errors win: any error code shows one generic message and skips the result handling.
     * Otherwise the outcome message and then the state message are shown. Each showMessage call
     * replaces the text, so an approved, committed sale ends up showing "Transaction was
     * committed". The receipt is then logged. A null result with no errors shows the generic
     * message.
     */
    @Override
    public void standaloneTransactionCompleted(StandaloneTransactionResult result, List<CardEaseMobileErrorCode> errors) {
        if (errors != null && errors.size() > 0) {
            for (final CardEaseMobileErrorCode code : errors) {
                log("Error: " + code.getCode());
            }
            this.showMessage("An error has occurred");
        } else if (result != null) {
            switch (result.transactionResult()) {
                case Approved:
                    log("Transaction Approved");
                    this.showMessage( "Transaction Approved");
                    break;
                case Declined:
                    log("Transaction Declined");
                    this.showMessage("Transaction Declined");
                    break;
                default:
                    break;
            }

            switch (result.state()) {
                case Committed:
                    log("Transaction was committed");
                    this.showMessage("Transaction was committed");
                    break;
                case UnCommitted:
                    log("Transaction is uncommitted");
                    this.showMessage("Transaction is uncommitted");
                    break;
                case Void:
                    log("Transaction was voided");
                    this.showMessage("Transaction was voided");
                    break;
                case UnCommittedVoid:
                    log("Transaction void uncommitted");
                    this.showMessage("Transaction void uncommitted");
                    break;
                default:
                    break;
            }

            // printReceipt only writes the preformatted receipt text to the log.
            printReceipt(result);
        } else {
            this.showMessage("An error has occurred");
        }
    }

    @Override
    public void cardDetails(String PAN, String expiry, String name, boolean useVisuals, List<CardEaseMobileErrorCode> errors) {

    }

    @Override
    public void closeTransactionCompleted(boolean completed, String currentFigures, List<CardEaseMobileErrorCode.TransactionErrorCode> errors) {

    }

    @Override
    public void confirmPartialApproval(String amount, boolean operatorPinRequired) {

    }

    @Override
    public void forceAcceptance(boolean operatorPinRequired) {

    }

    @Override
    public void progressUpdated(ProcessUpdate processUpdate) {
        // Codes that processUpdateToString doesn't list give an empty string, so the log line ends
        // after "Process update: ".
        this.log("Process update: " + processUpdateToString(processUpdate));
    }

    @Override
    public void testCheckComplete(boolean success, List<CardEaseMobileErrorCode.TransactionErrorCode> errors) {

    }

    @Override
    public void verifyID(boolean idRequired) {

    }

    /**
     * The idRequired flag decides whether the referral dialog asks for an operator PIN.
     */
    @Override
    public void voiceReferral(boolean operatorApprovalRequired, String telephoneNumber, boolean idRequired) {
        this.operatorPinRequired = idRequired;
        this.requestVoiceReferral(telephoneNumber);
    }

    @Override
    public void deferredAuthorization(boolean approved, boolean declined, DeferredAuthorizationReason reason) {
    }

    /**
     * A signature requested on the PIN pad is declined at once by passing false. A paper signature
     * opens the check dialog. When neither case applies, nothing is sent.
     */
    @Override
    public void verifySignature(boolean signatureRequired, boolean onPinPad, boolean idRequired, ReceiptData data) {
        log("Signature check required");

        operatorPinRequired = idRequired;

        if (onPinPad) {
            log("Digital signature not supported");

            try {
                CardEaseMobile.getInstance().signatureVerification(false, null);
            } catch (TransactionException te) {
                log("Error: " + te.getTransactionErrorCode().getCode());
            }
        } else if (signatureRequired) {
            this.requestSignatureCheck();
        }
    }
    /**
     * Builds the dialog on the UI thread. Accept with a missing PIN, an incorrect operator PIN or
     * an argument error opens a fresh dialog by calling this method again. Other transaction
     * errors are only logged. Decline reports false.
     */
    private void requestSignatureCheck() {
        log("Requesting signature check");

        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Please check signature.");

                final EditText input = new EditText(getActivity());

                // The PIN field is created every time but shown only when required. When it is
                // hidden, Accept passes an empty string as the PIN.
                if (operatorPinRequired) {
                    input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    input.setHint("Operator PIN");
                    builder.setView(input);
                }

                builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String pinCode = input.getText().toString();

                        if (operatorPinRequired && pinCode.length() == 0) {
                            log("Operator PIN required but not entered");
                            requestSignatureCheck();
                        } else {
                            try {
                                CardEaseMobile.getInstance().signatureVerification(true, pinCode);
                            } catch (TransactionException te) {
                                // ask again on a wrong operator PIN
                                if (te.getTransactionErrorCode() == CardEaseMobileErrorCode.TransactionErrorCode.OperatorPinIncorrect) {
                                    log("Incorrect operator PIN");
                                    requestSignatureCheck();
                                }
                                // or treat as general error and just pass it on
                                else {
                                    log("Error: " + te.getTransactionErrorCode().getCode());
                                }
                            } catch (java.lang.IllegalArgumentException iae) {
                                log("Invalid operator pin");
                                requestSignatureCheck();
                            }
                        }
                    }
                });

                builder.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            CardEaseMobile.getInstance().signatureVerification(false, null);
                        } catch (TransactionException te) {
                            log("Error: " + te.getTransactionErrorCode().getCode());
                        }
                    }
                });

                builder.show();
            }
        });
    }
    /**
     * Same retry pattern as the signature check. The PIN check runs first, then the authorization
     * code check, and each failure reopens a fresh dialog with the same telephone number. Without
     * an operator PIN requirement the hidden field yields an empty string, which is passed to the
     * SDK as it is.
     */
    private void requestVoiceReferral(final String telephoneNumber) {
        log("Requesting voice referral");

        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final LinearLayout linearLayout = new LinearLayout(getActivity());
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                builder.setTitle("Voice Referral");

                final TextView instruction = new TextView(getActivity());
                // A null or empty number falls back to the text without a number.
                if (telephoneNumber != null && telephoneNumber.length() > 0) {
                    instruction.setText("Please ring your bank: " + telephoneNumber);
                } else {
                    instruction.setText("Please ring your bank.");
                }
                linearLayout.addView(instruction);

                final EditText operatorPinInput = new EditText(getActivity());
                operatorPinInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                operatorPinInput.setHint("Operator PIN");
                if (operatorPinRequired) {
                    final TextView operatorPinLabel = new TextView(getActivity());
                    operatorPinLabel.setText("Operator PIN:");
                    linearLayout.addView(operatorPinLabel);
                    linearLayout.addView(operatorPinInput);
                }

                final EditText authCodeInput = new EditText(getActivity());
                authCodeInput.setInputType(InputType.TYPE_CLASS_TEXT);
                authCodeInput.setHint("Auth Code");
                final TextView authcodeLabel = new TextView(getActivity());
                authcodeLabel.setText("Authorization Code:");
                linearLayout.addView(authcodeLabel);
                linearLayout.addView(authCodeInput);

                builder.setView(linearLayout);

                builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (operatorPinRequired && operatorPinInput.getText().toString().length() == 0) {
                            log("Operator PIN required but not entered");
                            requestVoiceReferral(telephoneNumber);
                        } else {
                            String authCode = authCodeInput.getText().toString();
                            String operatorPin = operatorPinInput.getText().toString();

                            if (authCode == null || authCode.length() < 1) {
                                log("Authorization code required and not entered");
                                requestVoiceReferral(telephoneNumber);
                            } else {
                                try {
                                    CardEaseMobile.getInstance().voiceReferral(true, authCode, operatorPin);
                                } catch (TransactionException te) {
                                    // ask again on a wrong operator PIN
                                    if (te.getTransactionErrorCode() == CardEaseMobileErrorCode.TransactionErrorCode.OperatorPinIncorrect) {
                                        log("Incorrect operator PIN");
                                        requestVoiceReferral(telephoneNumber);
                                    }
                                    // or treat as general error and just pass it on
                                    else {
                                        log("Error: " + te.getTransactionErrorCode().getCode());
                                    }
                                } catch (IllegalArgumentException iae) {
                                    log("Invalid auth code or operator PIN entered.");
                                    requestVoiceReferral(telephoneNumber);
                                }
                            }
                        }
                    }
                });

                builder.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            CardEaseMobile.getInstance().voiceReferral(false, null, null);
                        } catch (TransactionException te) {
                            log("Error: " + te.getTransactionErrorCode().getCode());
                        }
                    }
                });

                builder.show();
            }
        });
    }

    /**
     * Logs the receipt only when both the result and its receipt data are present.
     */
    private void printReceipt(StandaloneTransactionResult result) {
        if ( result != null && result.getReceiptData() != null) {
            this.log(result.getReceiptData().getPreformattedReceiptText(false));
        }
    }
    /**
     * Null or empty text is ignored. Otherwise the message view is filled and shown, then hidden
     * two seconds later by a runnable on mainHandler.
     */
    public void showMessage(String msg)
    {
        if(!TextUtils.isEmpty(msg)) {
            this.setTextView(R.id.message_text, msg);
            this.setVisibility(R.id.message,true);
            // Each call cancels the previous pending hide, so a later message stays for its full
            // two seconds.
            if (this.hideMessageRunnable != null) {
                this.mainHandler.removeCallbacks(this.hideMessageRunnable);
            }
            this.hideMessageRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The hide can run after the fragment is removed, so it checks first and
                        // logs any view error instead of throwing.
                        if (PayFragment.this.isAdded()) {
                            PayFragment.this.setVisibility(R.id.message, false);
                        }
                    } catch (Exception e) {
                        Logger.logError("showMessage", e);
                    }
                }
            };
            this.mainHandler.postDelayed(this.hideMessageRunnable, 2 * 1000);
        }
    }
    private Runnable hideMessageRunnable;
    /**
     * Serialised on the static lock because SDK listeners call this from their own threads.
     */
    private void log(String line) {
        synchronized (LoggingLock) {
            Logger.logInfo(line);
        }
    }

    /**
     * Produces "code: label". For example, 8010 gives "8010: Card swiped". A code with no case,
     * such as 8038, and a null update both give an empty string.
     */
    private String processUpdateToString(ProcessUpdate code) {
        String display = "";

        if (code != null) {
            display = Integer.toString(code.getCode()) + ": ";

            switch (code.getCode()) {
                case 8001:
                    display += "Start transaction";
                    break;
                case 8002:
                    display += "Online authorisation";
                    break;
                case 8003:
                    display += "Card entry prompted";
                    break;
                case 8004:
                    display += "Smart card inserted";
                    break;
                case 8005:
                    display += "Smart card remove prompted";
                    break;
                case 8006:
                    display += "Smart card removed";
                    break;
                case 8007:
                    display += "Card entry bypassed";
                    break;
                case 8008:
                    display += "Card entry timeout";
                    break;
                case 8009:
                    display += "Card entry aborted";
                    break;
                case 8010:
                    display += "Card swiped";
                    break;
                case 8011:
                    display += "Card swipe error";
                    break;
                case 8012:
                    display += "Application selection started";
                    break;
                case 8013:
                    display += "Application selection complete";
                    break;
                case 8014:
                    display += "PIN entry started";
                    break;
                case 8015:
                    display += "PIN entry completed";
                    break;
                case 8016:
                    display += "PIN entry aborted";
                    break;
                case 8017:
                    display += "PIN entry bypassed";
                    break;
                case 8018:
                    display += "PIN entry type out";
                    break;
                case 8019:
                    display += "PIN entry incorrect";
                    break;
                case 8020:
                    display += "Last PIN entry attempt";
                    break;
                case 8021:
                    display += "Amount confirmation started";
                    break;
                case 8022:
                    display += "Amount confirmation completed";
                    break;
                case 8023:
                    display += "Amount confirmation aborted";
                    break;
                case 8024:
                    display += "Amount confirmation bypassed";
                    break;
                case 8025:
                    display += "Amount confirmation timeout";
                    break;
                case 8026:
                    display += "Signature verification started";
                    break;
                case 8027:
                    display += "Signature verification completed";
                    break;
                case 8028:
                    display += "Voice referral started";
                    break;
                case 8029:
                    display += "Voice referral completed";
                    break;
                case 8030:
                    display += "Gratuity started";
                    break;
                case 8031:
                    display += "Gratuity completed";
                    break;
                case 8032:
                    display += "ID verification started";
                    break;
                case 8033:
                    display += "ID verification completed";
                    break;
                case 8034:
                    display += "Forced acceptance started";
                    break;
                case 8035:
                    display += "Forced acceptance completed";
                    break;
                case 8036:
                    display += "Partial approval started";
                    break;
                case 8037:
                    display += "Partial approval completed";
                    break;

                case 8039:
                    display += "Get card details started";
                    break;
                case 8040:
                    display += "Get card details completed";
                    break;

                default:
                    // unknown codes yield an empty string
                    display = "";
                    break;
            }
        }

        return display;
    }

    /**
     * A successful connect hides the progress with a recheck, so getCardReaders refreshes the
     * label and the pay button two seconds later. A failure with an error code logs it and posts a
     * warning dialog, while a failure with a null code is ignored.
     */
    private IPinPadConnectionListener pinPadConnectionListener = new IPinPadConnectionListener() {
        @Override
        public void connected(boolean success, CardEaseMobileErrorCode.PortCommsConnectionErrorCode errorCode) {
            if (success) {
                log("Connected to PINpad");
                mainThreadProgressHide(true);
            } else if (errorCode != null) {
                log("Failed to connect to PINpad");
                log("Error: " + errorCode.getCode());
                new Handler(getActivity().getApplicationContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity()!=null) {
                            Utils.showMessageDialog(getActivity(), "Unable to connect to card reader.", R.string.warning, null);
                        }
                    }
                });
            }
        }

        @Override
        public void updatingConfiguration() {
            log("Updating PINpad configuration");
        }

        // The remaining callbacks only write to the log.
        @Override
        public void initialisationCompleted(boolean success, CardEaseMobileErrorCode errorCode) {
            if (success) {
                log("Ready for transactions");
            } else if (errorCode != null) {
                log("Failed to initialise PINpad");
                log("Error: " + errorCode.getCode());
            }
        }

        @Override
        public void rebootingDevice(boolean automaticRebootRequired) {
            if (automaticRebootRequired) {
                log("PINpad rebooting");
            } else {
                log("Manual reboot required");
            }
        }

        @Override
        public void disconnected() {
            log("PINpad disconnected");
        }
    };
    /**
     * A finished update continues the chain with the connect. A failed update ends it and hides
     * the progress.
     */
    private ITmsUpdateListener tmsUpdateListener = new ITmsUpdateListener() {
        @Override
        public void updateFinished(Date updateFinishTime) {
            log("TMS update completed at " + df.format(updateFinishTime));
            PayFragment.this.performConnectToPinPad();
        }

        @Override
        public void updateFailed(CardEaseMobileErrorCode errorCode) {
            log("TMS update failed");
            mainThreadProgressHide(false);
            log("Error: " + errorCode.getCode());
        }
    };
    /**
     * A successful check continues to the TMS update if the SDK still wants one, otherwise to the
     * connect. A failure logs the code, and only while an activity is attached it posts the
     * warning and hides the progress.
     */
    private IPinPadCheckListener pinPadCheckListener = new IPinPadCheckListener() {
        @Override
        public void checkCompleted(boolean success, CardEaseMobileErrorCode.PortCommsConnectionErrorCode errorCode) {
            if (success) {
                log("PINpad check completed successfully");

                if (CardEaseMobile.getInstance().isUpdateRequired()) {
                    PayFragment.this.performTmsUpdate();
                } else {
                    PayFragment.this.performConnectToPinPad();
                }
            } else {
                log("Error: " + errorCode.getCode());
                if(getActivity()!=null) {
                    new Handler(getActivity().getApplicationContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Utils.showMessageDialog(getActivity(), "Unable to connect to card reader.", R.string.warning, null);
                        }
                    });
                    PayFragment.this.mainThreadProgressHide(false);
                }
            }
        }
    };

    /**
     * Uses a handler on the main looper, so it can be called from SDK callback threads. The
     * activity is checked again when the post runs, because the fragment may have been detached by
     * then.
     */
    private void mainThreadProgressShow() {

        Handler mainHandler = new Handler(this.getActivity().getApplicationContext().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(getActivity() != null)
                    PayFragment.this.showProgress(true);
            }
        });

    }
    /**
     * Hides the progress two seconds after the call and, when asked, reruns getCardReaders to
     * refresh the card reader state. For example, a connect reported at time t clears the spinner
     * and updates the label at t + 2 s. If the fragment isn't added, nothing is posted. Callers
     * pass literal true or false, never null.
     */
    private void mainThreadProgressHide(final Boolean shouldReCheck) {

        if(isAdded()) {
            final Runnable r = new Runnable() {
                public void run() {
                    PayFragment.this.showProgress(false);

                    if (shouldReCheck) {
                        PayFragment.this.getCardReaders();
                    }
                }
            };
            mainHandler.postDelayed(r, 2 * 1000);
        }
    }

    private ArrayList<String> logs = new ArrayList<>();
    final int MAX_LOG = 100;

    /**
     * Finds the card currency whose symbol or character code equals the pound string resource. The
     * first match is set and saved, and no match is only logged. A null argument is replaced by
     * the stored properties. Every exception is caught and logged, so setCemCredentials still
     * saves the credentials.
     */
    public void setCurrency(CardEaseMobileProperties cemProps) {
        try {
            if (cemProps == null)
                cemProps = CardEaseMobileProperties.fetch();
            if (cemProps == null)
                return;

            HashMap<PaymentMethod, ArrayList<Currency>> maps = cemProps.getAvailableCurrencies();

            ArrayList<Currency> currencys = null;
            boolean currencyRead=false;
            if (maps != null) {
                currencys = maps.get(PaymentMethod.Card);

                if (currencys != null && currencys.size() > 0) {

                    String curr = this.getResources().getString(R.string.pound);

                    if (currencys != null && currencys.size() > 0 && !TextUtils.isEmpty(curr)) {
                        // match the configured currency by symbol first, then by character code
                        for (Currency currency : currencys) {
                            // For each currency the symbol is tested first and the character code
                            // second. A resource value equal to a currency's code but not its
                            // symbol still matches.
                            String currencyCode = currency.getSymbol();
                            if (!TextUtils.isEmpty(currencyCode) && currencyCode.equals(curr)) {
                                cemProps.setCurrency(currency);
                                cemProps.save();
                                currencyRead=true;
                                Logger.logError("set currency:"+ currency.getSymbol());
                                break;
                            } else {
                                currencyCode = currency.getCharCode();
                                if (!TextUtils.isEmpty(currencyCode) && currencyCode.equals(curr)) {
                                    cemProps.setCurrency(currency);
                                    cemProps.save();
                                    currencyRead=true;
                                    Logger.logError("set currency:"+ currency.getSymbol());
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if(!currencyRead)
            {
                Logger.logError("Currency not found.");
            }

        } catch (Exception e) {
            Logger.logError("set currency error", e);
        }
    }
    private void setupGui() {
    }
}
