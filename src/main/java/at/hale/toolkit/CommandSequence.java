package at.hale.toolkit;

import at.hale.toolkit.exceptions.PrinterOutOfPaperException;
import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * A command for a device: one or more requests written to the device's stream, each with the
 * reply it expects. Streams carry one byte per char (ISO-8859-1).
 */
abstract class CommandSequence {
    /**
     * Expected reply that captures whatever arrives until the data timeout. With a number appended
     * ("**RESPONSE**1"), exactly that many chars are captured.
     */
    static final String RESPONSE = "**RESPONSE**";
    static final long READ_COMMAND_TIMEOUT = Settings.getLong(Settings.READ_COMMAND_TIMEOUT);
    static final long READ_DATA_TIMEOUT = Settings.getLong(Settings.READ_DATA_TIMEOUT);

    protected InputStream mIn;
    protected OutputStream mOut;

    /**
     * Runs the command on the device's streams.
     *
     * @param isLastIteration whether this is the last try the device gets for this command
     * @return the command's result
     */
    abstract String execute(InputStream in, OutputStream out, boolean isLastIteration)
            throws IOException, UnexpectedResponseException, TimeoutException, PrinterOutOfPaperException;

    /**
     * Keeps the streams for the other calls of this command, then works the queue.
     */
    String processQueue(LinkedHashMap<String, String> queue, InputStream in, OutputStream out)
            throws IOException, UnexpectedResponseException, TimeoutException {
        mIn = in;
        mOut = out;
        return processQueue(queue);
    }

    /**
     * Writes each request of the queue and reads its reply: "" expects none, RESPONSE captures a
     * reply, any other value must come back exactly.
     *
     * @return the last captured reply ("" if none was captured)
     */
    String processQueue(LinkedHashMap<String, String> queue)
            throws IOException, UnexpectedResponseException, TimeoutException {
        String result = "";
        for (Map.Entry<String, String> request : queue.entrySet()) {
            String expected = request.getValue();
            mOut.write(request.getKey().getBytes(StandardCharsets.ISO_8859_1));
            mOut.flush();
            if (expected.isEmpty())
                continue;
            if (expected.startsWith(RESPONSE)) {
                String length = expected.substring(RESPONSE.length());
                result = read(length.isEmpty() ? 0 : Integer.parseInt(length));
            } else {
                String reply = read(expected.length());
                if (!reply.equals(expected))
                    throw new UnexpectedResponseException(String.format("The command \"%s\" yielded \"%s\", but \"%s\" was expected!",
                            request.getKey(), reply, expected));
            }
        }
        return result;
    }

    /**
     * Reads from this command's input stream, see {@link #read(InputStream, long, int)}.
     */
    String read(int len) throws IOException, TimeoutException {
        return read(mIn, READ_COMMAND_TIMEOUT, len);
    }

    /**
     * Reads len chars, or with len 0 all that arrives until no more comes for READ_DATA_TIMEOUT.
     *
     * @param timeoutMs the time the first char may take
     * @throws TimeoutException if nothing (or with len > 0, not enough) arrived in time
     */
    static String read(InputStream in, long timeoutMs, int len) throws IOException, TimeoutException {
        StringBuilder sb = new StringBuilder();
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (len == 0 || sb.length() < len) {
            int available = in.available();
            if (available > 0) {
                byte[] buffer = new byte[len == 0 ? available : Math.min(available, len - sb.length())];
                int n = in.read(buffer);
                if (n < 0)
                    throw new IOException("The connection was closed!");
                sb.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
                if (len == 0)
                    end = System.nanoTime() + READ_DATA_TIMEOUT * 1_000_000L;
            } else if (System.nanoTime() > end) {
                if (sb.length() == 0 || len > 0)
                    throw new TimeoutException(String.format("Read %d of %s chars in time.", sb.length(), len == 0 ? "some" : len));
                break;
            } else {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while reading!", e);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Removes the echo of the command from the start of the reply, if the device echoed it.
     */
    static String stripEcho(String reply, String command) {
        return reply.startsWith(command) ? reply.substring(command.length()) : reply;
    }
}
