package com.tellalix.cardeasemobile;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tellalix.PointOfInteraction;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.PortCommsConnectionErrorCode;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.StorageErrorCode;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.TransactionErrorCode;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.devices.MiuraPinPad;
import standin.host.Bonding;
import standin.host.Waiting;
import standin.server.GatewayHandler;
import standin.server.StandInServer;

/** The card SDK's PIN pad jobs, through CardEaseMobile, with the stand-in Miura pad, TMS and gateway. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bonding.Sockets.class)
public class MiuraJobsTest {
    static final String NAME = "Miura 123";
    static final String MAC = "00:11:22:33:44:55";
    static final String OPERATOR_PIN = "1234";

    MiuraPinPad pad;
    CardEaseMobile cem;
    /** What the SDK's listeners heard, in order: each as {name, args...}. */
    final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    /** The events taken so far, by name (progress updates with their update). */
    final List<String> seen = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        StandInServer.TMS.reset();
        StandInServer.GATEWAY.reset();
        pad = new MiuraPinPad("17010123");
        Bonding.bond(NAME, MAC, pad::serves);
        initialise();
        CardEaseMobileProperties props = CardEaseMobileProperties.fetch();
        props.setLiveMode(false);
        props.setTestCardEaseTerminalId("20000101");
        props.setTestTransactionKey("TK1Q2W3E4R5T6Y7U");
        props.setPinPad(NAME);
        props.save();
        cem = CardEaseMobile.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        // A test that failed midway leaves its transaction behind: the next test starts idle.
        PinPadStatusReporter.setStatus(PinPadStatus.Idle);
        CardEaseMobile.dispose();
    }

    @Test
    public void pinPadCheckReportsBackAndStoresThePointOfInteraction() throws Exception {
        check();

        PointOfInteraction poi = CardEaseMobileProperties.fetch().getPointOfInteraction();
        assertEquals("Miura", poi.getMake());
        assertEquals("17010123", poi.getSerialNumber());
    }

    @Test
    public void connectToPinPadCompletesInitialisation() throws Exception {
        connect();

        assertTrue(cem.isPinPadConnected());
        assertTrue(pad.commands().containsAll(Arrays.asList("ResetDevice", "GetDeviceInfo", "P2PEStatus")));
    }

    /**
     * A sale on a chip card that asks for a signature: the cardholder confirms the amount on the
     * pad, the gateway approves it, the merchant is asked to check the signature and accepts it;
     * the sale is confirmed at the gateway.
     */
    @Test
    public void saleWithSignatureApproved() throws Exception {
        connect();

        cem.processSaleTransaction("1234", CardEaseMobileAmountTypeEnum.Actual, "sale-1");
        Object[] asked = next("verifySignature");
        assertEquals(Boolean.TRUE, asked[1]);
        cem.setSignature(signature());
        cem.signatureVerification(true, OPERATOR_PIN);
        StandaloneTransactionResult result = completed();

        assertEquals(TransactionResultEnum.Approved, result.transactionResult());
        assertEquals("************0010", result.maskPan());
        assertEquals(1, pad.commands().stream().filter("StartTransaction"::equals).count());
        assertTrue(pad.displayed().toString(), pad.displayed().stream().anyMatch(t -> t.contains("confirm amount")));
        assertEquals("00", pad.hostResponseCode());
        GatewayHandler.Transaction sale = StandInServer.GATEWAY.find(result.cardEaseReference());
        assertEquals("Auth", sale.messageType);
        assertEquals(1234, sale.amount);
        assertEquals("Confirmed", sale.state);
    }

    /** A sale on a chip card verified by its PIN: no signature to check, approved. */
    @Test
    public void saleWithPinApproved() throws Exception {
        pad.cvm(MiuraPinPad.Cvm.PIN);
        connect();

        cem.processSaleTransaction("2500", CardEaseMobileAmountTypeEnum.Actual, "sale-2");
        StandaloneTransactionResult result = completed();

        assertEquals(TransactionResultEnum.Approved, result.transactionResult());
        assertTrue(seen.toString(), seen.contains("progressUpdated PinEntryCompleted"));
        assertFalse(seen.contains("verifySignature"));
        assertEquals("Confirmed", StandInServer.GATEWAY.find(result.cardEaseReference()).state);
    }

    /** A refund to a chip card: the card goes in, the gateway takes the refund. */
    @Test
    public void refundToACard() throws Exception {
        pad.cvm(MiuraPinPad.Cvm.PIN);
        connect();

        cem.processRefundTransaction("750", "refund-1", CardEaseMobileAmountTypeEnum.Actual, OPERATOR_PIN);
        next("verifySignature");
        cem.setSignature(signature());
        cem.signatureVerification(true, OPERATOR_PIN);
        StandaloneTransactionResult result = completed();

        System.out.println(seen);
        System.out.println(pad.displayed());
        assertEquals(TransactionResultEnum.Approved, result.transactionResult());
        GatewayHandler.Transaction refund = StandInServer.GATEWAY.find(result.cardEaseReference());
        assertEquals("Refund", refund.messageType);
        assertEquals(750, refund.amount);
    }

    /** The card's details read from its chip, with no payment. */
    @Test
    public void getCardDetailsReadsTheCard() throws Exception {
        pad.card("5413330089010434", "2711");
        connect();

        cem.getCardDetails();
        Object[] details = next("cardDetails");

        assertEquals("541333******0434", details[1]);
        assertEquals(null, details[5]);
        assertTrue(pad.commands().contains("StartTransaction"));
        assertTrue(StandInServer.GATEWAY.transactions().isEmpty());
    }

    /** The merchant's text on the pad, then the pad's idle text again. */
    @Test
    public void displayTextAndClearText() throws Exception {
        connect();

        cem.displayText("Hello\nWorld", 0);
        Waiting.until("the text shown", () -> pad.display().contains("Hello"));
        cem.clearText();
        Waiting.until("the text cleared", () -> !pad.display().contains("Hello"));

        assertTrue(pad.display(), pad.display().startsWith("Example Merchant Ltd"));
    }

    // The set-up steps as card reader setup takes them: check, TMS update, connect.

    void check() throws Exception {
        cem.pinPadCheck((success, error) -> events.add(new Object[] {"checkCompleted", success, error}));
        Object[] checked = next("checkCompleted");
        assertEquals(Boolean.TRUE, checked[1]);
    }

    void update() throws Exception {
        cem.updateFromTms(new ITmsUpdateListener() {
            @Override
            public void updateFinished(Date updateTime) {
                events.add(new Object[] {"updateFinished", updateTime});
            }

            @Override
            public void updateFailed(CardEaseMobileErrorCode errorCode) {
                events.add(new Object[] {"updateFailed", errorCode});
            }
        }, false, true);
        next("updateFinished");
        cem = CardEaseMobile.getInstance();
    }

    void connect() throws Exception {
        check();
        update();
        cem.connectToPinPad(new IPinPadConnectionListener() {
            @Override
            public void connected(boolean success, PortCommsConnectionErrorCode errorCode) {
                events.add(new Object[] {"connected", success, errorCode});
            }

            @Override
            public void updatingConfiguration() {
                events.add(new Object[] {"updatingConfiguration"});
            }

            @Override
            public void initialisationCompleted(boolean success, CardEaseMobileErrorCode errorCode) {
                events.add(new Object[] {"initialisationCompleted", success, errorCode});
            }

            @Override
            public void rebootingDevice(boolean automaticRebootRequired) {
                events.add(new Object[] {"rebootingDevice", automaticRebootRequired});
            }

            @Override
            public void disconnected() {
                events.add(new Object[] {"disconnected"});
            }
        });
        Object[] done = next("initialisationCompleted");
        assertEquals(Arrays.toString(done), Boolean.TRUE, done[1]);
        cem.setListener(new Recorder());
        // The app picks picks the card currency it takes. The stand-in TMS hands out no operator
        // PIN, which the merchant's decisions need: it is set as the TMS would set it.
        CardEaseMobileProperties props = CardEaseMobileProperties.fetch();
        props.setCurrency(props.getAvailableCurrencies().get(PaymentMethod.Card).get(0));
        props.setOperatorPin(OPERATOR_PIN);
        props.save();
        props.saveSettings(false);

    }

    /** A signature as the app hands it over: 200x50 mono pixels, all inked. */
    static Signature signature() throws SignatureException {
        byte[] pixels = new byte[200 * 50];
        Arrays.fill(pixels, (byte) 1);
        return new Signature(pixels, 200, 50, SignatureFormatEnum.MONO);
    }

    static String describe(TransactionResult r) {
        return r == null ? "null" : r.transactionResult() + " " + r.amount() + " " + r.cardEaseReference()
                + (r instanceof StandaloneTransactionResult ? " " + ((StandaloneTransactionResult) r).authCode() + " "
                + ((StandaloneTransactionResult) r).state() + " " + ((StandaloneTransactionResult) r).maskPan() : "");
    }

    /** The sale's or refund's end, once the pad is idle again. */
    StandaloneTransactionResult completed() throws Exception {
        Object[] done = next("standaloneTransactionCompleted");
        System.out.println(describe((StandaloneTransactionResult) done[1]) + " " + done[2] + "\n" + pad.commands());
        Waiting.until("the pad idle", () -> PinPadStatusReporter.getStatus() == PinPadStatus.Idle);
        return (StandaloneTransactionResult) done[1];
    }

    /** The next event of this name; the others before it are passed over. */
    Object[] next(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            Object[] event = events.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (event == null) continue;
            System.out.println("event " + Arrays.toString(event));
            seen.add(event[0] + (event[0].equals("progressUpdated") ? " " + event[1] : ""));
            if (name.equals(event[0])) return event;
            if ("updateFailed".equals(event[0])) throw new AssertionError(Arrays.toString(event));
        }
        throw new AssertionError("no " + name + "; the pad shows " + pad.displayed().toString().replace('\n', '|') + " after " + pad.commands());
    }

    private void initialise() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final CountDownLatch initialised = new CountDownLatch(1);
        CardEaseMobile.initialise(new ICardEaseMobileInitialisationListener() {
            public void newPasswordRequired() {
                CardEaseMobile.setPassword("pass", context);
            }

            public void passwordRequired(int attemptsLeft) {
                CardEaseMobile.setPassword("pass", context);
            }

            public void cemInitialisationCompleted(boolean success, StorageErrorCode error) {
                initialised.countDown();
            }
        }, context, "FAREPAY");
        assertTrue(initialised.await(20, SECONDS));
    }

    /** The listener the app sets: every call queued as an event. */
    final class Recorder implements ICardEaseMobileListener {
        public void progressUpdated(ProcessUpdate processUpdate) {
            events.add(new Object[] {"progressUpdated", processUpdate});
        }

        public void voiceReferral(boolean operatorPinRequired, String telephoneNumber, boolean idRequired) {
            events.add(new Object[] {"voiceReferral", operatorPinRequired, telephoneNumber, idRequired});
        }

        public void verifySignature(boolean signatureRequired, boolean onPinPad, boolean operatorPinRequired, ReceiptData receiptData) {
            events.add(new Object[] {"verifySignature", signatureRequired, onPinPad, operatorPinRequired, receiptData});
        }

        public void verifyID(boolean operatorPinRequired) {
            events.add(new Object[] {"verifyID", operatorPinRequired});
        }

        public void forceAcceptance(boolean operatorPinRequired) {
            events.add(new Object[] {"forceAcceptance", operatorPinRequired});
        }

        public void deferredAuthorization(boolean online, boolean approved, DeferredAuthorizationReason reason) {
            events.add(new Object[] {"deferredAuthorization", online, approved, reason});
        }

        public void confirmPartialApproval(String amount, boolean operatorPinRequired) {
            events.add(new Object[] {"confirmPartialApproval", amount, operatorPinRequired});
        }

        public void standaloneTransactionCompleted(StandaloneTransactionResult result, List<CardEaseMobileErrorCode> errors) {
            events.add(new Object[] {"standaloneTransactionCompleted", result, errors});
        }

        public void cardDetails(String pan, String expiryDate, String cardholderName, boolean manualEntry, List<CardEaseMobileErrorCode> errors) {
            events.add(new Object[] {"cardDetails", pan, expiryDate, cardholderName, manualEntry, errors});
        }

        public void refundCompleted(TransactionResult result, List<TransactionErrorCode> errors) {
            events.add(new Object[] {"refundCompleted", result, errors});
        }

        public void cashTransactionCompleted(TransactionResult result, List<CardEaseMobileErrorCode> errors) {
        }

        public void chequeTransactionCompleted(TransactionResult result, List<CardEaseMobileErrorCode> errors) {
        }

        public void testCheckComplete(boolean success, List<TransactionErrorCode> errors) {
        }

        public void closeTransactionCompleted(boolean success, String cardEaseReference, List<TransactionErrorCode> errors) {
        }
    }
}
