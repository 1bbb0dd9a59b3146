/*
 * Holds one taxi trip, built either from values or by parsing the stored record described below,
 * and moves it between Android components as a Parcelable. Parsing checks the record's shape
 * first, then reads the numeric and date fields, flags and receipt text. The text is the only
 * field that can change afterwards, through sanitize. getTotal reads the currency resolution from
 * Settings on each call, so toString depends on it too. The Parcel format writes fields in
 * declaration order, and CREATOR must read them in that same order.
 */
package at.hale.toolkit;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.hale.toolkit.exceptions.InvalidTripDataException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * A taxi trip: from being hired to being for hire again.
 * <p/>
 * The printer keeps the last trip the taximeter stored as one record of fields separated by ';':
 * number; start and end as yyyyMMddHHmmss; start and end odometer; VAT rate in percent; fare;
 * extras (amounts with '.' as decimal point); five flags as '0' or '1'; and the trip's receipt
 * text, which may hold any character.
 */
public class Trip implements Parcelable {
    /**
     * Record timestamps carry no separators, for example 20240101123000; parseDate reads them in
     * the device's default time zone.
     */
    private static final String DATE_FORMAT = "yyyyMMddHHmmss";
    private static final char UNPRINTABLE = '?';

    private final int mNumber;
    private final Calendar mStart;
    private final Calendar mEnd;
    private final int mStartOdometer;
    private final int mEndOdometer;
    private final double mVatRate;
    private final double mFare;
    private final double mExtras;
    /**
     * Five flags in the taximeter's order. The parsing constructor always makes five; the other
     * constructor keeps whatever array it is given.
     */
    private final boolean[] mFlags;
    /**
     * Not final: sanitize replaces it, and CREATOR sets it after construction because the value
     * constructor starts it empty.
     */
    private String mText;

    /**
     * @param flags the taximeter's five trip flags, in its order
     */
    public Trip(int number, Calendar start, Calendar end, int startOdometer, int endOdometer, double vatRate,
                double fare, double extras, boolean... flags) {
        mNumber = number;
        mStart = start;
        mEnd = end;
        mStartOdometer = startOdometer;
        mEndOdometer = endOdometer;
        mVatRate = vatRate;
        mFare = fare;
        mExtras = extras;
        mFlags = flags;
        mText = "";
    }

    /**
     * Parses a stored trip record (see the class comment).
     */
    public Trip(String record) throws InvalidTripDataException {
        if (record == null || record.isEmpty())
            throw new InvalidTripDataException("The trip record is empty!");
        // A limit of 10 keeps any ';' inside the receipt text, so "…;01001;a;b" gives fields[9] =
        // "a;b". It also keeps trailing empty fields, so a record ending in "01001;" gives an
        // empty text.
        String[] fields = record.split(";", 10);
        // fields[8] must be exactly five characters, each '0' or '1', because the flag loop below
        // reads charAt(0..4) without further checks.
        if (fields.length < 9 || fields[8].length() != 5 || !fields[8].matches("[01]*"))
            throw new InvalidTripDataException(String.format("Invalid trip record \"%s\"!", record));
        try {
            mNumber = Integer.parseInt(fields[0]);
            mStart = parseDate(fields[1]);
            mEnd = parseDate(fields[2]);
            mStartOdometer = Integer.parseInt(fields[3]);
            mEndOdometer = Integer.parseInt(fields[4]);
            mVatRate = Double.parseDouble(fields[5]);
            mFare = Double.parseDouble(fields[6]);
            mExtras = Double.parseDouble(fields[7]);
        } catch (NumberFormatException | ParseException e) {
            throw new InvalidTripDataException(String.format("Invalid trip record \"%s\"!", record), e);
        }
        mFlags = new boolean[5];
        for (int i = 0; i < mFlags.length; i++)
            mFlags[i] = fields[8].charAt(i) == '1';
        // A record of only nine fields has no receipt text, which is stored as "".
        mText = fields.length > 9 ? fields[9] : "";
    }

    private static Calendar parseDate(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        // Strict parsing rejects impossible values such as month 13 instead of rolling them over
        // into the next year.
        format.setLenient(false);
        // The calendar takes the default zone, which writeCalendar later records by its ID.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(format.parse(date));
        return calendar;
    }

