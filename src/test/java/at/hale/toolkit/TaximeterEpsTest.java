package at.hale.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import at.hale.toolkit.exceptions.InvalidEventDataException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import standin.devices.HaleFdsTaximeter;
import standin.host.Bonding;
import standin.host.Waiting;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = Bonding.Sockets.class)
public class TaximeterEpsTest {
    private static final String MAC = "00:0A:3F:44:55:66";
    private static final String HIRED = frame(0x02, 0x42, 0x10, 0x02, 0x12, 0x00, 0x00, 0x06, 0x05, 0x24, 0x01, 0x20, 0x00, 0x03, 0x47);
    private static final String FOR_HIRE = frame(0x02, 0x42, 0x10, 0x03, 0x12, 0x34, 0x56, 0x06, 0x05, 0x24, 0x01, 0x23, 0x45,
            0x01, 0x00, 0x12, 0x34, 0x01, 0x50, 0x03, 0x14);
    private static final Trip TRIP = new Trip(0, new GregorianCalendar(2024, Calendar.MAY, 6, 12, 0, 0),
            new GregorianCalendar(2024, Calendar.MAY, 6, 12, 34, 56), 12000, 12345, 0.0, 12.34, 1.50,
            false, false, false, false, false);

    private final HaleFdsTaximeter mDevice = new HaleFdsTaximeter();
    private final List<Object> mEvents = new CopyOnWriteArrayList<>();
    private TaximeterEps mTaximeter;

    @Before
    public void create() {
        BluetoothDevice bluetoothDevice = Bonding.bond("HALE FDS01", MAC, mDevice::serve);
        mTaximeter = new TaximeterEps(RuntimeEnvironment.getApplication(), bluetoothDevice);
        mTaximeter.addOnErrorListener((d, e) -> mEvents.add(e));
        mTaximeter.addOnStatusChangeListener((d, status) -> mEvents.add(status));
        mTaximeter.addOnTripListener((d, trip) -> mEvents.add(trip));
    }

    @Test
    public void turnsTheTaximetersEventsIntoATrip() throws Exception {
        mTaximeter.connect(false);
        Waiting.until("connection", mTaximeter::isConnected);

        mDevice.hire(new GregorianCalendar(2024, Calendar.MAY, 6, 12, 0, 0), 12000);
        // one event is taken per chunk of data, so the next follows when this one is in
        Waiting.until("hired", () -> mEvents.contains(HaleDevice.Status.HIRED));
        mDevice.release(new GregorianCalendar(2024, Calendar.MAY, 6, 12, 34, 56), 12345, 1, 1234, 150);
        Waiting.until("trip", () -> mEvents.contains(TRIP));
        mTaximeter.fetchStoredTrip();
        Waiting.until("stored trip", () -> trips().size() == 2);
        mTaximeter.close();

        assertEquals(List.of(HaleDevice.Status.HIRED, HaleDevice.Status.FOR_HIRE, TRIP, TRIP), mEvents);
        assertEquals(13.84, TRIP.getTotal(), 0);
    }

    @Test
    public void readsFramesSplitOverChunksAfterNoise() {
        mTaximeter.onData("\u0000\u00ff" + HIRED.substring(0, 5));
        mTaximeter.onData(HIRED.substring(5) + FOR_HIRE.substring(0, FOR_HIRE.length() - 1));
        assertEquals(List.of(HaleDevice.Status.HIRED), mEvents);

        mTaximeter.onData(FOR_HIRE.substring(FOR_HIRE.length() - 1));
        assertEquals(List.of(HaleDevice.Status.HIRED, HaleDevice.Status.FOR_HIRE, TRIP), mEvents);
    }

    @Test
    public void dropsAFrameWithAWrongLrcAndReadsTheNext() {
        mTaximeter.onData(HIRED.substring(0, HIRED.length() - 1) + "\u0048");
        mTaximeter.onData(HIRED);

        assertTrue(mEvents.toString(), mEvents.get(0) instanceof InvalidEventDataException);
        assertEquals(HaleDevice.Status.HIRED, mEvents.get(1));
    }

    @Test
    public void endsAFrameAtAnEtxAfterAnEscapedDle() {
        // hired at odometer 012310: its last payload byte 0x10 goes out as DLE DLE before the ETX
        mTaximeter.onData(frame(0x02, 0x42, 0x10, 0x02, 0x12, 0x40, 0x00, 0x06, 0x05, 0x24, 0x01, 0x23, 0x10, 0x10, 0x03, 0x04));

        assertEquals(List.of(HaleDevice.Status.HIRED), mEvents);
    }

    @Test
    public void makesOneTripOfARepeatedForHireEvent() {
        mTaximeter.onData(HIRED);
        mTaximeter.onData(FOR_HIRE);
        mTaximeter.onData(FOR_HIRE);

        assertEquals(List.of(TRIP), trips());
    }

    @Test
    public void makesNoTripWithoutAHiredEvent() {
        mTaximeter.onData(FOR_HIRE);

        assertEquals(List.of(HaleDevice.Status.FOR_HIRE), mEvents);
    }

    private List<Object> trips() {
        return mEvents.stream().filter(e -> e instanceof Trip).collect(Collectors.toList());
    }

    private static String frame(int... bytes) {
        StringBuilder sb = new StringBuilder();
        for (int b : bytes)
            sb.append((char) b);
        return sb.toString();
    }
}
