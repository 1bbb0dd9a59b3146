/*
 * Streams a PrintJob's value queue to the printer in chunks no larger than the free buffer the
 * printer reports, checking the paper-out status before each chunk. execute first runs the
 * inherited command, then queries firmware info to pick the charset for encoding the job and to
 * decide whether header chunks need a long pause. When the buffer query times out, acquirePrinter
 * sends single bytes and waits through an XOFF/XON handshake. Chunk building keeps each control
 * prefix with its command byte and each graphics line whole, and each write is followed by a sleep
 * computed by calcDelay.
 */
package at.hale.toolkit;

import android.os.SystemClock;
import android.text.TextUtils;

import at.hale.toolkit.exceptions.PrinterOutOfPaperException;
import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.TimeoutException;

class Print extends TurnOffEcho {

    /**
     * Transfer rate in bytes per second that calcDelay uses to turn a byte count into
     * milliseconds.
     */
    private static final double BPS = 150.0;
    /**
     * Firmware released before this date gets the extra 2500 ms pause after header and footer
     * chunks.
     */
    private static final Calendar FIXED_FIRMWARE_VERSION = new GregorianCalendar(2016, Calendar.FEBRUARY, 11);
    /**
     * Milliseconds to wait for XON in acquirePrinter, read from Settings once when the class
     * loads.
     */
    private static final long XON_TIMEOUT = Settings.getInt("printer_xon_timeout");
    /**
     * Single-command maps handed to processQueue, whose return value is the printer's reply text;
     * here the first reply char carries the paper status bits.
     */
    private static final LinkedHashMap<String, String> sCheckPaperQueue = new LinkedHashMap<String, String>() {
        private static final long serialVersionUID = 1924091885753553075L;

        {
            put(Commands.CHECK_PAPER, "**RESPONSE**1");
        }
    };
    /**
     * Run by checkPaper before it throws PrinterOutOfPaperException.
     */
    private static final LinkedHashMap<String, String> sClearRxBufferQueue = new LinkedHashMap<String, String>() {
        private static final long serialVersionUID = -2080257223407344533L;

        {
            put(Commands.CLEAR_RX_BUFFER, "");
        }
    };
    /**
     * The first code point of its reply is the raw free-buffer count that getBufferSize scales
     * down.
     */
    private static final LinkedHashMap<String, String> sGetBufferSizeQueue = new LinkedHashMap<String, String>() {
        private static final long serialVersionUID = -5561314327847702617L;

        {
            put(Commands.GET_BUFFER_SIZE, "**RESPONSE**1");
        }
    };
    private final PrintJob mJob;

    Print(PrintJob job) {
        this.mJob = job;
    }