    /**
     * Replaces the characters of the receipt text that a printer cannot print with '?'.
     */
    public void sanitize(Context context) {
        StringBuilder sb = new StringBuilder(mText.length());
        for (char c : mText.toCharArray()) {
            // CR, LF and space are kept. Other control characters become '?', as do characters
            // that PrintJob.convert turns into a space.
            boolean printable = c == '\r' || c == '\n' || c == ' ' || (c > ' ' && PrintJob.convert(c) != ' ');
            sb.append(printable ? c : UNPRINTABLE);
        }
        mText = sb.toString();
    }

    /**
     * @return fare plus extras, rounded to the trip_currency_resolution (unrounded if that is 0)
     */
    public double getTotal() {
        // BigDecimal.valueOf goes through the double's shortest decimal form, so 0.1 + 0.2 adds up
        // to exactly 0.3.
        BigDecimal total = BigDecimal.valueOf(mFare).add(BigDecimal.valueOf(mExtras));
        double resolution = Settings.getDouble(Settings.TRIP_CURRENCY_RESOLUTION);
        if (resolution <= 0)
            return total.doubleValue();
        BigDecimal step = BigDecimal.valueOf(resolution);
        // Rounds to the nearest multiple of the resolution, half up. Example: 12.34 + 1.00 =
        // 13.34, with resolution 0.05; 13.34 / 0.05 = 266.8, which rounds to 267, and 267 × 0.05 =
        // 13.35.
        return total.divide(step, 0, RoundingMode.HALF_UP).multiply(step).doubleValue();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Trip))
            return false;
        Trip other = (Trip) obj;
        // Dates are compared as instants, so equal times held in different time zones still match.
        // Doubles are compared with ==.
        return mNumber == other.mNumber && mStart.getTimeInMillis() == other.mStart.getTimeInMillis()
                && mEnd.getTimeInMillis() == other.mEnd.getTimeInMillis() && mStartOdometer == other.mStartOdometer
                && mEndOdometer == other.mEndOdometer && mVatRate == other.mVatRate && mFare == other.mFare
                && mExtras == other.mExtras && Arrays.equals(mFlags, other.mFlags) && mText.equals(other.mText);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with dates reduced to millis, so equal trips hash alike.
        return Objects.hash(mNumber, mStart.getTimeInMillis(), mEnd.getTimeInMillis(), mStartOdometer, mEndOdometer,
                mVatRate, mFare, mExtras, Arrays.hashCode(mFlags), mText);
    }

    @Override
    public String toString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        return String.format(Locale.US, "Trip %d from %s (%d) to %s (%d): fare %.2f + extras %.2f = %.2f",
                mNumber, format.format(mStart.getTime()), mStartOdometer, format.format(mEnd.getTime()), mEndOdometer,
                mFare, mExtras, getTotal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mNumber);
        // Each calendar takes two entries, millis then zone ID, and readCalendar must read them in
        // that order.
        writeCalendar(dest, mStart);
        writeCalendar(dest, mEnd);
        dest.writeInt(mStartOdometer);
        dest.writeInt(mEndOdometer);
        dest.writeDouble(mVatRate);
        dest.writeDouble(mFare);
        dest.writeDouble(mExtras);
        dest.writeBooleanArray(mFlags);
        dest.writeString(mText);
    }

    private static void writeCalendar(Parcel dest, Calendar calendar) {
        dest.writeLong(calendar.getTimeInMillis());
        dest.writeString(calendar.getTimeZone().getID());
    }

    private static Calendar readCalendar(Parcel in) {
        long millis = in.readLong();
        // Rebuilds the calendar in the recorded zone before setting the instant, so field values
        // such as the hour match the written calendar.
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(in.readString()));
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    public static final Creator<Trip> CREATOR = new Creator<Trip>() {
        @Override
        public Trip createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the exact order used
            // by writeToParcel.
            Trip trip = new Trip(in.readInt(), readCalendar(in), readCalendar(in), in.readInt(), in.readInt(),
                    in.readDouble(), in.readDouble(), in.readDouble(), in.createBooleanArray());
            // Read last because writeToParcel writes the text last.
            trip.mText = in.readString();
            return trip;
        }

        @Override
        public Trip[] newArray(int size) {
            return new Trip[size];
        }
    };
}
