/*
 * Runs the SDK's PIN pad jobs against a pad object bonded over Bluetooth sockets through
 * Robolectric shadows, with sales going to the local gateway. Callbacks from the pad check, the
 * TMS update, the connection and search listeners and the Merchant listener all become tagged
 * Object arrays on one queue. next waits for one event, until reads events into heard up to a
 * given tag, and seen asks whether a tag has been heard. Together they let a test check for events
 * that came before the one it waited for. connect keeps the order the jobs need: pad check, TMS
 * update, then connection.
 */
package com.tellalix.cardeasemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.PortCommsConnectionErrorCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
 * The pin pad jobs of CardEaseMobile with a bonded Miura PIN pad, run as card reader setup and
 * the pay screen run them: the pin pad check, the TMS update, the connection, and sales through
 * the stand-in gateway.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = Bonding.Sockets.class)
public class MiuraJobsTest {
    private static final String NAME = "Miura 123";

    /**
     * The pad object serves the bonded connection, and tests also configure and query it: its
     * verification method, actions at given steps, its host response code and its display.
     */
    private final MiuraPinPad pad = new MiuraPinPad("17010123");
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private CardEaseMobile cem;

    @Before
    public void setUp() throws Exception {
        cem = GatewaySdk.start("10,50000");
        StandInServer.TMS.reset();
        // The name and address are bonded to the pad, and the name is saved as the SDK's PIN pad
        // so connections go to it.
        Bonding.bond(NAME, "00:11:22:33:44:55", pad::serves);
        CardEaseMobileProperties props = CardEaseMobileProperties.fetch();
        props.setPinPad(NAME);
        props.save();
        ConfigurationManager.INSTANCE.setConfigurationDirty(true);
    }

    @After
    public void tearDown() throws Exception {
        // Waits for the pad status to go idle; even if that wait fails, the status is forced to
        // Idle and the SDK stopped, since the reporter is reached through static calls and
        // outlives the test.
        try {
            Waiting.until("the pin pad idle", () -> PinPadStatusReporter.getStatus() == PinPadStatus.Idle);
        } finally {
            PinPadStatusReporter.setStatus(PinPadStatus.Idle);
            GatewaySdk.stop();
        }
    }

    private Object[] next() throws InterruptedException {
        Object[] event = null;
        long end = System.currentTimeMillis() + 30_000;
        // Polls in 20 ms steps for up to 30 seconds; each round passes through Waiting.until with
        // a condition that is already true before polling.
        while (event == null && System.currentTimeMillis() < end) {
            Waiting.until("a tick", () -> true);
            event = events.poll(20, TimeUnit.MILLISECONDS);
        }
        assertTrue("no event", event != null);
        return event;
    }

    /** The events heard so far, up to the first of what. */
    private final List<Object[]> heard = new ArrayList<>();

    private Object[] until(String what) throws Exception {
        Object[] event;
        // Every event read, including the last, is kept in heard, which grows across calls within
        // one test.
        do {
            event = next();
            heard.add(event);
        } while (!what.equals(event[0]));
        return event;
    }

    private boolean seen(String what) {
        for (Object[] event : heard) if (what.equals(event[0])) return true;
        return false;
    }

    private void check() throws Exception {
        cem.pinPadCheck((success, error) -> events.add(new Object[]{"check", success, error}));
        Object[] checked = next();
        // The check's result must be the very next event, and it must report success.
        assertEquals("check", checked[0]);
        assertEquals(true, checked[1]);
    }

