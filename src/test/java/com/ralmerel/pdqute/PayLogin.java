/*
 * Shared start for the payment tests; asMobile must run first and end last. asMobile starts
 * AppHost, clears the bytes written to the printer port and runs the app's own PDQuteApi
 * handshake. It then fetches branding, logs in and writes the results as config rows. payTab
 * builds on those rows to store reader and printer settings, then opens MainActivity and waits
 * until the reader reads Connected. startSale and signOnDevice move through a sale by taking each
 * started screen's intent from the shadow and building that activity. The dialog helpers find
 * shown dialogs by title, fill and press them, then idle the main looper.
 */
package com.ralmerel.pdqute;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmerel.pdqute.db.DaoConfig;
import com.ralmerel.pdqute.models.Branding;
import com.ralmerel.pdqute.models.Login;
import com.starmicronics.stario.StarIOPort;
import com.tellalix.cardeasemobile.CardEaseMobile;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.host.AppHost;
import standin.host.Waiting;

/**
 * The payment tests' start: the host up, then logged in as the mobile account through the app's own
 * PDQuteApi against the stand-in portal, the branding and the login stored as LoginActivity
 * stores them ("remember me" ticked); and the way from the pay tab into a sale.
 */
final class PayLogin {
    /**
     * The account asMobile logs in as, also stored as UserEmail.
     */
    static final String EMAIL = "mobile@merchant.example";

    /**
     * Holds static helpers only and is never instantiated.
     */
    private PayLogin() {
    }

    static void asMobile() throws Exception {
        AppHost.start();
        // Clearing the written buffer lets each test count printed receipts from zero; for
        // example, the first sale expects a size of 1.
        StarIOPort.written(PrinterSetupTest.STAR_PORT).clear();
        PDQuteAppCommon app = (PDQuteAppCommon) RuntimeEnvironment.getApplication();
        PDQuteApi api = app.getApi();
        // runInit comes before login, so the login call already carries a session.
        api.runInit();
        Branding branding = api.getBranding();
        Login data = api.login(EMAIL, "Mobile1234", "gcm-token-1");
        SQLiteDatabase db = app.getDb();
        DaoConfig c = new DaoConfig();
        // Branding colours and their alphas are stored as integer rows under the keys the app
        // reads.
        c.putValI("primary_color", branding.getPrimary_colour(), db);
        c.putValI("primary_color_alpha", branding.getPrimary_colour_alpha(), db);
        c.putValI("secondary_color", branding.getSecondary_colour(), db);
        c.putValI("secondary_color_alpha", branding.getSecondary_colour_alpha(), db);
        c.putValI("body_color", branding.getBody_colour(), db);
        c.putValS("UserEmail", EMAIL, db);
        c.putValS("UserPass", "Mobile1234", db);
        c.putValS("GCM_TOKEN", "gcm-token-1", db);
        c.putValB("UserInit", true, db);
        c.putValS("outlet_id", data.outlet_id, db);
        c.putValS("outlet_name", data.outlet_name, db);
        c.putValS("terminal_id", data.terminal_id, db);
        c.putValS("mis_username", data.mis_username, db);
        c.putValS("transaction_key", data.transaction_key, db);
        c.putValS("privacy_url", data.privacy_policy_link, db);
        // uses_taximeter is stored as false whatever the login reply says.
        c.putValB("uses_taximeter", false, db);
        // device_type arrives as text and is stored as an integer; a non-numeric value would throw
        // NumberFormatException here.
        c.putValI("device_type", Integer.parseInt(data.device_type), db);
        // Receipt template texts are copied one row per field from the login reply.
        c.putValS("receipt_template_receipt_header", data.receipt_template_receipt_header, db);
        c.putValS("receipt_template_receipt_header_image", data.receipt_template_receipt_header_image, db);
        c.putValS("receipt_template_receipt_company_name", data.receipt_template_receipt_company_name, db);
        c.putValS("receipt_template_label_badge_number", data.receipt_template_label_badge_number, db);
        c.putValS("receipt_template_receipt_badge_number", data.receipt_template_receipt_badge_number, db);
        c.putValS("receipt_template_label_date", data.receipt_template_label_date, db);
        c.putValS("receipt_template_label_time", data.receipt_template_label_time, db);
        c.putValS("receipt_template_label_sale", data.receipt_template_label_sale, db);
        c.putValS("receipt_template_label_tip", data.receipt_template_label_tip, db);
        c.putValS("receipt_template_label_total", data.receipt_template_label_total, db);
        c.putValS("receipt_template_label_card_number", data.receipt_template_label_card_number, db);
        c.putValS("receipt_template_label_expiry", data.receipt_template_label_expiry, db);
        c.putValS("receipt_template_receipt_footer", data.receipt_template_receipt_footer, db);
        c.putValS("receipt_template_receipt_footer_image", data.receipt_template_receipt_footer_image, db);
    }

