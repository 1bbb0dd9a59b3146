/*
 * Runs one card sale through the CardEaseMobile SDK for the amount in the launching intent,
 * driving screen, prompts and printing from SDK callbacks. onResume starts the sale once with this
 * activity as listener; progress codes light six step rows, and signature or voice-referral
 * requests open dialogs that answer the SDK. Approval lights the last step and prints a receipt
 * before the completion screen opens; any other outcome prints a void slip and shows an error
 * dialog that closes the activity. Receipts go to the bound HaleService when usesTaximeter() is
 * true, else to a Star-emulation printer port.
 */
package com.ralmerel.pdqute;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellalix.cardeasemobile.CardEaseMobile;
import com.tellalix.cardeasemobile.CardEaseMobileAmountTypeEnum;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode;
import com.tellalix.cardeasemobile.CardEaseMobileProperties;
import com.tellalix.cardeasemobile.CardEaseMobileTippingEnum;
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
import com.tellalix.cardeasemobile.PinpadCommandException;
import com.tellalix.cardeasemobile.ProcessUpdate;
import com.tellalix.cardeasemobile.ReceiptData;
import com.tellalix.cardeasemobile.ReceiptField;
import com.tellalix.cardeasemobile.Signature;
import com.tellalix.cardeasemobile.SignatureException;
import com.tellalix.cardeasemobile.SignatureFormatEnum;
import com.tellalix.cardeasemobile.StandaloneTransactionResult;
import com.tellalix.cardeasemobile.TransactionException;
import com.tellalix.cardeasemobile.TransactionResult;
import com.tellalix.cardeasemobile.TransactionResultEnum;
import com.tellalix.cardeasemobile.TransactionStateEnum;
import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.ralmerel.pdqute.db.DaoConfig;
import com.ralmerel.pdqute.db.DaoTransaction;
import com.ralmerel.pdqute.models.Transaction;
import com.ralmerel.pdqute.service.AnalyticsService;
import com.ralmerel.pdqute.service.BackgroundWorkerReceiver;
import com.ralmerel.pdqute.service.HaleService;
import com.starmicronics.starioextension.commandbuilder.ISCBBuilder;
import com.starmicronics.starioextension.commandbuilder.SCBFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK events arrive through the ICardEaseMobileListener methods once startTransactionButtonPushed
 * has called setListener(this). Callbacks that touch views hand that work to mHandler or
 * runOnUiThread so it runs on the main thread.
 */
public class FinalisePaymentActivity extends AppCompatActivityExt implements View.OnClickListener, ICardEaseMobileListener

{

    /**
     * Request code for SignatureActivity; a RESULT_OK reply carries the signature size and PIN,
     * while RESULT_CANCELED declines the signature through cancelSignature.
     */
    private static final int DLG_SIGNATURE = 40001;
    /**
     * Request code for CompletePaymentActivity; whatever result it returns, onActivityResult sets
     * RESULT_OK and finishes this activity.
     */
    private static final int DLG_COMPLETE = 40002;
    /**
     * Six step rows, one per stage shown on screen. Each gets the alpha primary colour as
     * background in onCreate and is tagged "round" by setOn when its step is reached.
     */
    private LinearLayout view1;
    private LinearLayout view2;
    private LinearLayout view3;
    private LinearLayout view4;
    private LinearLayout view5;
    private LinearLayout view6;

    /**
     * Check marks for the six steps. showUpdateScreen treats INVISIBLE as "step not yet shown" and
     * only then calls setOn, which keeps a tick from being animated again when a later update
     * covers lower steps once more.
     */
    private ImageView tick1;
    private ImageView tick2;
    private ImageView tick3;
    private ImageView tick4;
    private ImageView tick5;
    private ImageView tick6;

    /**
     * Step icons, only tinted with the text colour in onCreate.
     */
    private ImageView image1;
    private ImageView image2;
    private ImageView image3;
    private ImageView image4;
    private ImageView image5;
    private ImageView image6;
    /**
     * Colours read as ints from the config table in onCreate: the text colour tints ticks, icons
     * and labels, and the alpha primary colour fills the step rows.
     */
    private int mPrimaryColor;
    private int mPrimaryColorAlpha;
    private int mSecondaryColorAlpha;
    private int mTextColor;
    /**
     * Used only to format the TMS update time in the log, month first, then day, year and 24-hour
     * time.
     */
    private   DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    /**
     * Reference for the current sale: a fresh random UUID each time startTransactionButtonPushed
     * runs, passed to processSaleTransaction, stored with DaoTransaction when an approval is
     * UnCommitted, and saved under "uuid" across recreation when not empty.
     */
    private   String mTransactionReference;

    /**
     * Sale amount in pounds from the "amount" extra, 0 when the intent has none; printed slips and
     * the CompletedPaymentActivity fallback read it again.
     */
    public double mAmount;
    public  String currentlySelectedAmount;
    /**
     * Set once the sale has been started in onResume and saved under "init", so a recreated
     * activity restores true and does not start a second sale. mFirstRun2 is only carried through
     * the bundle under "init2".
     */
    private boolean mFirstRun;
    private  boolean mFirstRun2;
    /**
     * Hand-over from onActivityResult to onResume: the flag says a signature is waiting in the
     * internal file "sign.bin", and mW, mH and mPin hold its size and the operator PIN from
     * SignatureActivity. All four are saved in the bundle so the hand-over survives recreation.
     */
    private  boolean mProcessSignature;
    private  int mW;
    private   int mH;
    private String mPin;
    /**
     * Built on the main looper, so runnables posted from SDK callbacks run on the UI thread;
     * hideKb also uses it for delayed work.
     */
    private Handler mHandler;
    /**
     * Last operator-PIN requirement reported by verifySignature or voiceReferral. The dialogs read
     * this field when built and again when a button is pressed, so each callback stores it before
     * opening its dialog.
     */
    private boolean operatorPinRequired = false;


