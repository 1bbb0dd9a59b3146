package at.hale.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import at.hale.toolkit.exceptions.InvalidTripDataException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TripTest {
    private static final String RECORD = "17;20240506120000;20240506123456;12000;12345;10.0;12.34;1.50;01001;";

    @Test
    public void readsTheStoredRecord() throws Exception {
        Trip expected = new Trip(17, new GregorianCalendar(2024, Calendar.MAY, 6, 12, 0, 0),
                new GregorianCalendar(2024, Calendar.MAY, 6, 12, 34, 56), 12000, 12345, 10.0, 12.34, 1.50,
                false, true, false, false, true);

        assertEquals(expected, new Trip(RECORD));
        assertNotEquals(expected, new Trip(RECORD.replace("01001", "01000")));
    }

    @Test
    public void rejectsBrokenRecords() {
        for (String record : new String[]{"", "17;20240506120000;20240506123456;12000;12345;10.0;12.34;1.50",
                RECORD.replace("20240506123456", "20241306123456"), RECORD.replace("12.34", "12,34"),
                RECORD.replace("01001", "0100")}) {
            try {
                new Trip(record);
                fail(record);
            } catch (InvalidTripDataException expected) {
            }
        }
    }

    @Test
    public void roundsTheTotalToTheCurrencyResolution() throws Exception {
        assertEquals(13.85, new Trip(RECORD.replace("12.34", "12.345")).getTotal(), 0);
        assertEquals(13.84, new Trip(RECORD.replace("12.34", "12.3449")).getTotal(), 0);
    }

    @Test
    public void sanitizeReplacesWhatAPrinterCannotPrint() throws Exception {
        Trip trip = new Trip(RECORD + "Fahrt \u2713 12,34 \u20ac\u0007");
        trip.sanitize(RuntimeEnvironment.getApplication());

        assertEquals(new Trip(RECORD + "Fahrt ? 12,34 \u20ac?"), trip);
    }

    @Test
    public void survivesParceling() throws Exception {
        Trip trip = new Trip(RECORD + "Fahrt 17");
        Parcel parcel = Parcel.obtain();
        trip.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        assertEquals(trip, Trip.CREATOR.createFromParcel(parcel));
    }
}
