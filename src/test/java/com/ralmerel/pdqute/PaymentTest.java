/*
 * One full sale from the pay tab, set up by PayLogin. The customer signs on the device, and the
 * test waits for the completion screen. It then checks the gateway record, the tick marks and the
 * printed receipt. It sends the receipt by e-mail and checks what the portal received, then
 * reprints it and checks the result code after Continue.
 */
package com.ralmerel.pdqute;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.starmicronics.stario.StarIOPort;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.host.Bonding;
import standin.host.Waiting;
import standin.server.GatewayHandler;
import standin.server.StandInServer;

/**
 * Job 9: a card payment taken from the pay tab, signed on the device, approved through the gateway,
 * its receipt printed, e-mailed and reprinted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bonding.Sockets.class)
public class PaymentTest {

    @Before
    public void logIn() throws Exception {
        PayLogin.asMobile();
    }

    @After
    public void end() throws Exception {
        PayLogin.end();
    }

    @Test
    public void takesASignedCardPaymentAndPrintsEmailsAndReprintsTheReceipt() throws Exception {
        ActivityController<FinalisePaymentActivity> sale = PayLogin.startSale("12.34");
        FinalisePaymentActivity finalise = sale.get();

        PayLogin.signOnDevice(sale);
        // tick1 is visible once signing is done.
        assertEquals(View.VISIBLE, finalise.findViewById(R.id.tick1).getVisibility());

        Waiting.until("the completion screen", () -> PayLogin.next(finalise, CompletePaymentActivity.class) != null);
        GatewayHandler.Transaction taken = StandInServer.GATEWAY.transactions().get(0);
        // The gateway receives minor units: 12.34 entered becomes 1234.
        assertEquals(1234, taken.amount);
        assertEquals("Approved", taken.result);
        assertEquals(View.VISIBLE, finalise.findViewById(R.id.tick6).getVisibility());
        // One receipt has been printed by the time completion starts.
        assertEquals(1, StarIOPort.written(PrinterSetupTest.STAR_PORT).size());

        // next only peeks, so the intent found during the wait is read again here.
        Intent done = PayLogin.next(finalise, CompletePaymentActivity.class);
        CompletePaymentActivity complete = Robolectric.buildActivity(CompletePaymentActivity.class, done).setup().get();
        ((EditText) complete.findViewById(R.id.emailField)).setText("customer@shop.example");
        complete.findViewById(R.id.send_email).performClick();
        Waiting.until("the receipt e-mailed", () -> !StandInServer.PORTAL.emailedReceipts.isEmpty());
        JSONObject emailed = StandInServer.PORTAL.emailedReceipts.get(0);
        assertEquals("customer@shop.example", emailed.getString("email_address"));
        // The e-mailed receipt carries the sale as the text 12.34, not as minor units.
        assertEquals("12.34", emailed.getJSONObject("receipt_data").getString("sale"));

        complete.findViewById(R.id.reprintButton).performClick();
        // The reprint takes the printed count from 1 to 2.
        Waiting.until("the receipt reprinted", () -> StarIOPort.written(PrinterSetupTest.STAR_PORT).size() == 2);
        complete.findViewById(R.id.cont).performClick();
        // Continue finishes CompletePaymentActivity with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(complete).getResultCode());
    }
}
