/*
 * Stand-in for the Bluetooth receipt printers the card SDK prints on (devices; plain stand-ins): a
 * Datecs DPP-250, driven through the Datecs SDK stand-in, and an SPP-R200, sent raw text. Both
 * take text bytes and the paper feed ESC J n; it keeps the text and counts the feeds.
 */
package standin.devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class ReceiptPrinter {
    private static final Charset CHARSET = Charset.forName("windows-1252");
    private static final int ESCAPE = 0x1B;

    private final StringBuilder mPrinted = new StringBuilder();
    private int mFeeds;

    /**
     * Serves one connection until the host's stream ends.
     */
    public void serve(InputStream fromHost, OutputStream toHost) throws IOException {
        int b;
        while ((b = fromHost.read()) != -1) {
            if (b == ESCAPE) {
                int command = fromHost.read();
                fromHost.read();
                if (command == 'J') {
                    fed();
                }
            } else {
                printed(new String(new byte[]{(byte) b}, CHARSET));
            }
        }
    }

    private synchronized void printed(String text) {
        mPrinted.append(text);
    }

    private synchronized void fed() {
        mFeeds++;
        notifyAll();
    }

    /**
     * @return the text printed so far
     */
    public synchronized String printed() {
        return mPrinted.toString();
    }

    /**
     * Waits until the paper has been fed the given number of times, as after each print job.
     *
     * @return whether it was, within the time
     */
    public synchronized boolean awaitFeeds(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (mFeeds < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return mFeeds >= count;
    }
}
