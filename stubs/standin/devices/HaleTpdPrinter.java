/*
 * Stand-in for a HALE TPD taxi receipt printer (a device; a plain stand-in). It answers the
 * at.hale.toolkit byte protocol (the values in at.hale.toolkit.Commands) over a stream pair, relays
 * a taximeter's status and stored trip as set on it, and keeps what it prints.
 */
package standin.devices;

import at.hale.toolkit.Commands;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class HaleTpdPrinter {
    private static final int HALE = 0x04;
    private static final int ESCAPE = 0x1B;
    private static final int CR = 0x0D;
    private static final int BUFFER_SIZE = 200;

    private final String mProductName;
    private final StringBuilder mPrinted = new StringBuilder();
    private final List<Graphic> mGraphics = new ArrayList<>();
    private final StringBuilder mLine = new StringBuilder();
    private volatile boolean mPaperOut;
    private volatile char mTaxiStatus = Commands.TAXI_FOR_HIRE;
    private volatile String mStoredTrip = "";

    /**
     * @param productName the printer's nine-char product name; its first three chars name the
     *                    character set of the upper half (see at.hale.toolkit.PrinterFirmwareInfo)
     */
    public HaleTpdPrinter(String productName) {
        mProductName = productName;
    }

    public HaleTpdPrinter() {
        this("XX0TPD01 ");
    }

    public void setPaperOut(boolean paperOut) {
        mPaperOut = paperOut;
    }

    /**
     * @param status one of Commands.TAXI_*
     */
    public void setTaxiStatus(char status) {
        mTaxiStatus = status;
    }

    /**
     * @param record the trip record as the taximeter stores it (see at.hale.toolkit.Trip)
     */
    public void storeTrip(String record) {
        mStoredTrip = record;
    }

    /**
     * @return the printed text lines, each ended by '\n'; header and footer show as "[header]" and
     * "[footer]", graphics lines not at all; chars of the printer's own table (above '~') show as '?'
     */
    public synchronized String printed() {
        return mPrinted.toString();
    }

    public synchronized List<Graphic> graphics() {
        return new ArrayList<>(mGraphics);
    }

    /**
     * Serves one connection until the host's stream ends.
     */
    public void serve(InputStream fromHost, OutputStream toHost) throws IOException {
        boolean echo = true;
        Input in = new Input(fromHost, toHost);
        while (true) {
            in.echo = echo;
            int b = in.next();
            if (b == HALE) {
                int code = in.next();
                switch (code) {
                    case 'V':
                        reply(toHost, "\u0004!\u0013" + mProductName + "\u0001\u0003\u0007\u00e1");
                        break;
                    case 'P':
                        reply(toHost, String.valueOf((char) (mPaperOut ? 0x08 : 0x00)));
                        break;
                    case 'B':
                        reply(toHost, String.valueOf((char) BUFFER_SIZE));
                        break;
                    case 'C':
                        synchronized (this) {
                            mLine.setLength(0);
                        }
                        break;
                    case 'E':
                        echo = false;
                        reply(toHost, Commands.RES_ACK);
                        break;
                    case 'T':
                        reply(toHost, String.valueOf(mTaxiStatus));
                        break;
                    case 'R':
                        reply(toHost, mStoredTrip + "\r");
                        break;
                    case 'M':
                        reply(toHost, Commands.RES_ACK);
                        break;
                    case 0x30:
                        printLine("[header]");
                        break;
                    case 0x31:
                        printLine("[footer]");
                        break;
                    case 0x18:
                        int length = in.next();
                        int margin = in.next();
                        in.next(); // stretch index, the multiplier follows
                        int multiplier = in.next();
                        byte[] data = new byte[length];
                        for (int i = 0; i < length; i++)
                            data[i] = (byte) in.next();
                        synchronized (this) {
                            mGraphics.add(new Graphic(margin, multiplier, data));
                        }
                        break;
                    default:
                        break;
                }
            } else if (b == ESCAPE) {
                // line feed, italic, double height: the text stays the same; draft takes an argument
                if (in.next() == 'q')
                    in.next();
            } else if (b == CR) {
                String line;
                synchronized (this) {
                    line = mLine.toString();
                    mLine.setLength(0);
                }
                if (line.startsWith("AT+"))
                    reply(toHost, Commands.RES_OK);
                else
                    printLine(line);
            } else if (b >= 0x20) {
                synchronized (this) {
                    mLine.append(b <= '~' ? (char) b : '?');
                }
            }
        }
    }

    private synchronized void printLine(String line) {
        mPrinted.append(line).append('\n');
    }

    private static void reply(OutputStream toHost, String reply) throws IOException {
        toHost.write(reply.getBytes(StandardCharsets.ISO_8859_1));
        toHost.flush();
    }

    /**
     * One printed graphics line: a row of dots, each data bit one dot, every dot multiplier wide
     * and high, after a margin of margin times 8 such dots.
     */
    public static class Graphic {
        public final int margin;
        public final int multiplier;
        public final byte[] data;

        Graphic(int margin, int multiplier, byte[] data) {
            this.margin = margin;
            this.multiplier = multiplier;
            this.data = data;
        }
    }

    private static class Input {
        private final InputStream mIn;
        private final OutputStream mEcho;
        boolean echo;

        Input(InputStream in, OutputStream echo) {
            mIn = in;
            mEcho = echo;
        }

        int next() throws IOException {
            int b = mIn.read();
            if (b < 0)
                throw new IOException("The host closed the connection.");
            if (echo) {
                mEcho.write(b);
                mEcho.flush();
            }
            return b;
        }
    }
}