    private void connect() throws Exception {
        check();
        cem.updateFromTms(new ITmsUpdateListener() {
            public void updateFinished(Date updateTime) {
                events.add(new Object[]{"updated", updateTime});
            }

            public void updateFailed(CardEaseMobileErrorCode errorCode) {
                events.add(new Object[]{"update failed", errorCode});
            }
        }, true, true);
        // The update must finish before connecting, and the instance is then fetched again so
        // later calls reach the current one.
        assertEquals("updated", next()[0]);
        cem = CardEaseMobile.getInstance();
        cem.connectToPinPad(new IPinPadConnectionListener() {
            public void connected(boolean success, PortCommsConnectionErrorCode errorCode) {
                events.add(new Object[]{"connected", success, errorCode});
            }

            public void updatingConfiguration() {
                events.add(new Object[]{"updating"});
            }

            public void initialisationCompleted(boolean success, CardEaseMobileErrorCode errorCode) {
                events.add(new Object[]{"initialised", success, errorCode});
            }

            public void rebootingDevice(boolean automaticRebootRequired) {
                events.add(new Object[]{"rebooting", automaticRebootRequired});
            }

            public void disconnected() {
                events.add(new Object[]{"disconnected"});
            }
        });
        // Connection, configuration and reboot events may come before initialisation completes;
        // they are kept in heard, and only the final result is asserted.
        Object[] event = until("initialised");
        assertEquals(true, event[1]);
        assertTrue(cem.isPinPadConnected());
    }

    /** The merchant at the pay screen: accepts the signature, answers the rest as asked. */
    private class Merchant extends GatewaySdk.Listener {
        @Override
        public void verifySignature(boolean signatureRequired, boolean onPinPad, boolean operatorPinRequired, ReceiptData receiptData) {
            events.add(new Object[]{"signature", signatureRequired, onPinPad});
            try {
                byte[] image = new byte[300 * 150];
                // Marks one pixel per column and moves down a row every two columns: x = 299 sets
                // row 149, index 149 * 300 + 299 = 44999, the last of the 45000 bytes.
                for (int x = 0; x < 300; x++) image[(x / 2) * 300 + x] = 1;
                CardEaseMobile.getInstance().setSignature(new Signature(image, 300, 150, SignatureFormatEnum.MONO));
                // The operator PIN is sent only when the SDK asks for it.
                CardEaseMobile.getInstance().signatureVerification(true, operatorPinRequired ? "1234" : null);
            } catch (TransactionException | SignatureException e) {
                // A refusal is recorded as an event, so a test can find it in heard.
                events.add(new Object[]{"signature refused", e});
            }
        }

        @Override
        public void cardDetails(String pan, String expiryDate, String cardholderName, boolean manualEntry, List<CardEaseMobileErrorCode> errors) {
            events.add(new Object[]{"card", pan, expiryDate, errors});
        }

        @Override
        public void standaloneTransactionCompleted(StandaloneTransactionResult result, List<CardEaseMobileErrorCode> errors) {
            events.add(new Object[]{"sale", result, errors});
        }
    }

    private Object[] sale(String amount) throws Exception {
        // A new Merchant is set for each sale, replacing any listener set before.
        cem.setListener(new Merchant());
        cem.processSaleTransaction(amount, CardEaseMobileAmountTypeEnum.Actual, "ref-1");
        return until("sale");
    }

    @Test
    public void saleIsApprovedWithTheSignature() throws Exception {
        connect();

        Object[] sale = sale("1200");

        StandaloneTransactionResult result = (StandaloneTransactionResult) sale[1];
        assertEquals(TransactionResultEnum.Approved, result.transactionResult());
        // The approval is also passed on to the card, as the pad's recorded host response code
        // shows.
        assertEquals("00", pad.hostResponseCode());
        assertTrue(seen("signature"));
        assertEquals("Confirmed", StandInServer.GATEWAY.find(result.cardEaseReference()).state);
    }

    @Test
    public void pinCardIsApprovedWithoutASignature() throws Exception {
        // The pad is set to PIN verification before connecting, so the sale never reaches
        // verifySignature.
        pad.cvm(MiuraPinPad.Cvm.PIN);
        connect();

        StandaloneTransactionResult result = (StandaloneTransactionResult) sale("1200")[1];

        assertEquals(TransactionResultEnum.Approved, result.transactionResult());
        assertTrue(!seen("signature"));
    }

