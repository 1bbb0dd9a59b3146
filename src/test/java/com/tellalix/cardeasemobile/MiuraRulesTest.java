package com.tellalix.cardeasemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.PortCommsConnectionErrorCode;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.SignatureErrorCode;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.TransactionErrorCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.devices.MiuraPinPad;
import standin.host.Bonding;
import standin.host.Waiting;
import standin.server.GatewayHandler;
import standin.server.StandInServer;

/**
 * The rules a Miura sale rests on, run through CardEaseMobile with the stand-in pad, TMS and
 * gateway: when the cardholder confirms the amount and adds a tip; what a referral turned down, a
 * gateway out of reach, a card pulled out, a cancel on the pad or by the merchant, or a lost pad
 * leave at the gateway.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = Bonding.Sockets.class)
public class MiuraRulesTest {
    private static final String NAME = "Miura 123";
    private static final String MAC = "00:11:22:33:44:55";

    private final MiuraPinPad pad = new MiuraPinPad("17010123");
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    /** The events taken so far: their names, progress updates as "progress <update>". */
    private final List<String> heard = new ArrayList<>();
    private CardEaseMobile cem;

    @Before
    public void setUp() throws Exception {
        cem = GatewaySdk.start("10,50000");
        StandInServer.TMS.reset();
        Bonding.bond(NAME, MAC, pad::serves);
        CardEaseMobileProperties props = CardEaseMobileProperties.fetch();
        props.setPinPad(NAME);
        props.save();
        ConfigurationManager.INSTANCE.setConfigurationDirty(true);
    }

    @After
    public void tearDown() throws Exception {
        try {
            Waiting.until("the pin pad idle", () -> PinPadStatusReporter.getStatus() == PinPadStatus.Idle);
        } finally {
            PinPadStatusReporter.setStatus(PinPadStatus.Idle);
            ConfigurationManager.INSTANCE.setGratuityOption(CardEaseMobileTippingEnum.None);
            GatewaySdk.stop();
        }
    }

    /**
     * A chip card is started once, after the cardholder confirmed the amount on the pad: the
     * cardholder enters the PIN once.
     */
    @Test
    public void chipCardIsStartedOnceItsAmountIsConfirmed() throws Exception {
        pad.cvm(MiuraPinPad.Cvm.PIN);
        connect();

        StandaloneTransactionResult result = sale("1200");

        assertEquals(TransactionResultEnum.Approved, result.transactionResult());
        assertEquals(1, pad.commands().stream().filter("StartTransaction"::equals).count());
        assertEquals(1, heard.stream().filter("progress PinEntryStarted"::equals).count());
        Waiting.until("the result on the pad", () -> pad.display().contains("Approved"));
    }

    /** With gratuity on the device, the tip the cardholder enters on the pad is taken with the sale. */
    @Test
    public void tipEnteredOnThePadIsTakenWithTheSale() throws Exception {
        pad.gratuity("1.50");
        connect();
        cem.setGratuityEnabled(CardEaseMobileTippingEnum.OnDevice);

        StandaloneTransactionResult result = sale("1200");

        assertEquals(TransactionResultEnum.Approved, result.transactionResult());
        assertEquals("1350", result.amount());
        GatewayHandler.Transaction sale = StandInServer.GATEWAY.find(result.cardEaseReference());
        assertEquals(1350, sale.amount);
        assertEquals(150, sale.tip);
        assertEquals("Confirmed", sale.state);
        assertEquals(1, heard.stream().filter("progress GratuityStarted"::equals).count());
    }

    /** The merchant turns a referred sale down: it is declined, at the gateway too. */
    @Test
    public void referralTurnedDownIsDeclined() throws Exception {
        connect();

        StandaloneTransactionResult result = sale("60000", new Merchant() {
            @Override
            public void voiceReferral(boolean operatorPinRequired, String telephoneNumber, boolean idRequired) {
                events.add(new Object[]{"referral"});
                try {
                    CardEaseMobile.getInstance().voiceReferral(false, null, null);
                } catch (TransactionException e) {
                    events.add(new Object[]{"referral refused", e});
                }
            }
        });

        assertTrue(heard.contains("referral"));
        assertEquals(TransactionResultEnum.Declined, result.transactionResult());
        assertEquals(TransactionStateEnum.UnCommitted, result.state());
        GatewayHandler.Transaction referred = StandInServer.GATEWAY.find(result.cardEaseReference());
        assertEquals("Declined", referred.result);
        assertEquals("Declined", referred.state);
    }

    /** The gateway can't be reached: the card is given no host answer and declines; the sale is declined. */
    @Test
    public void saleWithTheGatewayDownIsDeclined() throws Exception {
        connect();
        StandInServer.stop();

        StandaloneTransactionResult result = sale("1200");

        StandInServer.start();
        assertEquals(TransactionResultEnum.Declined, result.transactionResult());
        assertEquals(Arrays.asList(TransactionErrorCode.ServerCommunicationError), lastErrors);
        assertEquals(null, pad.hostResponseCode());
        Waiting.until("the result on the pad", () -> pad.display().contains("Declined"));
    }

    /** The card pulled out after the gateway approved it: the card never completes, so the sale is voided. */
    @Test
    public void cardPulledOutAfterApprovalVoidsTheSale() throws Exception {
        pad.at(MiuraPinPad.Step.AUTHORISATION, MiuraPinPad.Act.REMOVE_CARD);
        connect();

        StandaloneTransactionResult result = sale("1200");

        assertEquals(TransactionResultEnum.Declined, result.transactionResult());
        assertEquals(Arrays.asList(TransactionErrorCode.NoSmartcardInSlotError), lastErrors);
        assertEquals("Voided", StandInServer.GATEWAY.find(result.cardEaseReference()).state);
    }

    /** The merchant's signature: its blank borders are cropped before its size is checked, and a side over 150 is scaled. */
    @Test
    public void signatureIsCroppedThenCheckedAndScaled() throws Exception {
        byte[] band = new byte[200 * 100];
        Arrays.fill(band, 40 * 200, 50 * 200, (byte) 1);
        SignatureException small = assertThrows(SignatureException.class,
                () -> new Signature(band, 200, 100, SignatureFormatEnum.MONO));
        assertEquals(String.valueOf(SignatureErrorCode.CroppedSignatureTooSmall.getCode()), small.getMessage());

        byte[] inkToTheEdges = new byte[300 * 200];
        Arrays.fill(inkToTheEdges, (byte) 1);
        Signature scaled = new Signature(inkToTheEdges, 300, 200, SignatureFormatEnum.MONO);
        assertEquals(150, scaled.getWidth());
        assertEquals(100, scaled.getHeight());
    }

    /** The cardholder cancels at the PIN: the sale ends with the cancel and nothing goes to the gateway. */
    @Test
    public void cancelAtThePinEndsTheSaleUnsent() throws Exception {
        pad.cvm(MiuraPinPad.Cvm.PIN).at(MiuraPinPad.Step.CARDHOLDER_VERIFICATION, MiuraPinPad.Act.CANCEL);
        connect();

        StandaloneTransactionResult result = sale("1200");

        assertEquals(null, result);
        assertEquals(Arrays.asList(TransactionErrorCode.PinPadUserCancelled), lastErrors);
        assertTrue(StandInServer.GATEWAY.transactions().isEmpty());
    }

    /** The merchant terminates the sale while the pad waits for the card: the pad is aborted, nothing is sent. */
    @Test
    public void saleTerminatedBeforeTheCardAbortsThePad() throws Exception {
        pad.at(MiuraPinPad.Step.CARD_PROMPT, MiuraPinPad.Act.REMOVE_CARD);
        connect();
        cem.setListener(new Merchant());
        cem.processSaleTransaction("1200", CardEaseMobileAmountTypeEnum.Actual, "ref-1");
        until("progress");
        Waiting.until("the card prompt", () -> pad.display().contains("Insert"));

        cem.terminateTransaction();
        Object[] done = until("sale");

        assertEquals(null, done[1]);
        assertEquals(Arrays.asList(TransactionErrorCode.MerchantTerminatedTransaction), done[2]);
        assertTrue(pad.commands().contains("Abort"));
        assertTrue(StandInServer.GATEWAY.transactions().isEmpty());
    }

    /** The pad goes out of range once the sale went online: the sale fails, the approved payment is voided. */
    @Test
    public void padLostAfterGoingOnlineVoidsTheSale() throws Exception {
        pad.at(MiuraPinPad.Step.AUTHORISATION, MiuraPinPad.Act.DROP_CONNECTION);
        connect();

        StandaloneTransactionResult result = sale("1200");

        assertEquals(TransactionResultEnum.Declined, result.transactionResult());
        assertEquals(Arrays.asList(TransactionErrorCode.PinpadConnectionClosed), lastErrors);
        assertEquals("Voided", StandInServer.GATEWAY.find(result.cardEaseReference()).state);
        assertTrue(heard.contains("disconnected"));
        assertTrue(!cem.isPinPadConnected());
    }

    // The set-up as card reader setup takes it, and a sale as the pay screen makes it.

    private List<CardEaseMobileErrorCode> lastErrors;



    private StandaloneTransactionResult sale(String amount) throws Exception {
        return sale(amount, new Merchant());
    }

    @SuppressWarnings("unchecked")
    private StandaloneTransactionResult sale(String amount, Merchant merchant) throws Exception {
        cem.setListener(merchant);
        cem.processSaleTransaction(amount, CardEaseMobileAmountTypeEnum.Actual, "ref-1");
        Object[] done = until("sale");
        lastErrors = (List<CardEaseMobileErrorCode>) done[2];
        return (StandaloneTransactionResult) done[1];
    }

    private void connect() throws Exception {
        cem.pinPadCheck((success, error) -> events.add(new Object[]{"check", success, error}));
        assertEquals(true, until("check")[1]);
        cem.updateFromTms(new ITmsUpdateListener() {
            public void updateFinished(Date updateTime) {
                events.add(new Object[]{"updated", updateTime});
            }

            public void updateFailed(CardEaseMobileErrorCode errorCode) {
                events.add(new Object[]{"updated", null, errorCode});
            }
        }, true, true);
        assertTrue(until("updated")[1] != null);
        cem = CardEaseMobile.getInstance();
        cem.connectToPinPad(new IPinPadConnectionListener() {
            public void connected(boolean success, PortCommsConnectionErrorCode errorCode) {
            }

            public void updatingConfiguration() {
            }

            public void initialisationCompleted(boolean success, CardEaseMobileErrorCode errorCode) {
                events.add(new Object[]{"initialised", success, errorCode});
            }

            public void rebootingDevice(boolean automaticRebootRequired) {
            }

            public void disconnected() {
                events.add(new Object[]{"disconnected"});
            }
        });
        assertEquals(true, until("initialised")[1]);
    }

    /** The next event of this name; those before it are kept in heard. */
    private Object[] until(String what) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            Waiting.until("a tick", () -> true);
            Object[] event = events.poll(20, TimeUnit.MILLISECONDS);
            if (event == null) continue;
            heard.add(event[0] + ("progress".equals(event[0]) ? " " + event[1] : ""));
            if (what.equals(event[0])) return event;
        }
        throw new AssertionError("no " + what + " after " + heard + "; the pad got " + pad.commands());
    }

    /** The merchant at the pay screen: signs off the signature with the operator PIN. */
    private class Merchant extends GatewaySdk.Listener {
        @Override
        public void progressUpdated(ProcessUpdate update) {
            events.add(new Object[]{"progress", update});
        }

        @Override
        public void verifySignature(boolean signatureRequired, boolean onPinPad, boolean operatorPinRequired, ReceiptData receiptData) {
            events.add(new Object[]{"signature"});
            try {
                byte[] image = new byte[300 * 150];
                Arrays.fill(image, (byte) 1);
                CardEaseMobile.getInstance().setSignature(new Signature(image, 300, 150, SignatureFormatEnum.MONO));
                CardEaseMobile.getInstance().signatureVerification(true, "1234");
            } catch (TransactionException | SignatureException e) {
                events.add(new Object[]{"signature refused", e});
            }
        }

        @Override
        public void standaloneTransactionCompleted(StandaloneTransactionResult result, List<CardEaseMobileErrorCode> errors) {
            events.add(new Object[]{"sale", result, errors});
        }
    }
}