    /**
     * The pay tab after card reader and printer setup (stored as those screens store them, the
     * Star printer unless another is set): the pay tab connects the reader by itself.
     */
    static MainActivity payTab() throws Exception {
        SQLiteDatabase db = ((PDQuteAppCommon) RuntimeEnvironment.getApplication()).getDb();
        DaoConfig c = new DaoConfig();
        // The connected_ rows copy the terminal id and transaction key that asMobile stored, so
        // payTab depends on asMobile having run.
        c.putValS("connected_terminal_id", c.getValS("terminal_id", db), db);
        c.putValS("connected_transaction_key", c.getValS("transaction_key", db), db);
        c.putValS("connected_pin_pad", AppHost.PIN_PAD_NAME, db);
        PrinterSetting printer = new PrinterSetting(RuntimeEnvironment.getApplication());
        // A printer the test has already written, such as an offline one, is kept; only when no
        // port is stored is the test's StarIOPort port used.
        if (printer.getPortName() == null)
            printer.write(PrinterSetupTest.STAR_PORT, AppHost.STAR_PRINTER_MAC);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // For this account the outletsBarButton leads to the pay tab, as the wait for
        // cardConnectedLabel below shows.
        main.findViewById(R.id.outletsBarButton).performClick();
        Waiting.until("the pay tab", () -> main.findViewById(R.id.cardConnectedLabel) != null);
        TextView card = (TextView) main.findViewById(R.id.cardConnectedLabel);
        // The pay tab connects the reader by itself; returning only after Connected lets Take
        // payment proceed.
        Waiting.until("the reader connected", () -> "Connected".equals(card.getText().toString()));
        return main;
    }

    /** Take payment, the amount entered and Continue: the sale screen, started. */
    static ActivityController<FinalisePaymentActivity> startSale(String amount) throws Exception {
        MainActivity main = payTab();
        main.findViewById(R.id.takePaymentButton).performClick();
        // Each step starts the next screen for a result. Its intent is taken from the shadow and
        // the activity built by hand, because Robolectric does not launch started activities.
        Intent toStepOne = shadowOf(main).getNextStartedActivityForResult().intent;
        PayStepOneActivity stepOne = Robolectric.buildActivity(PayStepOneActivity.class, toStepOne).setup().get();
        ((EditText) stepOne.findViewById(R.id.payAmountField)).setText(amount);
        stepOne.findViewById(R.id.payContinueButton).performClick();
        Intent toFinalise = shadowOf(stepOne).getNextStartedActivityForResult().intent;
        // Returns the controller rather than the activity, so callers can pause and resume it or
        // hand it to signOnDevice.
        return Robolectric.buildActivity(FinalisePaymentActivity.class, toFinalise).setup();
    }

    /**
     * The customer signs on the device (a signature wider than 150 pixels, as the SDK asks), the
     * operator PIN given, and the sale screen resumes with it.
     */
    static void signOnDevice(ActivityController<FinalisePaymentActivity> sale) throws InterruptedException {
        // The positive button of Signature Required is what starts SignatureActivity.
        press("Signature Required", DialogInterface.BUTTON_POSITIVE);
        Intent toSign = shadowOf(sale.get()).getNextStartedActivityForResult().intent;
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, toSign).setup().get();
        View pad = signature.findViewById(R.id.signaturePad);
        long t = SystemClock.uptimeMillis();
        // Down at x 10, a move to 140 and up at 270: the stroke spans 260 pixels across, above the
        // 150 required.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 140, 120, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 270, 40, 0));
        signature.findViewById(R.id.signatureOkButton).performClick();
        // The PIN dialog is answered before the signature's result reaches the sale screen.
        answer("Enter PIN", "1234");
        // The result is delivered by hand, matched to the intent the screen was started with.
        // Pause and then resume make the sale screen carry on with it.
        shadowOf(sale.get()).receiveResult(toSign, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
        sale.pause().resume();
    }

    /** The shown dialog of this title, or null. */
    static AlertDialog dialogTitled(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The title is found by the appcompat alertTitle id, so only support-library dialogs
            // match; dialogs that are no longer showing are skipped.
            TextView t = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            if (dialog.isShowing() && t != null && title.contentEquals(t.getText()))
                return (AlertDialog) dialog;
        }
        return null;
    }

    /** Waits for the dialog of this title and presses its button (DialogInterface.BUTTON_...). */
    static void press(String title, int button) throws InterruptedException {
        Waiting.until("the dialog " + title, () -> dialogTitled(title) != null);
        // dialogTitled is looked up again after the wait. Idling the main looper runs what the
        // click posted before the caller goes on.
        dialogTitled(title).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the dialog of this title, types the texts into its fields in order and presses OK. */
    static void answer(String title, String... texts) throws InterruptedException {
        Waiting.until("the dialog " + title, () -> dialogTitled(title) != null);
        List<EditText> fields = new ArrayList<>();
        // Fields are collected depth-first from the decor view and filled in that order; more
        // texts than fields would throw IndexOutOfBoundsException.
        fields(dialogTitled(title).getWindow().getDecorView(), fields);
        for (int i = 0; i < texts.length; i++)
            fields.get(i).setText(texts[i]);
        press(title, DialogInterface.BUTTON_POSITIVE);
    }

    private static void fields(View view, List<EditText> found) {
        if (view instanceof EditText)
            found.add((EditText) view);
        // The loop also tests instanceof, so a view that is not a group ends the recursion.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            fields(((ViewGroup) view).getChildAt(i), found);
    }

    /** The screen the activity starts next, if it is of this class, or null. */
    static Intent next(Activity activity, Class<?> screen) {
        // peek leaves the intent in place, so a later call can find it again, as tests do after
        // waiting on next.
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        return started != null && started.intent.getComponent().getClassName().equals(screen.getName()) ? started.intent : null;
    }

    static void end() throws Exception {
        // The SDK is disposed of only when a test has initialised it.
        if (CardEaseMobile.isInitialised())
            CardEaseMobile.dispose();
        AppHost.stop();
    }
}