    @Test
    public void refundIsApproved() throws Exception {
        connect();
        cem.setListener(new Merchant());

        // The refund's completion arrives on standaloneTransactionCompleted, so it is read under
        // the same sale tag.
        cem.processRefundTransaction("500", "ref-2", CardEaseMobileAmountTypeEnum.Actual, "1234");

        StandaloneTransactionResult result = (StandaloneTransactionResult) until("sale")[1];
        assertEquals(TransactionResultEnum.Approved, result.transactionResult());
        assertEquals(TransactionTypeEnum.REFUND, result.transactionType());
    }

    /** The gateway refers the sale: the merchant phones the bank and enters its auth code; the sale is approved. */
    @Test
    public void referredSaleIsApprovedByPhone() throws Exception {
        connect();
        cem.setListener(new Merchant() {
            @Override
            public void voiceReferral(boolean operatorPinRequired, String telephoneNumber, boolean idRequired) {
                events.add(new Object[]{"referral", operatorPinRequired, telephoneNumber, idRequired});
                try {
                    // Answers the referral as approved with an auth code and operator PIN; that
                    // code then appears in the result and in the gateway's record.
                    CardEaseMobile.getInstance().voiceReferral(true, "AB1234", "1234");
                } catch (TransactionException e) {
                    events.add(new Object[]{"referral refused", e});
                }
            }
        });
        cem.processSaleTransaction("60000", CardEaseMobileAmountTypeEnum.Actual, "ref-1");

        Object[] sale = until("sale");

        StandaloneTransactionResult result = (StandaloneTransactionResult) sale[1];
        assertTrue(seen("referral"));
        assertEquals(TransactionResultEnum.Approved, result.transactionResult());
        assertEquals("AB1234", result.authCode());
        GatewayHandler.Transaction referred = StandInServer.GATEWAY.find(result.cardEaseReference());
        assertEquals("Approved", referred.result);
        assertEquals("AB1234", referred.authCode);
        assertEquals("Confirmed", referred.state);
    }

    /** The gateway declines amounts over 1000.00: the card is told, and the sale is declined. */
    @Test
    public void declinedSaleIsDeclined() throws Exception {
        connect();

        // 150000 in minor units with a two-digit exponent is 1500.00, above the 1000.00 the
        // gateway approves.
        StandaloneTransactionResult result = (StandaloneTransactionResult) sale("150000")[1];

        assertEquals(TransactionResultEnum.Declined, result.transactionResult());
        // The decline is passed to the card too, so the pad's host response code differs from an
        // approval's.
        assertTrue(!"00".equals(pad.hostResponseCode()));
    }

    @Test
    public void saleCancelledOnThePadEndsWithoutAResult() throws Exception {
        // The pad cancels at the card prompt, before anything is sent, so the gateway records no
        // transaction.
        pad.at(MiuraPinPad.Step.CARD_PROMPT, MiuraPinPad.Act.CANCEL);
        connect();

        Object[] sale = sale("1200");

        assertNull(sale[1]);
        assertTrue(((List<?>) sale[2]).size() > 0);
        assertTrue(StandInServer.GATEWAY.transactions().isEmpty());
    }

    /** The merchant goes back from the signature check: the approved sale is never confirmed. */
    @Test
    public void saleTerminatedAtTheSignatureIsNotConfirmed() throws Exception {
        connect();
        cem.setListener(new Merchant() {
            @Override
            public void verifySignature(boolean signatureRequired, boolean onPinPad, boolean operatorPinRequired, ReceiptData receiptData) {
                try {
                    // Terminating from inside the signature callback stops the sale after approval
                    // but before confirmation.
                    CardEaseMobile.getInstance().terminateTransaction();
                } catch (PinpadCommandException | ConfigurationException e) {
                    events.add(new Object[]{"terminate refused", e});
                }
            }
        });
        cem.processSaleTransaction("1200", CardEaseMobileAmountTypeEnum.Actual, "ref-1");

        Object[] sale = until("sale");

        assertEquals(TransactionStateEnum.UnCommitted, ((StandaloneTransactionResult) sale[1]).state());
        assertTrue(((List<?>) sale[2]).contains(CardEaseMobileErrorCode.TransactionErrorCode.MerchantTerminatedTransaction));
        assertEquals("Pending", StandInServer.GATEWAY.transactions().get(0).state);
    }