    /**
     * Called by the SDK when the cardholder's signature must be checked. With canSelectOption the
     * operator picks between signing on the device (SignatureActivity, answered in
     * onActivityResult) and a printed slip followed by the manual check dialog; with only canPrint
     * the slip and check dialog follow at once. When both flags are false no prompt is opened
     * here. receiptData fills the printed slip.
     */
    @Override
    public void verifySignature(boolean canPrint, boolean canSelectOption, boolean operatorPinRequired, ReceiptData receiptData) {

        log("Signature check required");

        this.operatorPinRequired = operatorPinRequired;

        if (canSelectOption) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FinalisePaymentActivity.this);
                    builder.setTitle("Signature Required");
                    builder.setMessage("How would you like to take the customers signature?");
                    builder.setPositiveButton("On Device", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(FinalisePaymentActivity.this, SignatureActivity.class);
                            // Tells SignatureActivity whether to ask for the operator PIN; its
                            // reply comes back under DLG_SIGNATURE with signature_w, signature_h
                            // and an optional pin extra.
                            intent.putExtra("req_pin", FinalisePaymentActivity.this.operatorPinRequired);
                            startActivityForResult(intent, DLG_SIGNATURE);
                        }
                    });

                    builder.setNeutralButton("Print Receipt", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Printing runs asynchronously through getImages and
                            // sendToPrinterNoAction, so the check dialog can open before the slip
                            // has come out; the no-action print keeps the completion screen from
                            // opening here.
                            printSignatureReceipt(receiptData);
                            requestSignatureCheck();
                        }
                    });

                    builder.show();
                }
            });
        } else if (canPrint) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    printSignatureReceipt(receiptData);
                    requestSignatureCheck();
                }
            });
        }
    }

    @Override
    public void confirmPartialApproval(String amount, boolean canSelectOption) {

    }

    @Override
    public void forceAcceptance(boolean accepted) {

    }

    @Override
    public void voiceReferral(boolean canSelectOption, String phoneNumber, boolean operatorPinRequired) {
        // Stored first because requestVoiceReferral's dialog reads the field both when laying out
        // and when Accept is pressed. canSelectOption is not consulted; the referral dialog always
        // opens.
        this.operatorPinRequired = operatorPinRequired;

        requestVoiceReferral(phoneNumber);
    }

    /**
     * Shows the Accept/Decline dialog for checking a signature and reports the answer with
     * signatureVerification. Accept with a required but empty PIN, an OperatorPinIncorrect error
     * or an IllegalArgumentException opens a fresh dialog, so the operator can retry as often as
     * needed; any other TransactionException is only logged. Decline sends false with a null PIN.
     */
    private void requestSignatureCheck() {
        log("Requesting signature check");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(FinalisePaymentActivity.this);
                builder.setTitle("Please check signature.");

                // The field is added to the dialog only when a PIN is required; otherwise its text
                // stays empty and "" is what Accept passes as the PIN.
                final EditText input = new EditText(FinalisePaymentActivity.this);
                if (operatorPinRequired) {
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    input.setHint("Operator PIN");
                    builder.setView(input);
                }

                builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String pin = input.getText().toString();
                        if (operatorPinRequired && pin.length() == 0) {
                            log("Operator PIN required but not entered");
                            requestSignatureCheck();
                            return;
                        }

                        try {
                            CardEaseMobile.getInstance().signatureVerification(true, pin);
                        } catch (TransactionException e) {
                            if (e.getTransactionErrorCode() == CardEaseMobileErrorCode.TransactionErrorCode.OperatorPinIncorrect) {
                                log("Incorrect operator PIN");
                                requestSignatureCheck();
                            } else {
                                log("Error: " + e.getTransactionErrorCode().getCode());
                            }
                        } catch (IllegalArgumentException e) {
                            log("Invalid operator pin");
                            requestSignatureCheck();
                        }
                    }
                });

                builder.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            CardEaseMobile.getInstance().signatureVerification(false, null);
                        } catch (TransactionException e) {
                            log("Error: " + e.getTransactionErrorCode().getCode());
                        }
                    }
                });

                builder.show();
            }
        });
    }

    /**
     * Shows the voice referral dialog: a message with the bank number, an operator PIN field when
     * required, and an authorisation code field. Accept needs a non-empty code and, when required,
     * a non-empty PIN; any missing input, wrong PIN or IllegalArgumentException reopens the dialog
     * with the same phone number. Decline sends false with null code and PIN.
     */
    private void requestVoiceReferral(final String phoneNumber) {
        log("Requesting voice referral");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(FinalisePaymentActivity.this);

                LinearLayout layout = new LinearLayout(FinalisePaymentActivity.this);
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                layout.setOrientation(LinearLayout.VERTICAL);

                builder.setTitle("Voice Referral");

                TextView message = new TextView(FinalisePaymentActivity.this);
                // A null or empty number falls back to the message without a number.
                if (phoneNumber != null && phoneNumber.length() > 0) {
                    message.setText("Please ring your bank: " + phoneNumber);
                } else {
                    message.setText("Please ring your bank.");
                }
                layout.addView(message);

                // Created even when not shown, so operatorPin below is always a string; without
                // the PIN requirement it is "" when handed to the SDK.
                final EditText operatorPinInput = new EditText(FinalisePaymentActivity.this);
                operatorPinInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                operatorPinInput.setHint("Operator PIN");

                if (operatorPinRequired) {
                    TextView pinLabel = new TextView(FinalisePaymentActivity.this);
                    pinLabel.setText("Operator PIN:");
                    layout.addView(pinLabel);
                    layout.addView(operatorPinInput);
                }

                final EditText authCodeInput = new EditText(FinalisePaymentActivity.this);
                authCodeInput.setInputType(InputType.TYPE_CLASS_TEXT);
                authCodeInput.setHint("Auth Code");

                TextView authLabel = new TextView(FinalisePaymentActivity.this);
                authLabel.setText("Authorization Code:");
                layout.addView(authLabel);
                layout.addView(authCodeInput);

                builder.setView(layout);

                builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (operatorPinRequired && operatorPinInput.getText().toString().length() == 0) {
                            log("Operator PIN required but not entered");
                            requestVoiceReferral(phoneNumber);
                            return;
                        }

                        String authCode = authCodeInput.getText().toString();
                        String operatorPin = operatorPinInput.getText().toString();

                        // toString never returns null, so only the length decides: an empty code
                        // skips the SDK call and reaches the log and retry below.
                        if (authCode != null && authCode.length() >= 1) {
                            try {
                                CardEaseMobile.getInstance().voiceReferral(true, authCode, operatorPin);
                            } catch (TransactionException e) {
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
                            // Returning here keeps the "not entered" retry below for the
                            // empty-code case only; SDK errors have already been retried or logged
                            // above.
                            return;
                        }

                        log("Authorization code required and not entered");
                        requestVoiceReferral(phoneNumber);
                    }
                });

                builder.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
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

    @Override
    public void cardDetails(String pan, String expiryDate, String cardholderName, boolean isEmvCard, List<CardEaseMobileErrorCode> errors) {

    }

    /**
     * Logs the update, then on the main thread maps its code to a step through
     * processUpdateToString. Codes without a mapping give "" and change nothing; for example 8031
     * gives "3", which turns on steps 1 to 3 through showUpdateScreen.
     */
    @Override
    public void progressUpdated(ProcessUpdate processUpdate) {
        log("Process update: " + processUpdateToString(processUpdate));

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (processUpdateToString(processUpdate).length() > 0) {
                    // Only "1" to "5" or "" come back from processUpdateToString, and "" is
                    // filtered above, so parseInt always sees one digit here.
                    Integer n = Integer.parseInt(processUpdateToString(processUpdate));
                    showUpdateScreen(n, null);

                }
            }
        });
    }

    /**
     * Turns on every step up to n, so steps reported out of order or skipped are still filled in:
     * n = 4 lights rows 1 to 4, passing over any tick already visible. Only n >= 6, which
     * standaloneTransactionCompleted sends for an approval, goes on to print the receipt for r;
     * progress updates never reach 6, since their mapping stops at 5.
     */
    private void showUpdateScreen(Integer n,StandaloneTransactionResult r){

        if(n>=1)
            if(tick1.getVisibility()==View.INVISIBLE)
            { setOn(view1,tick1); }
        if(n>=2)
            if(tick2.getVisibility()==View.INVISIBLE)
            { setOn(view2,tick2); }
        if(n>=3)
            if(tick3.getVisibility()==View.INVISIBLE)
            { setOn(view3,tick3); }
        if(n>=4)
            if(tick4.getVisibility()==View.INVISIBLE)
            { setOn(view4,tick4); }
        if(n>=5)
            if(tick5.getVisibility()==View.INVISIBLE) {

                setOn(view5, tick5);
            }
        if(n>=6) {
            if(tick6.getVisibility()==View.INVISIBLE)
            {
                setOn(view6,tick6);
            }

            final   Intent completePaymentPage = new Intent(FinalisePaymentActivity.this, CompletedPaymentActivity.class);

            final Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    SQLiteDatabase db = getDb();

                    DaoConfig dao = new DaoConfig();
                    String email = dao.getValS("UserEmail",db);
                    printReceipt(r);
                }
            };
            // The receipt is built 200 ms later on the main handler, after step six has been
            // switched on; printReceipt itself falls back to CompletedPaymentActivity when r has
            // no receipt data.
            mHandler.postDelayed(runnable, 200);
        }
    }

    /**
     * Marks one step as reached: tags the row "round", restyles, then plays the pop_in animation
     * on its tick. The listener keeps the tick INVISIBLE while the animation runs and makes it
     * VISIBLE at the end, which is the state showUpdateScreen tests.
     */
    public void setOn (View view, final View tick){
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.pop_in);
        myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation a){ tick.setVisibility(View.INVISIBLE);}
            public void onAnimationRepeat(Animation a){}
            public void onAnimationEnd(Animation a){ tick.setVisibility(View.VISIBLE); }
        });
        view.setTag("round");
        updateStyle();
        tick.startAnimation(myFadeInAnimation);
    }

    /**
     * Starts the sale; onResume calls it only while mFirstRun is false.
     */
    private void completePressed(){
        startTransactionButtonPushed();
    }

    @Override
    public void cashTransactionCompleted(TransactionResult transactionResult, List<CardEaseMobileErrorCode> errors) {

    }

    @Override
    public void chequeTransactionCompleted(TransactionResult transactionResult, List<CardEaseMobileErrorCode> errors) {

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){

        }
    }
    private void setupGui(){

    }
    /**
     * super.onBackPressed is not called, so Back never closes the screen directly; it asks the SDK
     * to terminate the running transaction, and configuration or PIN pad command failures are only
     * printed.
     */
    @Override
    public void onBackPressed() {
        try {
            CardEaseMobile.getInstance().terminateTransaction();
        } catch (PinpadCommandException e) {

            e.printStackTrace();
        } catch (ConfigurationException e) {

            e.printStackTrace();
        }
    }

    /**
     * Routes results from child screens: 1000 with RESULT_OK (CompletedPaymentActivity) and
     * DLG_COMPLETE with any result both finish this activity with RESULT_OK; DLG_SIGNATURE either
     * stashes the signature details for onResume or, on RESULT_CANCELED, declines it; request code
     * 1 comes from SelectPinPadActivity and is only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1000 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == DLG_COMPLETE) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == DLG_SIGNATURE && resultCode == RESULT_OK && data != null) {
            // Missing size extras default to 0, and setSignatureExt then sends nothing because it
            // needs both sides above 0.
            int w = data.getIntExtra("signature_w", 0);
            int h = data.getIntExtra("signature_h", 0);
            // null when SignatureActivity returned no PIN, which setSignatureExt passes on
            // unchanged.
            String pin = data.hasExtra("pin") ? data.getStringExtra("pin") : null;

            // the signature itself is applied in onResume
            mProcessSignature = true;
            mW = w;
            mH = h;
            mPin = pin;
        } else if (requestCode == DLG_SIGNATURE && resultCode == RESULT_CANCELED) {
            cancelSignature();
        } else if (requestCode == 1) {
            // Result codes from SelectPinPadActivity: 0 failed, 1 a PIN pad was selected, 2 the
            // selection was updated; the chosen name is read back from CardEaseMobileProperties.
            switch (resultCode) {
                case 0:
                    log("PINpad selection failed");
                    break;
                case 1:
                    log("Selected PIN Pad: " + CardEaseMobileProperties.fetch().getPinPadName());
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });
                    break;
                case 2:
                    log("Update PINpad selection: " + CardEaseMobileProperties.fetch().getPinPadName());
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Loads the layout, reads the amount and theme colours, binds and tints the six step rows,
     * then restores saved state. The sale itself is not started here but in onResume, after the
     * SDK has been initialised if needed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_finalise_payment);

        // Built on the main looper, so work posted from any thread runs on the UI thread.
        mHandler = new Handler(this.getApplicationContext().getMainLooper());

        mAmount = 0;
        mFirstRun = false;
        mProcessSignature = false;

        Intent intent = getIntent();
        // With no extras mAmount stays 0, and that 0 is what the sale amount string is then built
        // from.
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                mAmount = extras.getDouble("amount");
            }
        }
        // Amount string for the sale request: mAmount is in pounds, the SDK reads minor units
        // (pence), so £12.34 goes as "1234". Printed slips format mAmount again with 2 decimals.
        currentlySelectedAmount = Utils.formatCurrencyDecimalPlacesNoPound(mAmount * 100, 0);

        Utils.formatCurrencyDecimalPlaces(mAmount, 2);

        DaoConfig config = new DaoConfig();

        // Each colour is a packed ARGB int read from the config table once here and reused by
        // every view below.
        mTextColor = config.getValInt("body_color", getDb());

        mPrimaryColor = config.getValInt("primary_color", getDb());
        mPrimaryColorAlpha = config.getValInt("primary_color_alpha", getDb());
        mSecondaryColorAlpha = config.getValInt("secondary_color_alpha", getDb());

        setTextViewColor(R.id.text1, mTextColor);
        setTextViewColor(R.id.text2, mTextColor);
        setTextViewColor(R.id.text3, mTextColor);
        setTextViewColor(R.id.text4, mTextColor);
        setTextViewColor(R.id.text5, mTextColor);
        setTextViewColor(R.id.text6, mTextColor);

        view1 = (LinearLayout) findViewById(R.id.view1);
        view2 = (LinearLayout) findViewById(R.id.view2);
        view3 = (LinearLayout) findViewById(R.id.view3);
        view4 = (LinearLayout) findViewById(R.id.view4);
        view5 = (LinearLayout) findViewById(R.id.view5);
        view6 = (LinearLayout) findViewById(R.id.view6);

        tick1 = (ImageView) findViewById(R.id.tick1);
        tick2 = (ImageView) findViewById(R.id.tick2);
        tick3 = (ImageView) findViewById(R.id.tick3);
        tick4 = (ImageView) findViewById(R.id.tick4);
        tick5 = (ImageView) findViewById(R.id.tick5);
        tick6 = (ImageView) findViewById(R.id.tick6);

        image1 = (ImageView) findViewById(R.id.image1);
        image2 = (ImageView) findViewById(R.id.image2);
        image3 = (ImageView) findViewById(R.id.image3);
        image4 = (ImageView) findViewById(R.id.image4);
        image5 = (ImageView) findViewById(R.id.image5);
        image6 = (ImageView) findViewById(R.id.image6);

        view1.setBackgroundColor(mPrimaryColorAlpha);
        view2.setBackgroundColor(mPrimaryColorAlpha);
        view3.setBackgroundColor(mPrimaryColorAlpha);
        view4.setBackgroundColor(mPrimaryColorAlpha);
        view5.setBackgroundColor(mPrimaryColorAlpha);
        view6.setBackgroundColor(mPrimaryColorAlpha);

        tick1.setColorFilter(mTextColor);
        tick2.setColorFilter(mTextColor);
        tick3.setColorFilter(mTextColor);
        tick4.setColorFilter(mTextColor);
        tick5.setColorFilter(mTextColor);
        tick6.setColorFilter(mTextColor);

        image1.setColorFilter(mTextColor);
        image2.setColorFilter(mTextColor);
        image3.setColorFilter(mTextColor);
        image4.setColorFilter(mTextColor);
        image5.setColorFilter(mTextColor);
        image6.setColorFilter(mTextColor);

        // Each key is checked before reading, so an absent key keeps the default set above; "uuid"
        // is only present when a reference existed at save time. Restoring mFirstRun as true is
        // what stops onResume from starting a second sale.
        if (savedInstanceState != null) {

            if(savedInstanceState.containsKey("init"))
                mFirstRun = savedInstanceState.getBoolean("init");

            if(savedInstanceState.containsKey("init2"))
                mFirstRun2 = savedInstanceState.getBoolean("init2");

            if(savedInstanceState.containsKey("process"))
                mProcessSignature = savedInstanceState.getBoolean("process");

            if(savedInstanceState.containsKey("w"))
                mW = savedInstanceState.getInt("w");

            if(savedInstanceState.containsKey("h"))
                mH = savedInstanceState.getInt("h");

            if(savedInstanceState.containsKey("pin"))
                mPin = savedInstanceState.getString("pin");

            if(savedInstanceState.containsKey("uuid"))
                mTransactionReference= savedInstanceState.getString("uuid");
        }
        // Reports this screen by its simple class name with an empty extra field.
        AnalyticsService.sendAnalytics(this, getClass().getSimpleName(), "");
    }

    /**
     * Saves the values onCreate restores, under the same keys; mPin may be null and is stored as
     * such.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("init", mFirstRun);
        outState.putBoolean("init2", mFirstRun2);


        outState.putInt("w", mW);
        outState.putInt("h", mH);
        outState.putBoolean("process", mProcessSignature);
        outState.putString("pin", mPin);

        // An empty reference is not written, so onCreate leaves mTransactionReference null on
        // restore.
        if(!TextUtils.isEmpty(mTransactionReference))
            outState.putString("uuid", mTransactionReference);
    }

    /**
     * Runs in order: style, hiding the failure view, the HaleService receiver and binding for the
     * taximeter, SDK initialisation when needed, the one-time sale start, and last any signature
     * stashed by onActivityResult.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Logger.logInfo("R");

        initStyle();

        // Hidden at every resume; startTransactionButtonPushed hides it again when a sale starts.
        setVisibilityInv(R.id.payment_failed, false);

        if (usesTaximeter()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("bt_device_event");
            // Registration here and unregistration in onPause are paired, as are bindService and
            // unbindService, so each resume and pause leave them balanced.
            LocalBroadcastManager.getInstance(this).registerReceiver(haleServiceReceiver, intentFilter);
            Intent intent = new Intent(this, HaleService.class);
            bindService(intent, haleServiceConnection, BIND_AUTO_CREATE);
        }
        // Initialisation reports back through its listener; setCurrency(null) is also called again
        // in startTransactionButtonPushed before each sale.
        if(!CardEaseMobile.isInitialised()) {
            initCEM();
            setCurrency(null);
        }

        if(!mFirstRun){
            mFirstRun = true;
            completePressed();
        }

        if(mProcessSignature)
        {
            // Cleared before the file is read so a later resume cannot send the same signature
            // twice. An absent or empty "sign.bin" sends nothing.
            mProcessSignature=false;
            byte [] sign = Utils.loadFileInternal(FinalisePaymentActivity.this, "sign.bin");
            if(sign!=null&&sign.length>0){
                setSignatureExt(mW,mH,sign,mPin);
            }
        }
    }

    /**
     * Undoes onResume's taximeter setup; usesTaximeter() must give the same answer in both calls
     * for the bind and unbind to match.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Logger.logInfo("P");

        if (usesTaximeter()) {
            unbindService(haleServiceConnection);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(haleServiceReceiver);
        }
    }

    /**
     * Hides the soft keyboard after delay milliseconds, on the main thread through mHandler. It
     * sets the window's soft-input mode to hidden and asks the input method manager to hide input
     * for the root view's window token; any exception is logged rather than thrown.
     */
    public void hideKb(long delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    View view = getWindow().getDecorView().getRootView();
                    if (view != null) {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } catch (Exception ex) {
                    Logger.logError("hide kb", ex);

                }
            }
        }, delay);
    }
    /**
     * Outcome codes that setSignature_async passes to its OnSignatureResult: OK accepted, CANCEL
     * the SDK would not take the signature or had no instance, PIN an operator PIN problem,
     * EXCEPTION any other failure.
     */
    public static final int SIGN_ASYNC_OK = 0;
    public static final int SIGN_ASYNC_CANCEL = 1;
    public static final int SIGN_ASYNC_PIN = 2;
    public static final int SIGN_ASYNC_EXCEPTION = 3;

    /**
     * Sends a signature to the SDK on a background task and reports the outcome code on
     * completion. The MONO Signature is set only if the SDK holds none yet, then
     * signatureVerification(serviceMode, pin) is called; true from the task means OK, false means
     * CANCEL. A progress indicator is shown before the task and hidden on both completion paths.
     */
    public void setSignature_async(final int w, final int h, final byte[] sign, final String pin, final boolean serviceMode, final OnSignatureResult result) {

        showProgress(true);
        Tasks.executeInBackground(FinalisePaymentActivity.this, new BackgroundWork<Boolean>() {

            @Override
            public Boolean doInBackground() throws Exception {
                Signature imageSignature = new Signature(sign, w, h, SignatureFormatEnum.MONO);
                Logger.logInfo("=== Create signature >> " + Boolean.toString(serviceMode));

                if (CardEaseMobile.getInstance() != null) {

                    // When the SDK still holds a signature from an earlier attempt it is kept, so
                    // a retry after a wrong PIN only repeats the verification with the new PIN.
                    if (CardEaseMobile.getInstance().getSignature() == null)
                        if (!CardEaseMobile.getInstance().setSignature(imageSignature)) {
                            return false;
                        }
                    CardEaseMobile.getInstance().signatureVerification(serviceMode, pin);

                    return true;
                }
                return false;
            }
        }, new Completion<Boolean>() {
            @Override
            public void onSuccess(Context context, Boolean status) {

                showProgress(false);

                // A null status reports nothing to the caller.
                if (status != null && status == true) {
                    Logger.logInfo("=== Create signature OK");

                    if (result != null)
                        result.onSignatureResult(SIGN_ASYNC_OK);
                } else if (status != null && status == false) {
                    Logger.logInfo("=== Create signature CANCEL");

                    if (result != null)
                        result.onSignatureResult(SIGN_ASYNC_CANCEL);
                }
            }

            @Override
            public void onError(Context context, Exception e) {
                showProgress(false);

                // FinpayException and TransactionException are tested by two separate if
                // statements; OperatorPinIncorrect maps to SIGN_ASYNC_PIN and every other
                // TransactionException to SIGN_ASYNC_EXCEPTION.
                if (e instanceof FinpayException) {
                    Logger.logInfo("=== Create signature BAD PIN");

                    if (result != null)
                        result.onSignatureResult(SIGN_ASYNC_PIN);
                }

                if (e instanceof TransactionException) {
                    if (((TransactionException) e).getTransactionErrorCode() == CardEaseMobileErrorCode.TransactionErrorCode.OperatorPinIncorrect) {
                        Logger.logInfo("=== Create signature INCORRECT PIN");
                        if (result != null)
                            result.onSignatureResult(SIGN_ASYNC_PIN);
                    } else {
                        Logger.logInfo("=== Create signature CANCEL");
                        if (result != null)
                            result.onSignatureResult(SIGN_ASYNC_EXCEPTION);
                    }
                } else {
                    Logger.logInfo("=== Create signature EXCEPTION");
                    if (result != null)
                        result.onSignatureResult(SIGN_ASYNC_EXCEPTION);
                }
            }
        });
    }

    /**
     * Entry used from onResume: hides the keyboard and accepts the signature with serviceMode
     * true, then reacts to the outcome. CANCEL sends a 500 x 250 cancel signature with
     * verification false, EXCEPTION declines through cancelSignature, and PIN asks for a
     * four-digit operator PIN and retries with it, or sends the cancel signature when the operator
     * backs out. Nothing is sent unless sign is non-null and both sides are above 0.
     */
    public void setSignatureExt(final int w, final int h, final byte[] sign, final String pin) {
        hideKb(50);

        if (sign != null && w > 0 && h > 0) {
            this.setSignature_async(w, h, sign, pin, true, new OnSignatureResult() {
                @Override
                public void onSignatureResult(int code) {

                    switch (code) {
                        case SIGN_ASYNC_CANCEL: {
                            hideKb(50);

                            // 500 x 250 = 125000 bytes, every one set to 1, in the same MONO
                            // format as a real signature; the follow-up call passes serviceMode
                            // false and no callback, so its outcome is not acted on.
                            byte[] cancelSign = new byte[500 * 250];
                            Arrays.fill(cancelSign, (byte) 1);
                            setSignature_async(500, 250, cancelSign, null, false, null);
                            hideKb(50);
                        } break;

                        case SIGN_ASYNC_OK: {
                            hideKb(50);
                        } break;

                        case SIGN_ASYNC_EXCEPTION:
                            hideKb(50);
                            cancelSignature();
                            break;

                        case SIGN_ASYNC_PIN:
                            Logger.logError("*** Invalid PIN exception");

                            enterOperatorPin(FinalisePaymentActivity.this, new OnDialogQueryResult() {
                                @Override
                                public boolean OnDialogResult(boolean result, String str) {

                                    if (result) {
                                        // Recursion with the new PIN; when the SDK still holds the
                                        // signature from the first attempt, only verification is
                                        // repeated.
                                        setSignatureExt(w, h, sign, str);
                                    } else {
                                        byte[] cancelSign = new byte[500 * 250];
                                        Arrays.fill(cancelSign, (byte) 1);
                                        setSignature_async(500, 250, cancelSign, null, false, null);
                                        hideKb(50);
                                    }

                                    return false;
                                }
                            });
                            break;
                    }
                }
            });
        }
    }

    /**
     * Synchronous counterpart of setSignatureExt that runs the SDK calls on the calling thread and
     * reacts to exceptions instead of outcome codes: a SignatureException or a rejected
     * setSignature declines through cancelSignature, OperatorPinIncorrect asks for a new PIN and
     * retries, and any other TransactionException declines. Calls with a null signature or a side
     * of 0 do nothing.
     */
    public void setSignature(final int w, final int h, final byte[] sign, final String pin) {

        if (sign != null && w > 0 && h > 0) {

            try {

                hideKb(50);

                Signature imageSignature = new Signature(sign, w, h, SignatureFormatEnum.MONO);

                if (CardEaseMobile.getInstance() != null) {
                    Logger.logInfo("=== set signature ===");

                    if (CardEaseMobile.getInstance().getSignature() == null)
                        if (!CardEaseMobile.getInstance().setSignature(imageSignature)) {
                            cancelSignature();
                            return;
                        }

                    CardEaseMobile.getInstance().signatureVerification(true, pin);
                }

                hideKb(50);
            } catch (SignatureException ex) {
                Logger.logError("signature ex", ex);
                cancelSignature();
                return;
            } catch (TransactionException ex) {
                // A confirmed PIN reruns the whole method with it; backing out of the PIN dialog
                // declines the signature.
                if (ex.getTransactionErrorCode() == CardEaseMobileErrorCode.TransactionErrorCode.OperatorPinIncorrect) {
                    Logger.logError("*** Invalid PIN exception");

                    enterOperatorPin(FinalisePaymentActivity.this, new OnDialogQueryResult() {
                        @Override
                        public boolean OnDialogResult(boolean result, String str) {

                            if (result)
                                setSignature(w, h, sign, str);
                            else
                                cancelSignature();

                            return false;
                        }
                    });
                    return;
                } else
                    cancelSignature();
                Logger.logError("signature tr", ex);

            }
        }
    }

    /**
     * Declines the signature: a fixed 500 x 250 MONO image with every byte set to 1 is handed to
     * the SDK, then signatureVerification(false, null) is sent. Signature and transaction errors
     * are only logged, and the keyboard is hidden before and after.
     */
    public void cancelSignature() {
        try {
            Logger.logInfo("=== cancel signature ===");

            byte[] cancelSign = new byte[500 * 250];
            Arrays.fill(cancelSign, (byte) 1);

            hideKb(50);
            Signature imageSignature = new Signature(cancelSign, 500, 250, SignatureFormatEnum.MONO);

            if (CardEaseMobile.getInstance() != null) {
                CardEaseMobile.getInstance().setSignature(imageSignature);
                CardEaseMobile.getInstance().signatureVerification(false, null);
            }

            hideKb(50);
        } catch (SignatureException ex) {
            Logger.logError("signature ex", ex);
        } catch (TransactionException ex) {
            Logger.logError("signature tr", ex);
        }
    }

    /**
     * Asks for the operator PIN and hands it to listener. A confirmed entry that is empty or not
     * exactly four characters shows a warning and, once dismissed, reopens this dialog without
     * calling listener; only the length is checked. Any other answer, including backing out, hides
     * the keyboard and is passed on as (confirmed, pin). Example: "123" gives the warning and a
     * new dialog, "1234" reaches listener as (true, "1234").
     */
    public void enterOperatorPin(final Context ctx, final OnDialogQueryResult listener) {

        Utils.showPinDialog(ctx, "Previous pin attempt was incorrect.", R.string.enter_pin, new OnDialogQueryResult() {
            @Override
            public boolean OnDialogResult(boolean confirmed, String pin) {

                // isEmpty is tested first so a null pin never reaches pin.length() below.
                if (confirmed && TextUtils.isEmpty(pin)) {

                    Utils.showMessageDialog(ctx, "Pin must be 4 numbers", R.string.warning, new OnQueryResult() {
                        @Override
                        public boolean onQueryResult(boolean b) {
                            enterOperatorPin(ctx, listener);
                            return false;
                        }
                    });
                    return false;
                }
                if (confirmed && pin.length() != 4) {

                    Utils.showMessageDialog(ctx, "Pin must be 4 numbers", R.string.warning, new OnQueryResult() {
                        @Override
                        public boolean onQueryResult(boolean b) {
                            enterOperatorPin(ctx, listener);
                            return false;
                        }
                    });
                    return false;
                }

                try {
                    View view = getWindow().getDecorView().getRootView();
                    if (view != null) {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } catch (Exception ex) {
                    Logger.logError("Hide kb", ex);

                }


                if (listener != null)
                    listener.OnDialogResult(confirmed, pin);

                return false;
            }
        });
    }

    //region CEM
    private static final String TID = "YOUR_TERMINAL_ID";
    private static final String TK = "YOUR_TRANSACTION_KEY";
    private static final boolean USE_DEBUG_CODE = false;
    /**
     * Tag for the Log.e calls in the PIN pad set-up methods.
     */
    public static final String LOGGER_STR = "PaymentActivity";

    /**
     * Set by haleServiceConnection once the bound service connects and cleared on disconnect;
     * sendToPrinter and sendToPrinterNoAction print through it when usesTaximeter() is true.
     */
    private HaleService haleService;

    private StandaloneTransactionResult finalResult;

    /**
     * Binding is made in onResume and released in onPause; the binder is cast to
     * HaleService.HaleServiceBinder to reach the service instance.
     */
    private final ServiceConnection haleServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            haleService = ((HaleService.HaleServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            haleService = null;
        }
    };

    /**
     * Starts SDK initialisation with the application context and the string "FAREPAY". The SDK
     * answers through the listener: a new or existing password is asked for with a dialog, and
     * completion is only logged, with the storage error code on failure.
     */
    private void initCEM() {

        CardEaseMobile.initialise(new ICardEaseMobileInitialisationListener() {

            @Override
            public void newPasswordRequired() {
                requestNewPassword();
            }

            @Override
            public void passwordRequired(int attemptsRemaining) {
                requestEnterPassword();
            }

            @Override
            public void cemInitialisationCompleted(boolean success, CardEaseMobileErrorCode.StorageErrorCode errorCode) {
                if (success) {
                    log("CardEase Mobile initialised");
                    log("Version: " + CardEaseMobileProperties.getSoftwareVersion() + ", Name: " + CardEaseMobileProperties.getSoftwareVersionName());
                } else {
                    log("Failed to initialise CardEase Mobile");
                    log(errorCode.toString());
                }
            }
        }, this.getApplicationContext(), "FAREPAY");
    }

    /**
     * Chooses the SDK currency for card payments. With properties null the current ones are
     * fetched, and nothing happens if none exist. The first card currency whose symbol, or failing
     * that char code, equals the R.string.pound resource is set and saved; if none matches, or the
     * map or list is missing, "Currency not found." is logged, and any exception is logged as
     * well.
     */
    public void setCurrency(CardEaseMobileProperties properties) {
        try {

            if (properties == null)
                properties = CardEaseMobileProperties.fetch();
            if (properties == null)
                return;

        boolean found = false;

        HashMap<PaymentMethod, ArrayList<Currency>> allCurrencies =  properties.getAvailableCurrencies();

        if (allCurrencies != null)
        {
            ArrayList<Currency> currencies = allCurrencies.get(PaymentMethod.Card);
            if (currencies != null && currencies.size() > 0)
            {

                    String currencyCode = getResources().getString(R.string.pound);
                    if (currencies != null && currencies.size() > 0 && !TextUtils.isEmpty(currencyCode)) {

                        // Within each currency the symbol is compared before the char code, and
                        // the loop stops at the first match, so list order decides between
                        // currencies that both match.
                        for (Currency curr : currencies) {
                            String s = curr.getSymbol();
                            if (!TextUtils.isEmpty(s) && s.equals(currencyCode)) {
                                found = true;
                                properties.setCurrency(curr);
                                properties.save();
                                Logger.logError("set currency:" + curr.getSymbol());
                                break;
                            }
                            s = curr.getCharCode();
                            if (!TextUtils.isEmpty(s) && s.equals(currencyCode)) {
                                found = true;
                                properties.setCurrency(curr);
                                properties.save();
                                Logger.logError("set currency:" + curr.getSymbol());
                                break;
                            }
                        }
                    }
            }
        }

        if (!found)
            Logger.logError("Currency not found.");

        } catch (Exception ex) { Logger.logError("set currency error", ex); }
    }

    private void requestNewPassword() {
        log("Requesting new password");
        requestPassword("Enter New Password:");
    }

    private void requestEnterPassword() {
        requestPassword("Enter Password:");
    }

    /**
     * Opens a password dialog on the UI thread. OK with non-empty text passes it to
     * CardEaseMobile.setPassword with the application context; OK with an empty field sends
     * nothing, and Cancel only logs.
     */
    private void requestPassword(final String requestText) {
        log("Requesting password");

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(FinalisePaymentActivity.this);
                alert.setTitle(requestText);

                // Set an EditText view to get user input
                final EditText input = new EditText(FinalisePaymentActivity.this);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                alert.setView(input);

                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int completed) {
                        if (input.getText().toString().length() > 0) {
                            CardEaseMobile.setPassword(input.getText().toString(), getApplicationContext());
                        }
                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int completed) {
                        log("Unable to create database");
                    }
                });
                alert.show();
            }
        });
    }

    /**
     * SelectPinPadActivity answers under request code 1, handled in onActivityResult.
     */
    private void selectPinPadButtonPushed() {
        log("Selecting PINpad");
        Intent intent = new Intent(this, SelectPinPadActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Connect to the selected PINpad
     */
    private void connectButtonPushed() {
        log("About to connect to PINpad");
        // Each step hands on to the next: the PIN pad check's listener runs the TMS update or the
        // connection, and the update's listener connects, so one call here walks the whole chain
        // from the first step still needed.
        if (CardEaseMobile.getInstance().isPinPadCheckRequired()) {
            performPinPadCheck();
        } else if (CardEaseMobile.getInstance().isUpdateRequired()) {
            performTmsUpdate();
        } else if (!CardEaseMobile.getInstance().isPinPadConnected()) {
            performConnectToPinPad();
        } else {
            log("PINpad already connected");
        }
    }

    /**
     * Starts a sale for currentlySelectedAmount. A new reference is drawn, the currency is chosen
     * again, this activity is registered as the SDK listener, and on-device tipping is switched on
     * when the terminal supports it on the device or both ways.
     */
    private void startTransactionButtonPushed() {
        String AMOUNTSTRING="";
        AMOUNTSTRING = currentlySelectedAmount;
        log("Starting transaction for amount: " + AMOUNTSTRING);
        setVisibilityInv(R.id.payment_failed, false);

        try {
            // A fresh UUID per attempt; it is the reference sent with the sale, stored for
            // uncommitted approvals and kept in the bundle under "uuid".
            mTransactionReference = UUID.randomUUID().toString();

            setCurrency(null);
            // Registered before processSaleTransaction so the progress, signature and result
            // callbacks of this sale reach this activity.
            CardEaseMobile.getInstance().setListener(this);

            CardEaseMobileTippingEnum gratuitySupportAvailable = CardEaseMobileProperties.fetch().isGratuitySupportAvailable();
            // OnDevice and Both enable on-device gratuity; any other setting leaves the gratuity
            // setting untouched.
            if (gratuitySupportAvailable.equals(CardEaseMobileTippingEnum.OnDevice) ||
                    gratuitySupportAvailable.equals(CardEaseMobileTippingEnum.Both))
                CardEaseMobile.getInstance().setGratuityEnabled(CardEaseMobileTippingEnum.OnDevice);

            // Sends currentlySelectedAmount, built in onCreate in pence, as an Actual
            // amount. Configuration and transaction errors here are only logged, and no failure
            // dialog follows.
            CardEaseMobile.getInstance().processSaleTransaction(AMOUNTSTRING, CardEaseMobileAmountTypeEnum.Actual, mTransactionReference);

        } catch (ConfigurationException e) {
            log("Error: " + e.getConfigurationErrorCode().getCode());
        } catch (TransactionException e) {
            log("Error: " + e.getTransactionErrorCode().getCode());
        }
    }


    /**
     * The check reports through pinPadCheckListener; connection and configuration errors are only
     * logged.
     */
    private void performPinPadCheck() {
        log("Performing PINpad check");

        try {
            CardEaseMobile.getInstance().pinPadCheck(pinPadCheckListener);
        } catch (ConnectionException e) {
            log("PINpad Check: Failed to connect to PIN pad");
            log("Error: " + e.getPortCommsConnectionErrorCode().getCode());
        } catch (ConfigurationException e) {
            log("PINpad Check: CardEase Mobile not configured");
            log("Error: " + e.getConfigurationErrorCode().getCode());
        }
    }

    /**
     * Asks the SDK to update from TMS, forcing it when the SDK recommends a forced update. Success
     * connects the PIN pad through tmsUpdateListener; a PinPadCheckRequired error runs the check
     * instead, whose listener then comes back here or connects. A rooted device or any other
     * configuration error is logged and stops the chain.
     */
    private void performTmsUpdate() {
        log("Performing TMS update");

        try {
            CardEaseMobile.getInstance().updateFromTms(
                    tmsUpdateListener,
                    CardEaseMobile.getInstance().isForcedUpdateRecommended(),
                    false);
        } catch (DeviceRootedException e) {
            log("TmsUpdate failed");
            log("TmsUpdate: Rooted device detected");
            Log.e(LOGGER_STR, e.getLocalizedMessage(), e);
        } catch (ConfigurationException e) {
            if (e.getConfigurationErrorCode() == CardEaseMobileErrorCode.ConfigurationErrorCode.PinPadCheckRequired) {
                log("TmsUpdate failed");
                log("TmsUpdate: PINpad check required");
                performPinPadCheck();
            } else {
                log("TmsUpdate failed");
                log("TmsUpdate: CardEase Mobile not configured");
                Log.e(LOGGER_STR, e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * The result arrives in pinPadConnectionListener; an already connected PIN pad and other
     * configuration errors are logged, as are connection failures.
     */
    private void performConnectToPinPad() {
        log("Connecting to PINpad");

        try {
            CardEaseMobile.getInstance().connectToPinPad(pinPadConnectionListener);
        } catch (ConfigurationException e) {
            if (e.getConfigurationErrorCode() == CardEaseMobileErrorCode.ConfigurationErrorCode.PinPadAlreadyConnected) {
                log("Connect: PINpad already connected");
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                    }
                });
            } else {
                log("Connect: CardEase Mobile not configured");
                log("Error: " + e.getConfigurationErrorCode().getCode());
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                    }
                });
            }
        } catch (ConnectionException e) {
            log("Connect: Failed to connect to PINpad");
            Log.e(LOGGER_STR, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Final SDK callback for the sale. Approved results light step 6 and print the receipt through
     * showUpdateScreen; approvals still UnCommitted are first stored by reference with
     * DaoTransaction and an alarm is set through BackgroundWorkerReceiver. A null result or any
     * other outcome shows the first error's text, or "Transaction failed" when there are no
     * errors, in the retake dialog and prints a void slip with the same reason. All view work is
     * posted to mHandler.
     */
    @Override
    public void standaloneTransactionCompleted(final StandaloneTransactionResult result, List<CardEaseMobileErrorCode> errors) {
        if (result == null) {

            if (errors != null && errors.size() > 0) {
                // Only the first error is used. Example: code 5080 gives "Customer cancelled
                // transaction." as both the dialog text and the slip's reason; a code with no
                // case, such as 5077, gives an empty text.
                final CardEaseMobileErrorCode errCode = errors.get(0);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog closes the activity once answered, while the void slip prints
                        // asynchronously with no follow-up action, so closing does not wait for
                        // the print.
                        showRetakeWithError(transactionErrorToString(errCode));
                        printVoidReceipt(transactionErrorToString(errCode));
                    }
                });

            } else { mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showRetakeWithError("Transaction failed");
                    printVoidReceipt("Transaction failed");
                }
            });

            }

        } else {
            if (result.transactionResult() == TransactionResultEnum.Approved) {
                if (result.state() == TransactionStateEnum.UnCommitted) {

                    // Only approved sales in the UnCommitted state are stored here; committed
                    // approvals go straight to the receipt.
                    Transaction tr = new Transaction(mTransactionReference);
                    DaoTransaction trDao = new DaoTransaction();
                    trDao.storeData(tr,getDb());
                    new BackgroundWorkerReceiver().setAlarm(this);
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showUpdateScreen(6, result);
                    }
                });

            } else {

                if (errors != null && errors.size() > 0) {
                    final CardEaseMobileErrorCode errCode = errors.get(0);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showRetakeWithError(transactionErrorToString(errCode));
                            printVoidReceipt(transactionErrorToString(errCode));
                        }
                    });
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showRetakeWithError("Transaction failed");
                            printVoidReceipt("Transaction Failed");
                        }
                    });
                }
            }
        }
    }
    //endregion

    //region CEM callbacks

    private ITmsUpdateListener tmsUpdateListener = new ITmsUpdateListener() {

        // Chains the TMS update into the PIN pad connection on success; a failure is only logged.
        @Override
        public void updateFinished(Date lastUpdate) {
            log("TMS update completed at " + df.format(lastUpdate));

            performConnectToPinPad();
        }

        @Override
        public void updateFailed(CardEaseMobileErrorCode errorCode) {
            log("TMS update failed");
            log("Error: " + errorCode.getCode());

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                }
            });
        }
    };

    /**
     * Second link of the set-up chain: a passed check moves on to the TMS update when the SDK
     * still needs one, otherwise straight to connecting; a failed check logs its port error and
     * stops.
     */
    private IPinPadCheckListener pinPadCheckListener = new IPinPadCheckListener() {
        @Override
        public void checkCompleted(boolean passed, CardEaseMobileErrorCode.PortCommsConnectionErrorCode errorCode) {
            if (passed) {
                log("PINpad check completed successfully");
                if (CardEaseMobile.getInstance().isUpdateRequired()) {
                    performTmsUpdate();
                } else {
                    performConnectToPinPad();
                }
            } else {
                log("Error: " + errorCode.getCode());
            }
        }
    };

    /**
     * Connection progress is only logged; none of these events starts the sale, which onResume
     * starts on its own.
     */
    private IPinPadConnectionListener pinPadConnectionListener = new IPinPadConnectionListener() {

        //region IPinPadConnectionListener
        @Override
        public void connected(boolean success, CardEaseMobileErrorCode.PortCommsConnectionErrorCode errorCode) {
            if (success) {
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
        public void initialisationCompleted(boolean success, CardEaseMobileErrorCode errorCode) {
            if (success) {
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
        public void rebootingDevice(boolean rebooting) {
            if (rebooting) {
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
        //endregion
    };
    //endregion

    private ArrayList<String> logs = new ArrayList<>();
    final int MAX_LOG = 100;

    /**
     * Static, so every instance logs under one lock; log is called from SDK callbacks and from the
     * UI thread, and the lock keeps those Logger.logInfo calls from running at the same time.
     */
    private static Object LoggingLock = new Object();

    private void log(String message) {
        synchronized (LoggingLock) {
            Logger.logInfo(message);
        }
    }

    // Maps a process update code to the step number shown on screen
    private String processUpdateToString(ProcessUpdate update) {
        String s = "";
        // A null update yields "", which progressUpdated ignores.
        if (update == null) {
            return s;
        }

        s += Integer.toString(update.getCode()) + ": ";

        // Step order differs from the numeric order of the codes: 8004 is step 4 although it is
        // lower than 8022, which is step 2. Every other code gives "", so no step changes.
        switch (update.getCode()) {
            case 8001:
                s = "1";
                break;
            case 8004:
                s = "4";
                break;
            case 8015:
                s = "5";
                break;
            case 8022:
                s = "2";
                break;
            case 8031:
                s = "3";
                break;
            default:
                s = "";
                break;
        }

        return s;
    }

    /**
     * Turns an SDK error code into the text shown in the retake dialog and printed as the void
     * slip's reason. A null code gives "".
     */
    private String transactionErrorToString(CardEaseMobileErrorCode errorCode) {
        String s = "";
        if (errorCode == null) {
            return s;
        }

        s += Integer.toString(errorCode.getCode()) + ": ";

        // Several codes share one message, and any code without a case, such as 5006 or anything
        // outside 5001 to 5120, falls to default and gives "", so the message passed on is then
        // empty.
        switch (errorCode.getCode()) {
            case 5001:
                s = "The transaction failed due to an unknown error.";
                break;
            case 5002:
                s = "Server Error";
                break;
            case 5003:
                s = "Server Error";
                break;
            case 5004:
                s = "Server Error";
                break;
            case 5005:
                s = "Server Error";
                break;
            case 5008:
                s = "Payment amount is invalid";
                break;
            case 5009:
                s = "Payment amount is invalid";
                break;
            case 5010:
                s = "The card has been banned for use on this payment system.";
                break;
            case 5011:
                s = "The card details have not been found.";
                break;
            case 5012:
                s = "The card details are unavailable.";
                break;
            case 5013:
                s = "The transaction can't be found";
                break;
            case 5014:
                s = "The transaction can't be found";
                break;
            case 5015:
                s = "Invalid Card";
                break;
            case 5016:
                s = "Invalid Card";
                break;
            case 5017:
                s = "Unrecognizable card type";
                break;
            case 5018:
                s = "Card can't be read - card has been overused on this payment system";
                break;
            case 5019:
                s = "Card can't be read - Expiry date invalid";
                break;
            case 5020:
                s = "Card can't be read - Expiry date invalid";
                break;
            case 5021:
                s = "Card can't be read - Expiry date invalid";
                break;
            case 5022:
                s = "Transaction Failed";
                break;
            case 5023:
                s = "Transaction Failed";
                break;
            case 5024:
                s = "Transaction Failed";
                break;
            case 5025:
                s = "Card can't be read - Issue Number invalid";
                break;
            case 5026:
                s = "Card can't be read - Issue Number invalid";
                break;
            case 5027:
                s = "Transaction Failed";
                break;
            case 5028:
                s = "Transaction Failed";
                break;
            case 5029:
                s = "Transaction Failed";
                break;
            case 5030:
                s = "Card can't be read";
                break;
            case 5031:
                s = "Card can't be read";
                break;
            case 5032:
                s = "Card can't be read";
                break;
            case 5033:
                s = "Card can't be read";
                break;
            case 5034:
                s = "Card can't be read";
                break;
            case 5035:
                s = "Card can't be read - Start date invalid";
                break;
            case 5036:
                s = "Card can't be read - Start date invalid";
                break;
            case 5037:
                s = "Card can't be read - Start date invalid";
                break;
            case 5038:
                s = "The payment system is currently unavailable";
                break;
            case 5039:
                s = "Terminal ID error - please check settings";
                break;
            case 5040:
                s = "Terminal ID error - please check settings";
                break;
            case 5041:
                s = "Terminal ID error - please check settings";
                break;
            case 5042:
                s = "Terminal ID error - please check settings";
                break;
            case 5043:
                s = "Usage exceeded";
                break;
            case 5044:
                s = "This transaction has already been refunded";
                break;
            case 5045:
                s = "This transaction has already been settled";
                break;
            case 5046:
                s = "This transaction has already been voided";
                break;
            case 5047:
                s = "This transaction key is missing";
                break;
            case 5048:
                s = "This transaction key is missing";
                break;
            case 5049:
                s = "This transaction key is missing";
                break;
            case 5050:
                s = "This transaction can't be found";
                break;
            case 5051:
                s = "This transaction was originally declined";
                break;
            case 5052:
                s = "This transaction has not been commited";
                break;
            case 5053:
                s = "Payment has failed, please check your settings and try again";
                break;
            case 5054:
                s = "Payment has failed, please check your settings and try again";
                break;
            case 5055:
                s = "Payment has failed, please check your settings and try again";
                break;
            case 5056:
                s = "Payment has failed, please check your settings and try again";
                break;
            case 5057:
                s = "Payment has failed, please check your settings and try again";
                break;
            case 5058:
                s = "Payment has failed, please check your settings and try again";
                break;
            case 5059:
                s = "Payment has failed, please check your settings and try again";
                break;
            case 5060:
                s = "Payment has failed, please check your settings and try again";
                break;
            case 5061:
                s = "Payment has failed, please check your settings and try again";
                break;
            case 5062:
                s = "Payment has failed, please check your settings and try again";
                break;
            case 5063:
                s = "Card can't be read - Unexpected response from issuer";
                break;
            case 5064:
                s = "Unknown transaction response";
                break;
            case 5065:
                s = "Pin pad terminated transaction.";
                break;
            case 5066:
                s = "Card can't be read";
                break;
            case 5067:
                s = "Card can't be read";
                break;
            case 5068:
                s = "Card can't be read";
                break;
            case 5069:
                s = "Card can't be read";
                break;
            case 5070:
                s = "Card can't be read";
                break;
            case 5071:
                s = "Card can't be read";
                break;
            case 5072:
                s = "Card can't be read";
                break;
            case 5073:
                s = "Card can't be read";
                break;
            case 5074:
                s = "Card can't be read";
                break;
            case 5075:
                s = "Card can't be read";
                break;
            case 5076:
                s = "Card can't be read";
                break;
            case 5078:
                s = "Card can't be read";
                break;
            case 5079:
                s = "Card was removed before transaction was complete";
                break;
            case 5080:
                s = "Customer cancelled transaction.";
                break;
            case 5081:
                s = "Card can't be read";
                break;
            case 5082:
                s = "Card can't be read";
                break;
            case 5083:
                s = "Card can't be read";
                break;
            case 5084:
                s = "Payment has failed, please check your settings and try again";
                break;
            case 5085:
                s = "Payment has failed, please check your settings and try again";
                break;
            case 5086:
                s = "Payment has failed, please check your settings and try again";
                break;
            case 5087:
                s = "Card not eligible for this transaction";
                break;
            case 5088:
                s = "Payment timed out";
                break;
            case 5089:
                s = "Payment has failed, please check your settings and try again";
                break;
            case 5090:
                s = "Payment has failed, please check your settings and try again";
                break;
            case 5091:
                s = "Payment has failed, please check your settings and try again";
                break;
            case 5092:
                s = "No card inserted or the card has been removed too soon";
                break;
            case 5093:
                s = "Card can't be read";
                break;
            case 5094:
                s = "Payment has failed, please check your settings and try again";
                break;
            case 5095:
                s = "Payment has failed, please check your settings and try again";
                break;
            case 5096:
                s = "Payment has failed, please check your settings and try again";
                break;
            case 5097:
                s = "Payment has failed, please check your settings and try again";
                break;
            case 5098:
                s = "Payment has failed, please check your settings and try again";
                break;
            case 5099:
                s = "Payment has failed, please check your settings and try again";
                break;
            case 5100:
                s = "The card has been blocked";
                break;
            case 5101:
                s = "The transaction has timed out";
                break;
            case 5102:
                s = "The transaction was aborted";
                break;
            case 5103:
                s = "Payment has failed, please check your settings and try again";
                break;
            case 5104:
                s = "Payment has failed, please check your settings and try again";
                break;
            case 5105:
                s = "There was an error during pin entry";
                break;
            case 5106:
                s = "The operator pin entered was incorrect";
                break;
            case 5107:
                s = "Offline request has failed";
                break;
            case 5108:
                s = "The contactless payment has timed out";
                break;
            case 5109:
                s = "Contactless payment error - please check your terminal's settings";
                break;
            case 5110:
                s = "No payment methods enabled";
                break;
            case 5111:
                s = "Card swiping is not enabled";
                break;
            case 5112:
                s = "EMV interface is not enabled";
                break;
            case 5113:
                s = "EMV requires a fallback to magstripe - magstripe is not enabled";
                break;
            case 5114:
                s = "Contactless requires EMV or Magstripe - neither of which are enabled";
                break;
            case 5115:
                s = "Contacless requires EMV - EMV is not enabled";
                break;
            case 5116:
                s = "Online pin error";
                break;
            case 5117:
                s = "Online pin error";
                break;
            case 5118:
                s = "Online pin error";
                break;
            case 5119:
                s = "Online pin error";
                break;
            case 5120:
                s = "Merchant has terminated the transaction";
                break;
            default:
                s = "";
                break;
        }

        return s;
    }

    /**
     * Shows the failure message under the payment_failed title; answering the dialog in any way
     * finishes this activity.
     */
    private void showRetakeWithError(String errorMessage) {

        Utils.showMessageDialog(this, errorMessage, R.string.payment_failed, new OnQueryResult() {
            @Override
            public boolean onQueryResult(boolean confirmed) {
                FinalisePaymentActivity.this.finish();
                return false;
            }
        });

    }

    /**
     * Builds and prints the slip for a failed sale. Labels and header and footer text come from
     * the config table, the date and time are the phone's current ones, sale and total both show
     * mAmount, and the reason line carries message. It prints through sendToPrinterNoAction with
     * an empty receipt dictionary, so no completion screen follows.
     */
    private void printVoidReceipt(String message){

        String receipt = "";
        final JSONObject receiptDict= new JSONObject();

        DaoConfig config = new DaoConfig();
        config.getValS("terminal_id", getDb());


        receipt += "*** Payment Failed ***\r\n\n";
        receipt += "\n" + config.getValS("receipt_template_receipt_header", getDb()) + "\r\n\n\n";
        receipt += config.getValS("receipt_template_label_badge_number", getDb()) + config.getValS("receipt_template_receipt_badge_number", getDb()) + "\r\n";
        receipt += config.getValS("receipt_template_label_date", getDb()) + " " +  android.text.format.DateFormat.format("dd/MM/yyyy", new java.util.Date()) + "\r\n";
        // "hh" is the 12-hour field, so a time of 14:05:09 prints as 02:05:09 with no AM/PM
        // marker; the date above uses day/month/year.
        receipt += config.getValS("receipt_template_label_time", getDb()) + " " +  android.text.format.DateFormat.format("hh:mm:ss", new java.util.Date()) + "\r\n\r\n";
        receipt += "----------------------------\r\n";
        String AMOUNTSTRING = Utils.formatCurrencyDecimalPlacesNoPound(mAmount,2);

        receipt += config.getValS("receipt_template_label_sale", getDb()) + " " + AMOUNTSTRING + "\r\n";

        receipt += "----------------------------\r\n";
        receipt += config.getValS("receipt_template_label_total", getDb()) + " " + AMOUNTSTRING + "\r\n\r\n";

        receipt += "Transaction Voided\r\n";
        receipt += "Reason: "+message+"\r\n";
        receipt += "\r\n"  + config.getValS("receipt_template_receipt_footer", getDb()) + "\r\n";



        // Copied to a final local because the anonymous callback can only capture final variables.
        final String _receipt = receipt;
        getImages(new OnImagesResult() {
            @Override
            public void onImagesResult(boolean success, byte[] header, byte[] footer) {
                FinalisePaymentActivity.this.sendToPrinterNoAction(header, footer, _receipt, receiptDict);
            }
        });

    }


    /**
     * Builds the customer receipt from the SDK's receipt fields and the configured labels, fills
     * receiptDict with the same values under date, time, sale, tip, total, card_type, mask_pan,
     * expiry_date, verification_type and status, then prints with sendToPrinter, which opens
     * CompletePaymentActivity afterwards. Without a result or receipt data it skips printing and
     * opens CompletedPaymentActivity with the amount under request code 1000.
     */
    private void printReceipt(StandaloneTransactionResult result){

        String receipt = "";
        final JSONObject receiptDict= new JSONObject();


        if (result != null && result.getReceiptData() != null) {
            Map<String, ReceiptField> map = result.getReceiptData().getAllFields();

            DaoConfig config = new DaoConfig();
            config.getValS("terminal_id", getDb());
            receipt += config.getValS("receipt_template_receipt_header", getDb()) + "\r\n\n\n";
            receipt += config.getValS("receipt_template_label_badge_number", getDb()) + config.getValS("receipt_template_receipt_badge_number", getDb()) + "\r\n";
            // The datetime value is split on spaces: the first piece fills the date line and the
            // second the time line, so a value shaped "<date> <time>" gives one of each; the time
            // line needs a second piece to be present.
            if(map.get("cem.receipt.datetime")!=null && map.get("cem.receipt.datetime").getValue()!=null){
                String dtN = map.get("cem.receipt.datetime").getValue();
                String[] sep = dtN.split(" ");
                receipt += config.getValS("receipt_template_label_date", getDb()) + " " + sep[0] + "\r\n";
                try { receiptDict.put("date", sep[0]); } catch (JSONException e) { e.printStackTrace(); }
            }
            if (map.get("cem.receipt.datetime") != null) {
                String dtN = map.get("cem.receipt.datetime").getValue();
                String[] sep = dtN.split(" ");
                receipt += config.getValS("receipt_template_label_time", getDb()) + " " + sep[1] + "\r\n\r\n";
                try { receiptDict.put("time", sep[1]); } catch (JSONException e) { e.printStackTrace(); }
            }

            receipt += "----------------------------\r\n";
            // Sale is always mAmount, formatted again here, while tip, total and the card lines
            // are the SDK's own strings copied as they are; each optional field is printed only
            // when present.
            String AMOUNTSTRING = Utils.formatCurrencyDecimalPlacesNoPound(mAmount,2);

            receipt += config.getValS("receipt_template_label_sale", getDb()) + " " + AMOUNTSTRING + "\r\n";
            try { receiptDict.put("sale", AMOUNTSTRING); } catch (JSONException e) { e.printStackTrace(); }


            if (map.get("cem.receipt.gratuity") != null) {
                receipt += config.getValS("receipt_template_label_tip", getDb()) + " " + map.get("cem.receipt.gratuity").getValue() + "\r\n";
                try { receiptDict.put("tip", map.get("cem.receipt.gratuity").getValue()); } catch (JSONException e) { e.printStackTrace(); }
            }
            receipt += "----------------------------\r\n";
            // total is what goToCompletedPaymentPage later parses as the amount, so when this
            // field is missing the completion screen gets no arg_amount.
            if (map.get("cem.receipt.transcationtotal") != null) {
                receipt += config.getValS("receipt_template_label_total", getDb()) + " " + map.get("cem.receipt.transcationtotal").getValue() + "\r\n\r\n";
                try { receiptDict.put("total", map.get("cem.receipt.transcationtotal").getValue()); } catch (JSONException e) { e.printStackTrace(); }
            }
            if (map.get("cem.receipt.app.preferred.name") != null) {
                receipt += map.get("cem.receipt.app.preferred.name").getValue() + "\r\n";
                try { receiptDict.put("card_type", map.get("cem.receipt.app.preferred.name").getValue()); } catch (JSONException e) { e.printStackTrace(); }
            }
            if (map.get("cem.receipt.maskedcardnumber") != null) {
                receipt += config.getValS("receipt_template_label_card_number", getDb()) + " " + map.get("cem.receipt.maskedcardnumber").getValue() + "\r\n";
                try { receiptDict.put("mask_pan", map.get("cem.receipt.maskedcardnumber").getValue()); } catch (JSONException e) { e.printStackTrace(); }
            }
            if (map.get("cem.receipt.expiry.date") != null) {
                receipt += config.getValS("receipt_template_label_expiry", getDb()) + " " + map.get("cem.receipt.expiry.date").getValue() + "\r\n";
                try { receiptDict.put("expiry_date", map.get("cem.receipt.expiry.date").getValue()); } catch (JSONException e) { e.printStackTrace(); }
            }
            if (map.get("cem.receipt.cvm") != null) {
                receipt += map.get("cem.receipt.cvm").getValue() + "\r\n";
                try { receiptDict.put("verification_type", map.get("cem.receipt.cvm").getValue()); } catch (JSONException e) { e.printStackTrace(); }
            }
            if (map.get("cem.receipt.result") != null) {
                receipt += map.get("cem.receipt.result").getValue() + "\r\n";
                try { receiptDict.put("status", map.get("cem.receipt.result").getValue()); } catch (JSONException e) { e.printStackTrace(); }
            }
            receipt += "\r\n"  + config.getValS("receipt_template_receipt_footer", getDb()) + "\r\n";
            final ArrayList<String> list = new ArrayList<>();
            finalResult = result;
            list.add(receipt);

            final String _receipt = receipt;
            getImages(new OnImagesResult() {
                @Override
                public void onImagesResult(boolean success, byte[] header, byte[] footer) {
                    FinalisePaymentActivity.this.sendToPrinter(header, footer, _receipt, receiptDict);
                }
            });
        } else {

            final Intent completePaymentPage = new Intent(FinalisePaymentActivity.this, CompletedPaymentActivity.class);
            completePaymentPage.putExtra("amount", mAmount);

            startActivityForResult(completePaymentPage, 1000);
        }
    }

    /**
     * Builds the slip printed for a paper signature check. It has the same fields as printReceipt
     * plus a sign-here area, and prints through sendToPrinterNoAction so the SDK flow continues
     * without opening the completion screen; the check dialog follows from verifySignature.
     * Without receipt data it opens CompletedPaymentActivity with request code 1000 instead.
     */
    private void printSignatureReceipt(ReceiptData res) {

        String receipt = "";
        final JSONObject receiptDict= new JSONObject();

        if (res != null && res != null) {
            Map<String, ReceiptField> map = res.getAllFields();

            DaoConfig config = new DaoConfig();
            config.getValS("terminal_id", getDb());
            receipt += config.getValS("receipt_template_receipt_header", getDb()) + "\r\n\n\n";
            receipt += config.getValS("receipt_template_label_badge_number", getDb()) + config.getValS("receipt_template_receipt_badge_number", getDb()) + "\r\n";
            if (map.get("cem.receipt.datetime") != null && map.get("cem.receipt.datetime").getValue() != null) {
                String dtN = map.get("cem.receipt.datetime").getValue();
                String[] sep = dtN.split(" ");
                receipt += config.getValS("receipt_template_label_date", getDb()) + " " + sep[0] + "\r\n";
                try { receiptDict.put("date", sep[0]); } catch (JSONException e) { e.printStackTrace(); }
            }
            if (map.get("cem.receipt.datetime") != null) {
                String dtN = map.get("cem.receipt.datetime").getValue();
                String[] sep = dtN.split(" ");
                receipt += config.getValS("receipt_template_label_time", getDb()) + " " + sep[1] + "\r\n\r\n";
                try { receiptDict.put("time", sep[1]); } catch (JSONException e) { e.printStackTrace(); }
            }

            receipt += "----------------------------\r\n";
            String AMOUNTSTRING = Utils.formatCurrencyDecimalPlacesNoPound(mAmount, 2);

            receipt += config.getValS("receipt_template_label_sale", getDb()) + " " + AMOUNTSTRING + "\r\n";
            try { receiptDict.put("sale", AMOUNTSTRING); } catch (JSONException e) { e.printStackTrace(); }

            if (map.get("cem.receipt.gratuity") != null)
            {
                receipt += config.getValS("receipt_template_label_tip", getDb()) + " " + map.get("cem.receipt.gratuity").getValue() + "\r\n";
                try { receiptDict.put("tip", map.get("cem.receipt.gratuity").getValue()); } catch (JSONException e) { e.printStackTrace(); }
            }
            receipt += "----------------------------\r\n";
            if (map.get("cem.receipt.transcationtotal") != null) {
                receipt += config.getValS("receipt_template_label_total", getDb()) + " " + map.get("cem.receipt.transcationtotal").getValue() + "\r\n\r\n";
                try { receiptDict.put("total", map.get("cem.receipt.transcationtotal").getValue()); } catch (JSONException e) { e.printStackTrace(); }
            }
            if (map.get("cem.receipt.app.preferred.name") != null) {
                receipt += map.get("cem.receipt.app.preferred.name").getValue() + "\r\n";
                try { receiptDict.put("card_type", map.get("cem.receipt.app.preferred.name").getValue()); } catch (JSONException e) { e.printStackTrace(); }
            }
            if (map.get("cem.receipt.maskedcardnumber") != null) {
                receipt += config.getValS("receipt_template_label_card_number", getDb()) + " " + map.get("cem.receipt.maskedcardnumber").getValue() + "\r\n";
                try { receiptDict.put("mask_pan", map.get("cem.receipt.maskedcardnumber").getValue()); } catch (JSONException e) { e.printStackTrace(); }
            }
            if (map.get("cem.receipt.expiry.date") != null) {
                receipt += config.getValS("receipt_template_label_expiry", getDb()) + " " + map.get("cem.receipt.expiry.date").getValue() + "\r\n";
                try { receiptDict.put("expiry_date", map.get("cem.receipt.expiry.date").getValue()); } catch (JSONException e) { e.printStackTrace(); }
            }
            if (map.get("cem.receipt.cvm") != null) {
                receipt += map.get("cem.receipt.cvm").getValue() + "\r\n";
                try { receiptDict.put("verification_type", map.get("cem.receipt.cvm").getValue()); } catch (JSONException e) { e.printStackTrace(); }
            }
            if (map.get("cem.receipt.result") != null) {
                receipt += map.get("cem.receipt.result").getValue() +  "\r\n";
                try { receiptDict.put("status", map.get("cem.receipt.result").getValue()); } catch (JSONException e) { e.printStackTrace(); }
            }
            // Four blank lines leave room to sign above the underline.
            receipt += "Please Sign Below \r\n \r\n \r\n \r\n \r\n"; //sig
            receipt += "____________________________\r\n"; //sig line
            receipt += "\r\n" + config.getValS("receipt_template_receipt_footer", getDb()) + "\r\n";
            final ArrayList<String> list = new ArrayList<>();

            list.add(receipt);

            final String _receipt = receipt;
            getImages(new OnImagesResult() {
                @Override
                public void onImagesResult(boolean success, byte[] header, byte[] footer) {
                    FinalisePaymentActivity.this.sendToPrinterNoAction(header, footer, _receipt, receiptDict);
                }
            });
        } else {

            final Intent completePaymentPage = new Intent(FinalisePaymentActivity.this, CompletedPaymentActivity.class);
            completePaymentPage.putExtra("amount", mAmount);

            startActivityForResult(completePaymentPage, 1000);
        }
    }


    //region Printer

    public void sendToPrinter(final byte[] header, final byte[] footer, final String text, final JSONObject receiptDict) {
        // Prints a receipt and then opens the completion screen. With a taximeter the text goes to
        // HaleService and the completion screen opens when its "print" event arrives; header and
        // footer images are not used on that path. Otherwise the receipt is rendered 384 pixels
        // wide, sent to the configured port with a 10000 timeout, and the completion screen opens
        // after success, or once the warning for an error result or an exception's message is
        // dismissed.
        if (usesTaximeter()) {
            showProgress(true);
            // Stored before printing so haleServiceReceiver can open the completion screen with
            // this receipt when the print event comes back.
            printedReceiptDict = receiptDict;
            printedText = text;
            haleService.print(text);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showProgress(true);
                }
            });

            Tasks.executeInBackground(this, new BackgroundWork<Communication.Result>() {
                @Override
                public Communication.Result doInBackground() throws Exception {
                    // Rendering and port I/O both run on the background task; only the result
                    // handling returns to the main thread through mHandler.
                    byte[] commands = printFunction(header, footer, text, 384);

                    if (commands != null && commands.length > 0) {
                        PrinterSetting printerSetting = new PrinterSetting(FinalisePaymentActivity.this);
                        return Communication.sendCommands(commands, printerSetting.getPortName(),
                                printerSetting.getPrinterType(), 10000, FinalisePaymentActivity.this);

                    }
                    return Communication.Result.ErrorUnknown;
                }
            }, new Completion<Communication.Result>() {
                @Override
                public void onSuccess(Context context, final Communication.Result communicateResult) {

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(false);
                            String msg;
                            switch (communicateResult) {
                                case Success:
                                    msg = null;
                                    break;
                                case ErrorOpenPort:
                                    msg = "Fail to openPort";
                                    break;
                                case ErrorBeginCheckedBlock:
                                    msg = "Printer is offline (beginCheckedBlock)";
                                    break;
                                case ErrorEndCheckedBlock:
                                    msg = "Printer is offline (endCheckedBlock)";
                                    break;
                                case ErrorReadPort:
                                    msg = "Read port error (readPort)";
                                    break;
                                case ErrorWritePort:
                                    msg = "Write port error (writePort)";
                                    break;
                                default:
                                    msg = "Unknown error";
                                    break;
                            }

                            if (msg != null) {
                                Utils.showMessageDialog(FinalisePaymentActivity.this, msg, R.string.warning, new OnQueryResult() {
                                    @Override
                                    public boolean onQueryResult(boolean confirmed) {
                                        goToCompletedPaymentPage(receiptDict, text);
                                        return false;
                                    }
                                });

                            }
                            else
                            {
                                goToCompletedPaymentPage(receiptDict, text);
                            }
                        }
                    });
                }

                @Override
                public void onError(Context context, final Exception e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(false);
                            Utils.showMessageDialog(FinalisePaymentActivity.this, e.getMessage(), R.string.warning, new OnQueryResult() {
                                @Override
                                public boolean onQueryResult(boolean confirmed) {
                                    goToCompletedPaymentPage(receiptDict, text);
                                    return false;
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Opens CompletePaymentActivity under DLG_COMPLETE, whose return finishes this activity. The
     * amount is parsed from the dictionary's "total" string: "12.50" becomes 12.5, while a missing
     * or non-numeric total is logged and the amount extra is left out. The dictionary travels as
     * its JSON text next to the full receipt text.
     */
    private void goToCompletedPaymentPage(final JSONObject res, final String fullString)
    {
        Intent intent = new Intent(FinalisePaymentActivity.this, CompletePaymentActivity.class);


        try {
            Double amt = new Double(res.getString("total"));
            intent.putExtra("arg_amount", amt);
        }catch(Exception ex) { Logger.logError("payment success",ex); }

        intent.putExtra("arg_receipt_dict", res.toString());
        intent.putExtra("arg_receipt_full_string", fullString);

        startActivityForResult(intent, DLG_COMPLETE);
    }

    /**
     * Both are written on each taximeter print and read by haleServiceReceiver when the print
     * event arrives.
     */
    private String printedText = null;
    private JSONObject printedReceiptDict = null;

    private BroadcastReceiver haleServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "print" event type is acted on. It hides the progress indicator, and opens
            // the completion screen only while sendToPrinter has left a pending receipt. Prints
            // from sendToPrinterNoAction clear both fields and so open nothing here.
            switch(intent.getAction()) {
                case "bt_device_event": {
                    Bundle b = intent.getExtras();
                    if (b != null) {
                        String type = b.getString("com.ralmerel.pdqute.service.event.type");
                        switch(type) {
                            case "print": {
                                showProgress(false);
                                if (printedReceiptDict != null && printedText != null) {
                                    goToCompletedPaymentPage(printedReceiptDict, printedText);
                                }
                            } break;
                        }
                    }
                } break;
            }
        }
    };



    /**
     * Turns the receipt into one printer command stream: the text is drawn into a monospace bitmap
     * at size 22 and the given width, and the optional header image, the text bitmap and the
     * optional footer image are appended in that order, each through its own Star-emulation
     * builder. Header and footer keep their own widths rather than width. A fixed three-byte
     * command is added last, and the whole list is flattened into one byte array.
     */
    public byte[] printFunction(final byte[] headerBmp, final byte[] footerBmp, String text, int width) {

        CommandDataList list = new CommandDataList();

        Bitmap bitmap = createBitmapFromText(text, 22, width, Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));

        ISCBBuilder builder = SCBFactory.createBuilder(SCBFactory.Emulation.Star);
        builder.appendBitmap(bitmap, false, width);
        List<byte[]> res = builder.getBuffer();


        if (headerBmp != null) {
            Bitmap header = BitmapFactory.decodeByteArray(headerBmp, 0, headerBmp.length);
            ISCBBuilder hb = SCBFactory.createBuilder(SCBFactory.Emulation.Star);
            hb.appendBitmap(header, false, header.getWidth());
            List<byte[]> res1 = hb.getBuffer();

            for (byte[] bb : res1) {
                list.add(bb);
            }
        }


        for (byte[] bb : res) {
            list.add(bb);
        }


        if (footerBmp != null) {
            Bitmap footer = BitmapFactory.decodeByteArray(footerBmp, 0, footerBmp.length);
            ISCBBuilder fb = SCBFactory.createBuilder(SCBFactory.Emulation.Star);
            fb.appendBitmap(footer, false, footer.getWidth());
            List<byte[]> res2 = fb.getBuffer();

            for (byte[] bb : res2) {
                list.add(bb);
            }
        }

        list.add(0x1b, 0x64, 0x03);

        byte[] sendData = list.getByteArray();

        return sendData;
    }


    /**
     * Renders text onto a white bitmap. StaticLayout wraps the text at printWidth with normal
     * alignment, line spacing 1 and no extra spacing, and the bitmap takes the layout's width and
     * total height, so each extra wrapped line makes the image one line taller. Text is drawn in
     * the Paint default colour, black.
     */
    public static Bitmap createBitmapFromText(String printText, int textSize, int printWidth, Typeface typeface) {

        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        Rect bounds = new Rect();
        paint.getTextBounds(printText, 0, printText.length(), bounds);
        TextPaint textPaint = new TextPaint(paint);
        StaticLayout staticLayout = new StaticLayout(printText, textPaint, printWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

        // Create bitmap
        Bitmap bitmap = Bitmap.createBitmap(staticLayout.getWidth(), staticLayout.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        canvas.translate(0, 0);
        staticLayout.draw(canvas);

        return bitmap;
    }


    /**
     * Header and footer are cached in the internal files "header_img" and "footer_img". A download
     * happens only when the file is absent and the config names an image. The result is saved for
     * next time; a failure is logged and leaves that image null. The work runs in the background
     * and the callback on the main thread, with success true only when both images are present,
     * and printing goes ahead either way.
     */
    public void getImages(final OnImagesResult res) {
        Tasks.executeInBackground(this, new BackgroundWork<byte[][]>() {
            @Override
            public byte[][] doInBackground() throws Exception {
                PDQuteApi api = PDQuteAppCommon.getApplication(FinalisePaymentActivity.this).getApi();
                DaoConfig config = new DaoConfig();
                byte[] header=null, footer = null;
                // Each flag is true when that cached file is absent; the two images are handled
                // independently, so a cached header and a missing footer lead to loading one and
                // downloading the other.
                boolean headerDownload = !Utils.checkFileInternal(FinalisePaymentActivity.this, "header_img"), footerDownload = !Utils.checkFileInternal(FinalisePaymentActivity.this, "footer_img");

                if (!headerDownload) {
                    header = Utils.loadFileInternal(FinalisePaymentActivity.this, "header_img");
                } else {

                    String imgName = config.getValS("receipt_template_receipt_header_image",getDb());
                    if (!TextUtils.isEmpty(imgName)) {
                        try {
                            // An exception from building the URL, downloading or saving is caught
                            // per image, so one failed image still lets the other load and the
                            // print go ahead.
                            String url = getApi().getImageUrl(imgName);

                            header = api.get_binary(url);

                            Utils.saveFileInternal(FinalisePaymentActivity.this, header, "header_img");
                        } catch (Exception ex) {
                            Logger.logError("header image", ex);
                        }
                    }
                }


                if (!footerDownload) {
                    footer = Utils.loadFileInternal(FinalisePaymentActivity.this, "footer_img");
                } else {
                    String imgName = config.getValS("receipt_template_receipt_footer_image", getDb());
                    if (!TextUtils.isEmpty(imgName)) {
                        try {
                            String url = getApi().getImageUrl(imgName);

                            footer = api.get_binary(url);

                            Utils.saveFileInternal(FinalisePaymentActivity.this, footer, "footer_img");
                        } catch (Exception ex) {
                            Logger.logError("footer image", ex);
                        }
                    }
                }
                // Index 0 is the header and 1 the footer, the order the completion callback reads
                // them in.
                return new byte[][]{header, footer};
            }
        }, new Completion<byte[][]>() {
            @Override
            public void onSuccess(Context context, byte[][] images) {
                // The callback runs even when both are null; printFunction then prints the text
                // alone.
                if (res != null)
                    res.onImagesResult(images[0] != null && images[1] != null, images[0], images[1]);
            }

            @Override
            public void onError(Context context, Exception e) {
                Logger.logError("receipt images", e);
                if (res != null)
                    res.onImagesResult(false, null, null);
            }
        });
    }

    /**
     * Builds the same receipt dictionary as printReceipt without any printed text, adds the amount
     * and email, and opens CompletePaymentActivity under DLG_COMPLETE. result and its receipt data
     * must be non-null, since getAllFields is called without a check. sale here uses
     * formatCurrencyDecimalPlaces rather than the NoPound variant used on printed slips.
     */
    public void openCompletePayment(final Double amt, String email, final StandaloneTransactionResult result) {
        final JSONObject receiptDict= new JSONObject();

        Map<String, ReceiptField> map = result.getReceiptData().getAllFields();

        DaoConfig config = new DaoConfig();
        config.getValS("terminal_id", getDb());



        if (map.get("cem.receipt.datetime") != null) {
            String dtN = map.get("cem.receipt.datetime").getValue();
            String[] sep = dtN.split(" ");
            try { receiptDict.put("date", sep[0]); } catch (JSONException e) { e.printStackTrace(); }
        }
        if (map.get("cem.receipt.datetime") != null) {
            String dtN = map.get("cem.receipt.datetime").getValue();
            String[] sep = dtN.split(" ");
            try { receiptDict.put("time", sep[1]); } catch (JSONException e) { e.printStackTrace(); }
        }
        String AMOUNTSTRING = Utils.formatCurrencyDecimalPlaces(mAmount,2);

        try { receiptDict.put("sale", AMOUNTSTRING); } catch (JSONException e) { e.printStackTrace(); }

        if (map.get("cem.receipt.gratuity") != null) {
            try { receiptDict.put("tip", map.get("cem.receipt.gratuity").getValue()); } catch (JSONException e) { e.printStackTrace(); }
        }

        if (map.get("cem.receipt.transcationtotal") != null) {
            try { receiptDict.put("total", map.get("cem.receipt.transcationtotal").getValue()); } catch (JSONException e) { e.printStackTrace(); }
        }
        if (map.get("cem.receipt.app.preferred.name") != null) {
            try { receiptDict.put("card_type", map.get("cem.receipt.app.preferred.name").getValue()); } catch (JSONException e) { e.printStackTrace(); }
        }
        if (map.get("cem.receipt.maskedcardnumber") != null) {
            try { receiptDict.put("mask_pan", map.get("cem.receipt.maskedcardnumber").getValue()); } catch (JSONException e) { e.printStackTrace(); }
        }
        if (map.get("cem.receipt.expiry.date") != null) {
            try { receiptDict.put("expiry_date", map.get("cem.receipt.expiry.date").getValue()); } catch (JSONException e) { e.printStackTrace(); }
        }
        if (map.get("cem.receipt.cvm") != null) {
            try { receiptDict.put("verification_type", map.get("cem.receipt.cvm").getValue()); } catch (JSONException e) { e.printStackTrace(); }
        }
        if (map.get("cem.receipt.result") != null)
            try { receiptDict.put("status", map.get("cem.receipt.result").getValue()); } catch (JSONException e) { e.printStackTrace(); }

        Intent intent = new Intent(FinalisePaymentActivity.this, CompletePaymentActivity.class);
        intent.putExtra("arg_amount", amt);
        intent.putExtra("arg_email", email);
        intent.putExtra("arg_receipt_dict", receiptDict.toString());

        startActivityForResult(intent, DLG_COMPLETE);
    }

    /**
     * Prints a slip that needs no follow-up screen, used for void and signature slips. On the
     * taximeter path it clears the pending receipt fields so the print event opens nothing;
     * otherwise it prints like sendToPrinter, but success ends silently and a failure only shows a
     * warning with no callback.
     */
    public void sendToPrinterNoAction(final byte[] header, final byte[] footer, final String text, final JSONObject receiptDict) {
        if (usesTaximeter()) {
            showProgress(true);
            printedReceiptDict = null;
            printedText = null;
            haleService.print(text);
        } else {
            showProgress(true);

            Tasks.executeInBackground(this, new BackgroundWork<Communication.Result>() {
                @Override
                public Communication.Result doInBackground() throws Exception {
                    byte[] commands = printFunction(header, footer, text, 384);

                    if (commands != null && commands.length > 0) {
                        PrinterSetting printerSetting = new PrinterSetting(FinalisePaymentActivity.this);
                        return Communication.sendCommands(commands, printerSetting.getPortName(),
                                printerSetting.getPrinterType(), 10000, FinalisePaymentActivity.this);

                    }
                    return Communication.Result.ErrorUnknown;
                }
            }, new Completion<Communication.Result>() {
                @Override
                public void onSuccess(Context context, Communication.Result communicateResult) {
                    showProgress(false);
                    String msg;
                    switch (communicateResult) {
                        case Success:
                            // Returning skips the warning dialog below.
                            return;
                        case ErrorOpenPort:
                            msg = "Fail to openPort";
                            break;
                        case ErrorBeginCheckedBlock:
                            msg = "Printer is offline (beginCheckedBlock)";
                            break;
                        case ErrorEndCheckedBlock:
                            msg = "Printer is offline (endCheckedBlock)";
                            break;
                        case ErrorReadPort:
                            msg = "Read port error (readPort)";
                            break;
                        case ErrorWritePort:
                            msg = "Write port error (writePort)";
                            break;
                        default:
                            msg = "Unknown error";
                            break;
                    }
                    Utils.showMessageDialog(FinalisePaymentActivity.this, msg, R.string.warning, null);
                }

                @Override
                public void onError(Context context, Exception e) {
                    showProgress(false);
                    Utils.showMessageDialog(FinalisePaymentActivity.this, e.getMessage(), R.string.warning, null);
                }
            });
        }
    }
    //endregion

    @Override
    public void closeTransactionCompleted(boolean success, String transactionReference, List<CardEaseMobileErrorCode.TransactionErrorCode> errors) {

    }

    @Override
    public void deferredAuthorization(boolean canSelectOption, boolean operatorPinRequired, DeferredAuthorizationReason reason) {

    }

    @Override
    public void refundCompleted(TransactionResult transactionResult, List<CardEaseMobileErrorCode.TransactionErrorCode> errors) {

    }

    @Override
    public void testCheckComplete(boolean success, List<CardEaseMobileErrorCode.TransactionErrorCode> errors) {

    }

    @Override
    public void verifyID(boolean canSelectOption) {

    }
}
