package com.tellalix.cardeasemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.tellalix.ICCTag;
import com.tellalix.ICCTagValueType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.devices.ReceiptPrinter;
import standin.host.Bonding;
import standin.server.ReceiptsHandler;
import standin.server.StandInServer;

/**
 * The receipt jobs of CardEaseMobile after a sale: printing on a Bluetooth printer, sending by
 * SMS and e-mail through the receipts host, the last sale's chip tags, and the sale's location.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = Bonding.Sockets.class)
public class ReceiptJobsTest {
    /**
     * Three accounts that differ only in payment method, all for the same merchant and GBP with
     * exponent 2, so an amount of 1234 prints as GBP12.34.
     */
    static final String ACCOUNTS = "<MerchantAccounts>" + account("Card") + account("Cash") + account("Cheque") + "</MerchantAccounts>";

    private final ReceiptPrinter printer = new ReceiptPrinter();
    private final Output output = new Output();
    private CardEaseMobile cem;
    private CardEaseMobileProperties properties;
    private GatewaySdk.Listener listener;

    private static String account(String method) {
        return "<Account method=\"" + method + "\"><Acquirer id=\"1002\" name=\"Example Acquirer\"/>"
                + "<Provider id=\"7\" name=\"Example Provider\"/><Merchant id=\"41000101\" name=\"Example Merchant Ltd\"/>"
                + "<Currency numeric=\"826\" char=\"GBP\" exponent=\"2\" symbol=\"&#163;\"/><CardScheme id=\"1\" name=\"VISA\"/></Account>";
    }

    /** The data output listener the app would pass: each completion is queued as "print true" etc. */
    static final class Output implements IDataOutputListener {
        /**
         * Completions arrive on a queue because jobs report asynchronously; next returns null
         * after 30 s so the test fails instead of hanging.
         */
        final LinkedBlockingQueue<String> done = new LinkedBlockingQueue<>();

        String next() throws InterruptedException {
            return done.poll(30, TimeUnit.SECONDS);
        }

        public void printDataCompleted(boolean success) {
            done.add("print " + success);
        }

        public void smsDataCompleted(boolean success) {
            done.add("sms " + success);
        }

        public void emailDataCompleted(boolean success) {
            done.add("email " + success);
        }
    }

    @Before
    public void setUp() throws Exception {
        cem = GatewaySdk.start("10,50000");
        listener = new GatewaySdk.Listener();
        cem.setListener(listener);
        Bonding.bond("DPP-250", "00:11:22:33:44:55", printer::serve);
        CardEaseMobileProperties settings = CardEaseMobileProperties.fetch();
        settings.setMerchantAccounts(ACCOUNTS);
        settings.setReceiptHeader("Example Merchant Ltd");
        settings.setReceiptSourceEmail("2");
        settings.setReceiptSourceSms("2");
        settings.setPrinter("DPP-250");
        settings.setMerchantNameAddress("Example Shop, High St");
        // Both saveSettings(true) and save are called so the settings are stored before the
        // instance reads them.
        settings.saveSettings(true);
        settings.save();
        // The TMS update a changed setting asks for.
        TmsState tms = TmsState.getInstance();
        tms.recordSuccessfulConfigUpdate();
        tms.save();
        // The instance works on properties of its own, which the PIN pad driver is handed too.
        Field own = CardEaseMobile.class.getDeclaredField("properties");
        own.setAccessible(true);
        properties = CardEaseMobileProperties.fetch();
        own.set(cem, properties);
        // Cleared so that get(0) in the tests is the receipt sent by that test.
        StandInServer.RECEIPTS.receipts.clear();
    }

    @After
    public void tearDown() throws Exception {
        GatewaySdk.stop();
    }

    private void connectPrinter() throws Exception {
        PrinterConnectionTest.Listener connection = new PrinterConnectionTest.Listener();
        cem.connectToPrinter(connection);
        // Waits up to 20 s for either callback; isPrinterConnected then tells success from
        // failure.
        assertTrue(connection.done.await(20, TimeUnit.SECONDS));
        assertTrue(cem.isPrinterConnected());
    }

    private void printed() throws Exception {
        // A job counts as printed only once it reported success and the printer saw a feed within
        // 5 s.
        assertEquals("print true", output.next());
        assertTrue(printer.awaitFeeds(1, 5000));
    }

    private void cashSale(String amount) throws Exception {
        cem.processCashTransaction(amount, "cash-1");
        // Element 0 of the listener answer names the kind of sale.
        assertEquals("cash", listener.next()[0]);
    }

    /** The chip tags a card sale leaves behind, as the PIN pad driver stores them. */
    private void cardSaleTags() throws Exception {
        Vector<ICCTag> tags = new Vector<>();
        tags.add(new ICCTag("0x9F36", ICCTagValueType.AsciiHex, "0012"));
        tags.add(new ICCTag("0x9F26", ICCTagValueType.AsciiHex, "1122334455667788"));
        // Stored as the last transaction's tags, which getLastTransactionICCTags and
        // printLastTransactionICCTags read.
        properties.setLastTransactionIccTags(tags);
    }

    @Test
    public void printsAReceiptString() throws Exception {
        connectPrinter();

        cem.printReceiptString("Thank you", output);

        printed();
        assertEquals("Thank you\n", printer.printed());
    }

    @Test
    public void printsTheLastTransactionReceiptAfterACashSale() throws Exception {
        connectPrinter();
        cashSale("1234");

        cem.printLastTransactionReceipt(output, null, false);

        printed();
        // 1234 in minor units with exponent 2 gives GBP12.34; the printed text is passed as the
        // failure message.
        assertTrue(printer.printed(), printer.printed().contains("CASH\nSALE\nTotal: GBP12.34\nAPPROVED\n"));
        // The merchant number 41000101 is masked down to its last five digits.
        assertTrue(printer.printed(), printer.printed().contains("Merchant: *****00101\nTID: ****0101\n"));
    }

    @Test
    public void printsTheSignatureReceiptOfThePendingSale() throws Exception {
        connectPrinter();
        // The pending sale of 1000 minor units shows as GBP10.00 with the signature space below
        // it.
        properties.setPendingTransactionDetails(ReceiptRulesTest.cardSale(TransactionResultEnum.Approved, 0));

        cem.printSignatureReceipt(output, null);

        printed();
        assertTrue(printer.printed(), printer.printed().contains("Total: GBP10.00\nPLEASE SIGN BELOW\n\n\n\n\n.............................\n"));
    }

    @Test
    public void givesAndPrintsTheLastTransactionsChipTags() throws Exception {
        connectPrinter();
        cardSaleTags();

        Vector<String> tags = cem.getLastTransactionICCTags();
        cem.printLastTransactionICCTags(output);

        printed();
        assertEquals(2, tags.size());
        // Each tag string already ends with a newline, and the print adds one more after the last.
        assertEquals(tags.get(0) + tags.get(1) + "\n", printer.printed());
        assertTrue(tags.get(1), tags.get(1).endsWith(": 1122334455667788\n"));
    }

    @Test
    public void emailsTheLastTransactionReceipt() throws Exception {
        cashSale("1500");

        cem.sendEmailLastTransactionReceipt("customer@example.com", "shop@example.com", "Example Shop", output,
                ReceiptRulesTest.texts("getReceiptFromText", "Receipt from", "getTotalText", "TOTAL"), false);

        assertEquals("email true", output.next());
        ReceiptsHandler.Receipt email = StandInServer.RECEIPTS.receipts.get(0);
        assertEquals("email", email.type);
        assertTrue(email.to.contains("customer@example.com"));
        // The subject is the "Receipt from" text followed by the saved merchant name and address,
        // not the name passed to the call.
        assertEquals("Receipt from Example Shop, High St", email.subject);
        // TOTAL comes from the text manager's getTotalText, replacing the default Total label.
        assertTrue(email.body, email.body.contains("CASH\nSALE\nTOTAL: GBP15.00\nAPPROVED\n"));
    }

    @Test
    public void textsTheLastTransactionReceipt() throws Exception {
        cashSale("1500");

        cem.sendSmsLastTransactionReceipt("447700900123", "Example Shop", output,
                ReceiptRulesTest.texts("getReceiptFromText", "Receipt from", "getTotalText", "TOTAL"), false);

        assertEquals("sms true", output.next());
        ReceiptsHandler.Receipt sms = StandInServer.RECEIPTS.receipts.get(0);
        assertEquals("sms", sms.type);
        // The number is sent with a leading plus added.
        assertEquals("+447700900123", sms.to.get(0));
        assertTrue(sms.body, sms.body.startsWith("Receipt from "));
        assertTrue(sms.body, sms.body.contains("CASH\nSALE\nTOTAL: GBP15.00\nAPPROVED\n"));
    }

    @Test
    public void aSaleKeepsTheTrackedLocationWhenItIsStored() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5072);
        fix.setLongitude(-0.1276);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());

        cem.setTransactionLocationTrackingEnabled(true);
        cem.startUpdatingLocation();
        shadowOf(locations).simulateLocation(fix);
        // Idling the main looper delivers the simulated fix to the location listener before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Location tracked = cem.getTransactionLocation();
        cem.stopUpdatingLocation();
        // The sale is recorded with the tracked location, as the PIN pad driver records it.
        Transaction2 sale = new Transaction2("1000", 0L, ReceiptRulesTest.GBP, "A1B2C3", "0123456789ABCDEF", null, null,
                "01/02/2024 10:00:00", tracked, TransactionResultEnum.Approved, TransactionStateEnum.Committed,
                CardEntryType.ICC, TransactionTypeEnum.SALE, null);
        properties.setLastTransactionDetails(sale);

        Transaction2 stored = (Transaction2) PropertyDatabase.getInstance().getObject("transaction_details", "last_transaction_details");
        assertEquals(51.5072, stored.getLocation().getLatitude(), 1e-9);
        // A new fix after stopUpdatingLocation leaves the tracked location unchanged, which the
        // next assertion checks.
        shadowOf(locations).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(51.5072, cem.getTransactionLocation().getLatitude(), 1e-9);
    }
}