    @Test
    public void lostPadEndsTheSaleAndTheConnection() throws Exception {
        pad.at(MiuraPinPad.Step.CARDHOLDER_VERIFICATION, MiuraPinPad.Act.DROP_CONNECTION);
        connect();

        Object[] sale = sale("1200");

        assertNull(sale[1]);
        // the pad's disconnection and the sale's end are told on different threads, in either order
        if (!seen("disconnected"))
            until("disconnected");
        // After the drop the sale ends with no result, and the SDK no longer reports a connected
        // pad.
        assertTrue(!cem.isPinPadConnected());
    }

    @Test
    public void textIsShownAndClearedOnThePad() throws Exception {
        connect();

        cem.displayText("Hello\nthere", 10);
        // the idle pad is let go after the TMS's connection timeout, 300 s, not 300 ms
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream()
                .anyMatch(alarm -> alarm.getTriggerAtMs() >= SystemClock.elapsedRealtime() + 300_000));
        // Waiting.until polls the pad's display, first for the text and then for its clearing.
        Waiting.until("the text", () -> pad.display().startsWith("Hello"));
        cem.clearText();
        Waiting.until("the idle text", () -> !pad.display().startsWith("Hello"));
    }

    @Test
    public void cardDetailsAreReadFromTheCard() throws Exception {
        connect();
        cem.setListener(new Merchant());

        cem.getCardDetails();

        Object[] details = until("card");
        // The PAN comes back masked, keeping its first six and last four digits, and reading it
        // sends nothing to the gateway.
        assertEquals("476173******0010", details[1]);
        assertTrue(StandInServer.GATEWAY.transactions().isEmpty());
    }

    /**
     * A search reports the pin pads in range that aren't paired yet; pairing with one completes
     * when the phone reports it bonded.
     */
    @Test
    public void searchFindsAnUnpairedPadAndPairsWithIt() throws Exception {
        // A second device, not bonded to the pad object, is given a name and set to accept bond
        // creation.
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(other).setName("Miura 456");
        shadowOf(other).setCreatedBond(true);
        Context context = RuntimeEnvironment.getApplication();

        assertTrue(cem.searchForBluetoothPinPads(new IBluetoothDeviceSearchListener() {
            public void deviceFound(String deviceName) {
                events.add(new Object[]{"found", deviceName});
            }

            public void discoveryFinished() {
                events.add(new Object[]{"finished"});
            }
        }));
        // ACTION_FOUND is broadcast for every bonded device as well as the new one, yet the first
        // event must be the new one, so bonded pads are not reported.
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices())
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        assertEquals(Arrays.asList("found", "Miura 456"), Arrays.asList(next()));
        assertEquals("finished", next()[0]);

        cem.pairWithPinPad("Miura 456", success -> events.add(new Object[]{"paired", success}));
        // Pairing is reported once the bond-state broadcast for the device says BOND_BONDED.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, other).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        assertEquals(Arrays.asList("paired", true), Arrays.asList(next()));
    }

    @Test
    public void checkRecordsThePairedPadAsThePointOfInteraction() throws Exception {
        // Before any check, the paired list holds only the pad bonded in setUp.
        assertEquals(Arrays.asList(NAME), Arrays.asList(cem.getPairedPinPads()));

        check();

        // The check stores the pad's serial as the point of interaction and clears the need for
        // another check.
        assertEquals("17010123", CardEaseMobileProperties.fetch().getPointOfInteraction().getSerialNumber());
        assertTrue(!cem.isPinPadCheckRequired());
    }
}
