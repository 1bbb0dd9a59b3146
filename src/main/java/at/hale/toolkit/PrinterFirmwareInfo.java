/*
 * Sends the printer's version request, checks the reply's header and length, and reads a product
 * name, a release date and a charset from fixed positions. The results are kept in fields for the
 * getters. `execute` also returns them as three newline-separated lines, which
 * `Printer.onCommandResult` splits back into name, charset and date.
 */
package at.hale.toolkit;

import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

/**
 * Asks printer for certain firmware information
 */
class PrinterFirmwareInfo extends CommandSequence {
    static final LinkedHashMap<String, String> sQueue = new LinkedHashMap<String, String>() {{
        put(Commands.GET_PRINTER_VERSION, "**RESPONSE**");
    }};
    /**
     * Keyed by the first three characters of the product name; any prefix not listed leaves the
     * charset unknown.
     */
    private static final Map<String, String> sCharset = new HashMap<String, String>() {{
        put("CZ0", "ISO-8859-2");
        put("GR0", "windows-1253");
        put("RS0", "windows-1251");
        put("TR0", "ISO-8859-9");
        put("LT0", "ISO-8859-13");
    }};
    private String mName;
    private Calendar mReleaseDate;
    private String mCharset;

    @Override
    String execute(InputStream is, OutputStream os, boolean abort) throws IOException, UnexpectedResponseException, TimeoutException {
        String result = stripEcho(processQueue(sQueue, is, os), Commands.GET_PRINTER_VERSION);
        if (result.length() < 3 || result.charAt(0) != '\4' || result.charAt(1) != '!' || result.charAt(2) < 0x13)
            throw new UnexpectedResponseException(String.format("The command \"%s\" yielded an answer starting with \"%s\", but \"%s\" was expected!", Commands.GET_PRINTER_VERSION, new String(new byte[]{4,33,0x13}), result.substring(0, Math.min(3, result.length()))));
        // Sixteen characters are needed because the release date reads positions 12 to 15.
        if (result.length() < 16)
            throw new UnexpectedResponseException(String.format(Locale.US, "The command \"%s\" yielded an answer with length %d, but an aswer of at least length %d was expected!", Commands.GET_PRINTER_VERSION, result.length(), 16));
        // Name is the nine characters at positions 3 to 11.
        mName = result.substring(3, 12);
        mReleaseDate = new GregorianCalendar(TimeZone.getTimeZone("Europe/Vienna"));
        // Cleared so the same firmware date always yields the same millisecond value, and
        // `Trip`-style equality checks on it stay stable.
        mReleaseDate.set(Calendar.MILLISECOND, 0);
        // Year is char 14 as the high byte and char 15 as the low byte (0x01, 0x02 gives 258).
        // Month is char 13 minus one, because `Calendar` months start at 0. Day is char 12, and
        // the time is fixed at noon.
        mReleaseDate.set((int)(result.charAt(14) << 8) & 0xFF00 | (int)(result.charAt(15) & 0xFF), result.charAt(13) - 1, result.charAt(12), 12, 0, 0);
        String subName = result.substring(3, 6);
        mCharset = sCharset.get(subName);
        // name, charset (empty if unknown) and release date in milliseconds, one per line
        return mName + '\n' + (mCharset == null ? "" : mCharset) + '\n' + String.valueOf(mReleaseDate.getTimeInMillis());
    }

    /**
     * @return product name
     */
    public String getName() {
        return mName;
    }

    /**
     * @return printer character-set
     */
    public Charset getCharset() {
        // Returns null when the name prefix had no mapped charset.
        return mCharset == null ? null : Charset.forName(mCharset);
    }

    /**
     * @return printer firmware release date
     */
    public Calendar getReleaseDate() {
        return mReleaseDate;
    }
}
