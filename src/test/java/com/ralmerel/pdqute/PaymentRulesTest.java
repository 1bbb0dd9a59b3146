/*
 * Tests of how a sale ends, each run between PayLogin.asMobile and PayLogin.end and started
 * through PayLogin.startSale. Outcomes are set on AppHost.pinPad, on the stored printer setting,
 * by stopping StandInServer or by the amount entered. Results are read back from four places: the
 * gateway's recorded transactions, the printer port's written buffer, the transactions kept for
 * sending, and the next scheduled alarm.
 */
package com.ralmerel.pdqute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;

import com.ralmerel.pdqute.db.DaoTransaction;

import com.starmicronics.stario.StarIOPort;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.devices.MiuraPinPad;
import standin.host.AppHost;
import standin.host.Bonding;
import standin.host.Waiting;
import standin.server.GatewayHandler;
import standin.server.StandInServer;

/**
 * The rules a sale's outcome rests on: a declined card, a referred one settled by phone, a sale the
 * gateway could not confirm, a cancelled sale, an offline printer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bonding.Sockets.class)
public class PaymentRulesTest {

    @Before
    public void logIn() throws Exception {
        PayLogin.asMobile();
    }

    @After
    public void end() throws Exception {
        PayLogin.end();
    }

    @Test
    public void aDeclinedCardFailsAndAReferredOneIsSettledByTheMerchant() throws Exception {
        // The gateway declines 1000.00 here; the failure dialog must be dismissed before the sale
        // screen finishes.
        FinalisePaymentActivity declined = PayLogin.startSale("1000.00").get();
        PayLogin.press("Payment failed", DialogInterface.BUTTON_POSITIVE);
        Waiting.until("the sale screen closed", declined::isFinishing);
        assertEquals("Declined", StandInServer.GATEWAY.transactions().get(0).result);
        // Even the declined sale prints one receipt, the void receipt the test waits for.
        Waiting.until("the void receipt printed", () -> StarIOPort.written(PrinterSetupTest.STAR_PORT).size() == 1);

        // PIN verification for the next sale, whose amount of 750.00 brings up Voice Referral.
        AppHost.pinPad.cvm(MiuraPinPad.Cvm.PIN);
        FinalisePaymentActivity referred = PayLogin.startSale("750.00").get();
        // The dialog's two fields take the PIN and the authorisation code given by phone, which
        // the gateway then records as authCode.
        PayLogin.answer("Voice Referral", "1234", "654321");
        Waiting.until("the completion screen", () -> PayLogin.next(referred, CompletePaymentActivity.class) != null);
        // Index 1, because the declined sale is transaction 0.
        GatewayHandler.Transaction taken = StandInServer.GATEWAY.transactions().get(1);
        assertEquals("Approved", taken.result);
        assertEquals("654321", taken.authCode);
    }

    @Test
    public void aSaleApprovedButNotConfirmedIsKeptAndTheBackgroundCommitScheduled() throws Exception {
        ActivityController<FinalisePaymentActivity> sale = PayLogin.startSale("12.34");
        Waiting.until("the signature choice", () -> PayLogin.dialogTitled("Signature Required") != null);
        // The servers stop while the signature choice is showing, so the sale goes ahead on the
        // device but the app cannot confirm it.
        StandInServer.stop();
        PayLogin.signOnDevice(sale);
        Waiting.until("the completion screen", () -> PayLogin.next(sale.get(), CompletePaymentActivity.class) != null);
        // Exactly one transaction is left to send, and an alarm is scheduled for the later commit.
        assertEquals(1, new DaoTransaction().getTransActionsToSend(sale.get().getDb()).size());
        assertNotNull(shadowOf((AlarmManager) sale.get().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void aSaleCancelledOnThePinPadShowsTheFailure() throws Exception {
        // The pin pad cancels at amount confirmation, before anything reaches the gateway, so no
        // transaction is recorded.
        AppHost.pinPad.at(MiuraPinPad.Step.AMOUNT_CONFIRMATION, MiuraPinPad.Act.CANCEL);
        FinalisePaymentActivity sale = PayLogin.startSale("12.34").get();
        PayLogin.press("Payment failed", DialogInterface.BUTTON_POSITIVE);
        Waiting.until("the sale screen closed", sale::isFinishing);
        assertNull(PayLogin.next(sale, CompletePaymentActivity.class));
        assertEquals(0, StandInServer.GATEWAY.transactions().size());
    }

    @Test
    public void withThePrinterOfflineAPinSaleWarnsAndStillCompletes() throws Exception {
        AppHost.pinPad.cvm(MiuraPinPad.Cvm.PIN);
        // This setting replaces the default printer; payTab keeps it because a port name is
        // already stored.
        new PrinterSetting(RuntimeEnvironment.getApplication()).write("BT:Star Offline", "00:12:F3:00:00:09");
        FinalisePaymentActivity sale = PayLogin.startSale("12.34").get();
        // The Warning is dismissed and completion still starts, while nothing reaches the default
        // printer port.
        PayLogin.press("Warning", DialogInterface.BUTTON_POSITIVE);
        assertNotNull(PayLogin.next(sale, CompletePaymentActivity.class));
        assertEquals(0, StarIOPort.written(PrinterSetupTest.STAR_PORT).size());
    }
}
