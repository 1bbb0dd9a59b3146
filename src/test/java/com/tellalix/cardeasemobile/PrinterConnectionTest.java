package com.tellalix.cardeasemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.BluetoothConnectionErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.devices.ReceiptPrinter;
import standin.host.Bonding;

/**
 * The printer connections as CardEaseMobile opens and drives them (connectToPrinter, then print
 * and finishPrinting for each receipt), against the stand-in printers bonded through Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bonding.Sockets.class)
public class PrinterConnectionTest {
    private final ReceiptPrinter printer = new ReceiptPrinter();

    /**
     * The latch is counted down on success and on failure alike, so one await covers both
     * outcomes. The fields are volatile so the waiting thread sees what the callback wrote.
     */
    static class Listener implements IPrinterConnectionListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile BluetoothConnectionErrorCode failure;
        volatile boolean connected;

        @Override
        public void connectionSuccessful() {
            connected = true;
            done.countDown();
        }

        @Override
        public void connectionFailed(BluetoothConnectionErrorCode code) {
            failure = code;
            done.countDown();
        }
    }

    /**
     * Connects as connectToPrinter does for the printer's name.
     */
    static PrinterConnection connect(String name, ReceiptPrinter printer) throws Exception {
        // The name given here is the one the connection classes look up among the bonded devices.
        Bonding.bond(name, "00:11:22:33:44:55", printer::serve);
        Listener listener = new Listener();
        // Names matched as DPP models get BluetoothPrinterConnection and any other name gets
        // WrappedPrinterConnection.
        PrinterConnection connection = PrinterModelMatcher.isDppModel(name)
                ? new BluetoothPrinterConnection(listener, name) : new WrappedPrinterConnection(listener, name);
        // The wait is capped at 20 s; a failure callback also releases the latch, so connected is
        // checked next.
        assertTrue(listener.done.await(20, TimeUnit.SECONDS));
        assertTrue(listener.connected);
        assertTrue(connection.isConnected());
        return connection;
    }

    @Test
    public void printsAReceiptStringOnTheDatecsPrinter() throws Exception {
        PrinterConnection connection = connect("DPP-250", printer);

        connection.print("Thank you\nfor your custom");
        connection.finishPrinting();

        assertTrue(printer.awaitFeeds(1, 5000));
        // The printed text ends with a newline added after the last line of the string.
        assertEquals("Thank you\nfor your custom\n", printer.printed());
        connection.disconnect();
        assertTrue(!connection.isConnected());
    }

    @Test
    public void printsAReceiptStringOnTheSppPrinter() throws Exception {
        PrinterConnection connection = connect("SPP-R200", printer);

        connection.print("Thank you");
        connection.finishPrinting();

        assertTrue(printer.awaitFeeds(1, 5000));
        assertEquals("Thank you\n", printer.printed());
    }

    @Test
    public void aPrinterThatIsNotPairedIsRefused() throws Exception {
        // Bluetooth is on but nothing is bonded, so the constructor throws DeviceNotPaired instead
        // of reporting through the listener.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        try {
            new BluetoothPrinterConnection(new Listener(), "DPP-250");
            fail();
        } catch (BluetoothConnectionException e) {
            assertEquals(BluetoothConnectionErrorCode.DeviceNotPaired, e.getBluetoothConnectionErrorCode());
        }
    }
}
