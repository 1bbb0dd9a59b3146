/*
 * Robolectric tests that drive Printer against mDevice, which answers a bonded Bluetooth device
 * through mDevice.serve. Before each test a Printer is created with every listener feeding one
 * event list, then connected and awaited until isConnected. After each test it is closed. Each
 * test issues a command, polls with Waiting.until for the event or printout it expects, then
 * asserts on mEvents and on what mDevice recorded as printed text or graphics. decode turns the
 * recorded graphics lines back into a bitmap so the QR code can be read.
 */
package at.hale.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;


import at.hale.toolkit.exceptions.PrinterOutOfPaperException;
import at.hale.toolkit.exceptions.TripNotFoundException;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.devices.HaleTpdPrinter;
import standin.host.Bonding;
import standin.host.Waiting;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = Bonding.Sockets.class)
public class PrinterTest {
    private static final String MAC = "00:0A:3F:11:22:33";

    private final HaleTpdPrinter mDevice = new HaleTpdPrinter();
    /**
     * A thread-safe list, because listeners may add to it while the test thread scans it. It mixes
     * strings, statuses, trips and exceptions.
     */
    private final List<Object> mEvents = new CopyOnWriteArrayList<>();
    private Printer mPrinter;

    @Before
    public void connect() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothDevice device = Bonding.bond("HALE TPD01", MAC, mDevice::serve);
        mPrinter = new Printer(context, device);
        // Finished events are stored as text with the job id, so a test page, which has no id,
        // shows up as "finished null".
        mPrinter.addOnFinishedListener((d, result) -> mEvents.add("finished " + result));
        mPrinter.addOnErrorListener((d, e) -> mEvents.add(e));
        mPrinter.addOnStatusChangeListener((d, status) -> mEvents.add(status));
        mPrinter.addOnTripListener((d, trip) -> mEvents.add(trip));
        mPrinter.connect(false);
        Waiting.until("connection", mPrinter::isConnected);
    }

    @After
    public void close() {
        mPrinter.close();
    }

    @Test
    public void printsTextLinesAndQrCode() throws Exception {
        mPrinter.print(new PrintJob("job-1")
                .append("Taxi 4711\n")
                .appendLine("Total 12.34", PrintJob.Align.RIGHT, false, false, false, false)
                .appendQr("https://receipts.example/4711", 0.5, PrintJob.Align.CENTER, null));
        // The finished event alone does not mean mDevice has recorded every line, so the printout
        // is awaited separately.
        Waiting.until("print job", () -> mEvents.contains("finished job-1"));
        // the job ends with four spacing lines
        Waiting.until("printout", () -> mDevice.printed().endsWith("\n\n\n\n\n"));

        // Only text lines appear in printed(), while the QR code goes to graphics(). The
        // right-aligned line arrives padded with leading spaces.
        assertEquals("Taxi 4711\n                 Total 12.34\n\n\n\n\n", mDevice.printed());
        assertEquals("https://receipts.example/4711", decode(mDevice.graphics()));
    }

    @Test
    public void fetchesFirmwareInfo() throws Exception {
        List<Object> info = new ArrayList<>();
        // The listener adds name, charset and release time in that order, so a non-empty list
        // means all three arrived.
        mPrinter.addOnFirmwareInfoListener((d, name, charset, releaseDate) -> {
            info.add(name);
            info.add(charset);
            info.add(releaseDate);
        });
        mPrinter.fetchFirmwareInfo();
        Waiting.until("firmware info", () -> !info.isEmpty());

        Calendar released = new GregorianCalendar(TimeZone.getTimeZone("Europe/Vienna"));
        // clear() zeroes every field, milliseconds included, so the expected instant is exact to
        // the second that set() gives.
        released.clear();
        released.set(2017, Calendar.MARCH, 1, 12, 0, 0);
        // The name keeps its trailing space, and a missing charset is reported as null.
        assertEquals("XX0TPD01 ", info.get(0));
        assertNull(info.get(1));
        assertEquals(released.getTimeInMillis(), ((Calendar) info.get(2)).getTimeInMillis());
    }

    @Test
    public void printsTestPage() throws Exception {
        mPrinter.printTest();
        Waiting.until("test page", () -> mEvents.contains("finished null"));
        Waiting.until("printout", () -> mDevice.printed().endsWith("\n\n\n\n\n\n\n\n\n\n"));

        assertTrue(mDevice.printed(), mDevice.printed().startsWith(
                " !\"#$%&'()*+,-./0123456789:;<=>??ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~?"));
    }

    @Test
    public void readsStoredTripWhenTaxiIsForHireAgain() throws Exception {
        // The stored trip is reported when the taxi turns for-hire again, so the test goes from
        // the first for-hire status to stopped, stores the record, then sets for-hire.
        Waiting.until("first status", () -> mEvents.contains(HaleDevice.Status.FOR_HIRE));
        mDevice.setTaxiStatus(Commands.TAXI_STOPPED);
        Waiting.until("stopped", () -> mEvents.contains(HaleDevice.Status.STOPPED));
        // the receipt text runs over two lines
        mDevice.storeTrip("17;20240506120000;20240506123456;12000;12345;10.0;12.34;1.50;01000;Fahrt 17\rDanke");
        mDevice.setTaxiStatus(Commands.TAXI_FOR_HIRE);
        Waiting.until("trip", () -> mEvents.stream().anyMatch(e -> e instanceof Trip));

        Trip trip = (Trip) mEvents.stream().filter(e -> e instanceof Trip).findFirst().get();
        // Equality compares the parsed trip with one built from the same record, including the
        // receipt text with its carriage return.
        assertEquals(new Trip("17;20240506120000;20240506123456;12000;12345;10.0;12.34;1.50;01000;Fahrt 17\rDanke"), trip);
        // The record's 12.34 plus 1.50 gives 13.84.
        assertEquals(13.84, trip.getTotal(), 0);
    }

    @Test
    public void reportsNoStoredTripBeforeTheFirstTrip() throws Exception {
        mPrinter.fetchStoredTrip();
        // Any exception ends the wait, so if it is of another type the next assertion fails and
        // prints the event list.
        Waiting.until("error", () -> mEvents.stream().anyMatch(e -> e instanceof Exception));

        assertTrue(mEvents.toString(), mEvents.stream().anyMatch(e -> e instanceof TripNotFoundException));
    }

    @Test
    public void stopsPrintingWhenOutOfPaper() throws Exception {
        mDevice.setPaperOut(true);
        mPrinter.print(new PrintJob("job-2").append("Taxi 4711\n"));
        Waiting.until("error", () -> mEvents.stream().anyMatch(e -> e instanceof Exception));

        // When out of paper, the job yields an error but no finished event and nothing printed,
        // and the link stays up.
        assertTrue(mEvents.toString(), mEvents.stream().anyMatch(e -> e instanceof PrinterOutOfPaperException));
        assertTrue(mEvents.toString(), !mEvents.contains("finished job-2"));
        assertEquals("", mDevice.printed());
        assertTrue(mPrinter.isConnected());
    }

    /**
     * Renders the printed graphics lines, each dot multiplier wide and high, and reads the QR code.
     */
    private static String decode(List<HaleTpdPrinter.Graphic> lines) throws Exception {
        // This leaves 64 spare pixels past the printer line width, and dots beyond the row are
        // clipped by Math.min.
        int width = PrintJob.TPD01_LINE_WIDTH_PIXELS + 64;
        List<int[]> rows = new ArrayList<>();
        for (HaleTpdPrinter.Graphic line : lines) {
            int[] row = new int[width];
            java.util.Arrays.fill(row, 0xFFFFFFFF);
            // margin counts bytes of eight dots, each dot multiplier pixels wide, so margin 2 with
            // multiplier 3 starts drawing at pixel 48.
            int x = line.margin * 8 * line.multiplier;
            // Bits are read most significant first, and each set bit paints multiplier black
            // pixels.
            for (byte b : line.data)
                for (int bit = 7; bit >= 0; bit--, x += line.multiplier)
                    if ((b >> bit & 1) != 0)
                        java.util.Arrays.fill(row, x, Math.min(width, x + line.multiplier), 0xFF000000);
            // The same row array is added multiplier times, so each dot is also multiplier pixels
            // high.
            for (int i = 0; i < line.multiplier; i++)
                rows.add(row);
        }
        // There are 32 white rows above and below the graphic, giving the reader a quiet zone
        // around the code.
        int height = rows.size() + 64;
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, 0xFFFFFFFF);
        for (int y = 0; y < rows.size(); y++)
            System.arraycopy(rows.get(y), 0, pixels, (y + 32) * width, width);
        // QRCodeReader throws when it finds no code, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)))).getText();
    }
}
