/*
 * Decodes one framed taximeter event out of a buffered string. The constructor finds an unescaped
 * STX and the next unescaped ETX followed by one check byte, verifies that XOR check and the
 * command code, strips DLE escapes, and then reads BCD fields from the payload. From these it sets
 * the status, timestamp and odometer, and for FOR_HIRE events also the tariff, fare and extras.
 * getEndIndex tells the caller where the frame's check byte sits so consumed data can be dropped.
 * equals, hashCode and compareTo all work on the decoded fields only.
 */
package at.hale.toolkit;

import at.hale.toolkit.exceptions.EventNotFoundException;
import at.hale.toolkit.exceptions.InvalidEventDataException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Internal class for aiding in processing the data coming from the taximeter.
 */
class TaximeterEvent
    implements Comparable<TaximeterEvent>
{

    /**
     * Start of text.
     */
    static final String STX = new String(new byte[] { 0x02 });
    /**
     * End of text.
     */
    static final String ETX = new String(new byte[] { 0x03 });
    /**
     * Escape character.
     */
    static final String DLE = new String(new byte[] { 0x10 });
    /**
     * Acknowledgement ("good packet").
     */
    static final String ACK = new String(new byte[] { 0x06 });
    /**
     * Not acknowledged ("bad packet").
     */
    static final String NAK = new String(new byte[] { 0x15 });
    /**
     * XON.
     */
    static final String XON = new String(new byte[] { 0x11 });
    /**
     * XOFF.
     */
    static final String XOFF = new String(new byte[] { 0x13 });
    /**
     * Expected command code of event packets.
     */
    static final String COMMAND_CODE = "B";

    /**
     * The first payload character selects the status. Only the STX and ETX values are mapped, and
     * any other value becomes UNKNOWN in the constructor.
     */
    static final Map<String, HaleDevice.Status> EVENT_TYPES = new HashMap<String, HaleDevice.Status>() {
            private static final long serialVersionUID = 4265694082751256481L;
        {
            this.put(STX, HaleDevice.Status.HIRED);
            this.put(ETX, HaleDevice.Status.FOR_HIRE);
        }
    };


    private final HaleDevice.Status mStatus;
    private final Calendar mTimestamp;
    private final int mOdometer;
    /**
     * Tariff, fare and extras stay null unless the event is FOR_HIRE.
     */
    private Integer mTariff = null;
    private Double mFare = null;
    private Double mExtras = null;
    /**
     * Index of the check byte within the string given to the constructor, not within the frame.
     */
    private final int mEndIndex;

    /**
     * Unescaped payload after the command code, without ETX and check byte; fromBcd offsets index
     * into this.
     */
    private String mData;


    /**
     * New instance.
     *
     * @param data Data to process.
     * @throws EventNotFoundException
     * @throws InvalidEventDataException
     */
    TaximeterEvent(
        final String data)
        throws EventNotFoundException, InvalidEventDataException
    {
        // A frame is STX, command code, DLE-escaped payload, ETX and one LRC byte. An STX or ETX
        // escaped by a DLE does not count as a delimiter.
        int ei = findIndex(STX, data, 0);
        // EventNotFoundException signals an incomplete frame, so the caller keeps its buffer and
        // retries with more data.
        if (ei < 0) {
            throw new EventNotFoundException("Could not find magic event data header in data stream.");
        }
        int ei2 = findIndex(ETX, data, ei + 1);
        // The frame also needs one byte after ETX for the check value. For example, with length 10
        // and ETX at index 9, no check byte has arrived yet, so this still counts as incomplete.
        if ((ei2 < 0) || (ei2 >= (data.length() - 1))) {
            throw new EventNotFoundException("Could not find magic event data footer in data stream.");
        }
        // The caller deletes up to getEndIndex() + 1 exclusive, which removes everything through
        // the check byte, including any bytes before STX.
        this.mEndIndex = ei2 + 1;

        String d = data.substring(ei, ei2 + 2);

        // The check runs over the raw, still escaped bytes, so it must come before unescape.
        TaximeterEvent.checkLrc(d);

        // The command code is the single character right after STX and is not unescaped.
        String cmd = d.substring(1, 2);
        if (!TaximeterEvent.COMMAND_CODE.equals(cmd)) {
            throw new InvalidEventDataException(String.format("Unknown command code \"%s\", expected it to be \"%s\"!", cmd, TaximeterEvent.COMMAND_CODE));
        }

        // Subtracting 2 drops ETX and the check byte from the payload.
        d = TaximeterEvent.unescape(d.substring(2, d.length() - 2));
        this.mData = d;

        if (d.isEmpty()) {
            throw new InvalidEventDataException("Event data is empty!");
        }


        String event = d.substring(0, 1);
        if (TaximeterEvent.EVENT_TYPES.containsKey(event)) {
            this.mStatus = TaximeterEvent.EVENT_TYPES.get(event);
        } else {
            this.mStatus = HaleDevice.Status.UNKNOWN;
        }


        if ((this.mStatus == HaleDevice.Status.FOR_HIRE) || (this.mStatus == HaleDevice.Status.HIRED)) {
            // FOR_HIRE reads BCD offsets up to 15 and HIRED up to 9, which gives the minimum
            // lengths 16 and 10.
            final int required = (this.mStatus == HaleDevice.Status.FOR_HIRE) ? 16 : 10;
            if (d.length() < required) {
                throw new InvalidEventDataException(String.format(Locale.US, "Event data too short. Actual: %d, expected at least: %d", d.length(), required));
            }
            // Offsets 1 to 6 hold hour, minute, second, day, month and two-digit year. Month is
            // reduced by one because Calendar months start at zero.
            this.mTimestamp = new GregorianCalendar(2000 + this.fromBcd(6),
                                                    this.fromBcd(5) - 1,
                                                    this.fromBcd(4),
                                                    this.fromBcd(1),
                                                    this.fromBcd(2),
                                                    this.fromBcd(3));
            // Each BCD byte gives two decimal digits. For example, bytes 0x01 0x23 0x45 give
            // 1*10000 + 23*100 + 45 = 12345.
            this.mOdometer = (this.fromBcd(7) * 10_000) + (this.fromBcd(8) * 100) + this.fromBcd(9);

            if (this.mStatus == HaleDevice.Status.FOR_HIRE) {
                this.mTariff = this.fromBcd(10);
                // The fare is three BCD bytes in hundredths. For example, 0x00 0x12 0x50 gives
                // 1250, then 12.50.
                this.mFare = (double) ((this.fromBcd(11) * 10_000) + (this.fromBcd(12) * 100) + this.fromBcd(13));
                this.mFare /= 100.0;
                // Extras are two BCD bytes in hundredths. For example, 0x03 0x00 gives 300, then
                // 3.00.
                this.mExtras = (double) ((this.fromBcd(14) * 100) + this.fromBcd(15));
                this.mExtras /= 100.0;
            }
        } else {
            // Events without trip data get the current time and no odometer
            // reading.
            this.mTimestamp = new GregorianCalendar();
            this.mOdometer = 0;
        }

    }


    HaleDevice.Status getStatus()
    {
        return this.mStatus;
    }

    Calendar getTimestamp()
    {
        return this.mTimestamp;
    }

    int getOdometer()
    {
        return this.mOdometer;
    }

    int getEndIndex()
    {
        return this.mEndIndex;
    }

    Integer getTariff()
    {
        return this.mTariff;
    }

    Double getFare()
    {
        return this.mFare;
    }

    Double getExtras()
    {
        return this.mExtras;
    }


    @Override
    public String toString()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

        String tariff = "";
        if (this.mStatus == HaleDevice.Status.FOR_HIRE) {
            // The tariff text is added only for FOR_HIRE, because the other statuses leave these
            // fields null.
            tariff = String.format(Locale.US, " Fare %.2f + surcharges %.2f at tariff %d.", this.mFare, this.mExtras, this.mTariff);
        }

        return String.format(Locale.US, "%s: Status changed to %s on %s at %.1f km.%s",
                this.getClass().getName(),
                this.mStatus.name(),
                sdf.format(this.mTimestamp.getTime()),
                (double)this.mOdometer,
                tariff);
    }

    @Override
    public boolean equals(
        final Object obj)
    {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof TaximeterEvent)) {
            return false;
        }

        // Two events with the same decoded fields are equal even when they come from different
        // frames, since mData and mEndIndex are not compared.
        if (0 == this.compareTo((TaximeterEvent)obj)) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as compareTo so that equal events hash alike. Null tariff, fare or
        // extras are skipped rather than mixed in.
        int hash = 17;
        hash = hash*31 + this.mStatus.hashCode();
        hash = hash*31 + this.mTimestamp.hashCode();
        for(final Integer i : new Integer[] { this.mOdometer, this.mTariff }) {
            if (null == i) {
                continue;
            }
            hash = hash*31 + i.intValue();
        }
        for(final Double d : new Double[] { this.mFare, this.mExtras }) {
            if (null == d) {
                continue;
            }
            final long l = Double.doubleToLongBits(d);
            hash = hash*31 + (int)(l ^ (l >>> 32));
        }
        return hash;
    }

    @Override
    public int compareTo(
        final TaximeterEvent another)
    {
        int result = 0;

        // Fields are compared in this order: status enum order, timestamp, odometer, tariff, fare,
        // extras. The first difference decides the result.
        result = this.mStatus.compareTo(another.getStatus());
        if (0 == result) {
            result = this.mTimestamp.compareTo(another.getTimestamp());
        }
        if (0 == result) {
            result = this.mOdometer - another.getOdometer();
        }
        if (0 == result) {
            // When this side is null, it sorts before a non-null value and ties with another null.
            if (null == this.mTariff) {
                result = null == another.getTariff() ? 0 : -1;
            } else {
                result = this.mTariff.compareTo(another.getTariff());
            }
        }
        if (0 == result) {
            if (null == this.mFare) {
                result = null == another.getFare() ? 0 : -1;
            } else {
                result = this.mFare.compareTo(another.getFare());
            }
        }
        if (0 == result) {
            if (null == this.mExtras) {
                result = null == another.getExtras() ? 0 : -1;
            } else {
                result = this.mExtras.compareTo(another.getExtras());
            }
        }

        return result;
    }


    /**
     * Converts a BCD number into a decimal one.
     *
     * @param offset Offset within mData to start.
     * @return Decimal number.
     */
    private int fromBcd(
        final int offset)
    {
        // The high nibble gives tens and the low nibble gives units. For example, 0x59 gives 5*10
        // + 9 = 59.
        final char c = this.mData.charAt(offset);
        return (c & 0xf) + (10*((c & 0xf0)>>4));
    }


    /**
     * Finds the next occurrence of {@code skip} within {@code data} that is
     * not escaped by a preceding {@link #DLE}.
     *
     * @param skip Part to find.
     * @param data Stream of data as String.
     * @param offset Offset within the stream.
     * @return Index of {@code skip} within {@code data}, or a negative value.
     */
    private static int findIndex(
        final String skip,
        final String data,
        final int offset)
    {
        // Starting one before offset lets the first indexOf search begin exactly at offset.
        int index = offset - 1;
        do {
            index = data.indexOf(skip, (index + 1));
        } while ((index > 0) && isEscaped(data, index));

        return index;
    }


    /**
     * A run of DLEs escapes in pairs, so {@code index} is escaped only after an odd number of
     * them: in DLE DLE ETX, the ETX ends the frame.
     */
    private static boolean isEscaped(
        final String data,
        final int index)
    {
        int dles = 0;
        // Counts the consecutive DLEs just before index. DLE DLE ETX gives 2, which is even, so
        // the ETX is a real delimiter; DLE ETX gives 1, so it is escaped.
        while ((index - dles > 0) && DLE.equals(data.substring(index - dles - 1, index - dles))) {
            dles++;
        }
        return (dles % 2) == 1;
    }


    private static void checkLrc(
        final String data)
        throws InvalidEventDataException
    {
        int lrc = 0;
        // XORs every character between STX and the check byte, which means the command code
        // through ETX. For example, a frame STX 0x42 0x03 needs a check byte of 0x41.
        for (int i = 1; i < (data.length() - 1); i++) {
            lrc = lrc ^ data.codePointAt(i);
        }
        if (lrc != data.codePointAt(data.length() - 1)) {
            throw new InvalidEventDataException(String.format(Locale.US, "LRC check error. Actual: %d, expected: %d", lrc, data.codePointAt(data.length() - 1)));
        }
    }


    /**
     * Removes {@link #DLE} escape characters.
     */
    private static String unescape(
        final String data)
    {
        StringBuilder sb = new StringBuilder();
        boolean dle = false;
        for (int j = 0; j < data.length(); j++) {
            final String c = data.substring(j, j + 1);
            // A DLE is dropped and the character after it is kept as is, so DLE DLE becomes one
            // DLE and a trailing lone DLE disappears.
            if (!dle && TaximeterEvent.DLE.equals(c)) {
                dle = true;
            } else {
                sb.append(c);
                dle = false;
            }
        }
        return sb.toString();
    }

}