    @Override
    String execute(InputStream in, OutputStream out, boolean isLastIteration)
            throws IOException, UnexpectedResponseException, TimeoutException, PrinterOutOfPaperException {
        // Runs the inherited command on the same streams before the firmware query and before any
        // print data.
        super.execute(in, out, isLastIteration);
        PrinterFirmwareInfo firmwareInfo = new PrinterFirmwareInfo();
        // The firmware query always gets false for isLastIteration, whatever the caller passed.
        firmwareInfo.execute(in, out, false);

        Charset charset = firmwareInfo.getCharset();
        // True only for firmware older than FIXED_FIRMWARE_VERSION; only then do header and footer
        // chunks get the extra 2500 ms from calcDelay.
        boolean header = firmwareInfo.getReleaseDate().before(FIXED_FIRMWARE_VERSION);
        // getQueue encodes text with this charset and runs it through PrintJob's filter, so this
        // loop only sees values the filter lets through.
        LinkedList<Integer> queue = mJob.getQueue(charset);
        // Counts consecutive chunks cut short because a graphics line did not fit; after more than
        // five such attempts the line is dropped.
        int queueSleep = 0;
        while (queue.size() > 0) {
            // Throws PrinterOutOfPaperException before anything more is written, so a job can stop
            // between two chunks.
            checkPaper();
            /*
            Send print job data and pause
             */
            int bufferSize = -1;
            // getBufferSize never returns a negative value, so this loop repeats only when the
            // query times out.
            while (bufferSize < 0) {
                try {
                    // On a timeout acquirePrinter sends the head value; it returns false when it
                    // sent a carriage return in place of a control prefix, and that prefix then
                    // stays queued.
                    bufferSize = getBufferSize();
                } catch (TimeoutException e) {
                    // No buffer size answer, try to acquire the printer with the next byte of the queue
                    if (acquirePrinter(queue.get(0)))
                        queue.poll();
                }
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int dataSent = 0;
            int lastSkip = 0;
            boolean isHeader = false;
            boolean isGraphics = false;
            // Builds one chunk; bufferSize can shrink inside the loop when a header or footer ends
            // the chunk early.
            while (dataSent < bufferSize && queue.size() > 0) {
                int val = queue.poll();
                // lastSkip counts the graphics bytes still to copy raw, so values inside image
                // data are never mistaken for prefixes.
                if (lastSkip > 0) {
                    // graphics line data is passed on unchanged
                    lastSkip--;
                } else if (val == PrintJob.HALE || val == PrintJob.ESCAPE) {
                    // A prefix that is the last queued value is not written, since no command byte
                    // follows it.
                    if (queue.size() < 1) {
                        break;
                    }
                    int remaining = bufferSize - dataSent;
                    // With fewer than two free bytes the prefix goes back to the queue, so it and
                    // its command byte land together in a later chunk.
                    if (remaining < 2) {
                        queue.addFirst(val);
                        break;
                    }
                    // Setting bufferSize to dataSent + 2 admits only the prefix and its command
                    // byte, e.g. at dataSent 10 the chunk ends at 12 bytes.
                    if (queue.get(0) == PrintJob.HEADER.codePointAt(1)
                            || queue.get(0) == PrintJob.FOOTER.codePointAt(1)) {
                        // header and footer end the current chunk
                        bufferSize = dataSent + 2;
                        isHeader = true;
                    } else if (queue.get(0) == PrintJob.GRAPHICS_LINE.codePointAt(1)) {
                        // After the prefix a graphics line needs the command byte, length, margin,
                        // stretch and multiplier plus data; with fewer than six values left, the
                        // whole remaining queue is discarded.
                        if (queue.size() < 6) {
                            queue.clear();
                            break;
                        }
                        // Values after the prefix: the five header values plus length data bytes,
                        // e.g. a 7-byte line gives 12.
                        lastSkip = queue.get(1) + 5;
                        // The prefix plus lastSkip values must fit; otherwise the chunk is sent
                        // without this line and the line is retried after a fresh buffer query.
                        if (remaining < lastSkip + 1) {
                            if (queueSleep > 5) {
                                // Polls the lastSkip values after the already polled prefix,
                                // removing the whole line from the queue.
                                for (int i = 0; i < lastSkip; i++) {
                                    queue.poll();
                                }
                                break;
                            } else {
                                queue.addFirst(val);
                                queueSleep++;
                                break;
                            }
                        } else {
                            queueSleep = 0;
                            isGraphics = true;
                        }
                    }
                }
                // ByteArrayOutputStream.write keeps only the low 8 bits, so negative graphics
                // values from appendGfx go out as their byte.
                baos.write(val);
                dataSent++;
            }
            byte[] payload = baos.toByteArray();
            log(payload);
            mOut.write(payload);
            // Waits for the chunk to print, e.g. 30 text bytes give 50 + 200 = 250 ms, or 2750 ms
            // when older firmware receives a header.
            SystemClock.sleep(calcDelay(payload.length, header && isHeader, isGraphics));
        }
        // The result is the job's id, which is null for a PrintJob built without one.
        return mJob.getId();
    }

    /**
     * Sends one value and returns whether the caller may drop it from the queue. No reply within
     * the read timeout counts as accepted; XOFF means waiting up to XON_TIMEOUT ms for XON; any
     * other reply, or no XON by the deadline, throws.
     */
    private boolean acquirePrinter(int command) throws IOException, TimeoutException, UnexpectedResponseException {
        boolean callQueue = true;
        /*
        Control prefixes are not sent alone, a carriage return is sent instead
         */
        if (command == PrintJob.HALE || command == PrintJob.ESCAPE) {
            callQueue = false;
            command = PrintJob.CR;
        }
        mOut.write(command);
        // Gives the byte time to go out before reading: 50 + (int) (1 / 150 * 1000) = 56 ms.
        SystemClock.sleep(calcDelay(1, false, false));
        String result = null;
        try {
            result = read(1);
        } catch (TimeoutException ignore) {

        }
        if (TextUtils.isEmpty(result)) {
            return callQueue;
        }
        if (!result.equals(Commands.RES_XOFF)) {
            throw new UnexpectedResponseException(String.format("Could not acquire printer! Printer answered with 0x%x, " +
                            "but was expected to answer with 0x%x or not at all!",
                    (int) result.charAt(0), (int) Commands.RES_XOFF.charAt(0)));
        }
        long start = System.nanoTime();
        // XON_TIMEOUT is in milliseconds; multiplying by 1,000,000 gives a nanosecond deadline for
        // System.nanoTime.
        long end = start + XON_TIMEOUT * 1000000;
        String response = null;
        // Read timeouts inside the loop are ignored and a non-XON reply only pauses 50 ms, until
        // XON arrives or the deadline passes.
        do {
            try {
                response = read(1);
                if (response.equals(Commands.RES_XON)) {
                    break;
                } else {
                    SystemClock.sleep(50);
                }
            } catch (TimeoutException ignore) {
                // do nothing, wait for XON
            }
        } while (System.nanoTime() < end);
        // response holds the last reply read; null or empty here means nothing arrived after XOFF
        // before the deadline.
        if (response == null || response.length() == 0) {
            throw new TimeoutException("Could not acquire printer! Printer is busy!");
        }
        if (!response.equals(Commands.RES_XON)) {
            throw new UnexpectedResponseException(String.format("Could not acquire printer! Printer answered with 0x%x, " +
                            "but was expected to answer with 0x%x!",
                    (int) response.charAt(0), (int) Commands.RES_XON.charAt(0)));
        }
        return callQueue;
    }

    private void checkPaper() throws IOException, UnexpectedResponseException, TimeoutException,
            PrinterOutOfPaperException {
        // The bit with value 8 in the first reply char is the PAPER OUT flag, e.g. a reply char
        // 0x0C has it set and 0x04 does not.
        String status = processQueue(sCheckPaperQueue);
        // check if PAPER OUT bit is set
        if ((status.charAt(0) & 8) > 0) {
            processQueue(sClearRxBufferQueue);
            throw new PrinterOutOfPaperException();
        }
    }

    private int getBufferSize() throws IOException, UnexpectedResponseException, TimeoutException {
        // Uses 80% of the reported count, truncated: a reply code point of 100 gives 80, and 1
        // gives 0, which makes the next chunk empty.
        return (int) (processQueue(sGetBufferSizeQueue).codePointAt(0) * 0.8d);
    }

    static int calcDelay(int bytes, boolean isHeader, boolean isGraphics) {
        // Result in milliseconds: 50 unless graphics, plus the bytes at BPS, plus 2500 for a
        // header, e.g. 2 header bytes give 50 + 13 + 2500 = 2563.
        return (isGraphics ? 0 : 50) + (int) (bytes / BPS * 1000) + (isHeader ? 2500 : 0);
    }

    private static void log(byte[] payload) {
        // verbose log level
        if (Log.getLogLevel() == 2) {
            String[] strings = new String[payload.length];
            for (int i = 0; i < payload.length; i++) {
                // Masking with 0xFF prints bytes above 0x7F as two hex digits and not as a
                // negative value.
                strings[i] = String.format("%02x", payload[i] & 0xFF);
            }
            Log.v("Payload: %s", Arrays.toString(strings));
        }
    }
}
