/*
 * Stand-in for a HALE FDS fare-data box on a taximeter (a device; a plain stand-in). It answers
 * the Bluetooth module's commands of at.hale.toolkit (Commands.SET_UART, SET_TRANSMIT_POWER) and
 * sends the taximeter's events as at.hale.toolkit.TaximeterEvent reads them: STX 'B', a
 * DLE-escaped BCD payload, ETX and an LRC over 'B' through ETX.
 */
package standin.devices;

import at.hale.toolkit.Commands;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

public class HaleFdsTaximeter {
    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final int DLE = 0x10;
    private static final int HIRED = 0x02;
    private static final int FOR_HIRE = 0x03;

    private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();
    private OutputStream mToHost;

    /**
     * Sends the event of the taxi being hired.
     */
    public void hire(Calendar at, int odometer) throws IOException {
        send(frame(payload(HIRED, at, odometer)));
    }

    /**
     * Sends the event of the taxi being for hire again, with the trip's fare.
     */
    public void release(Calendar at, int odometer, int tariff, int fareCents, int extrasCents) throws IOException {
        ByteArrayOutputStream payload = payload(FOR_HIRE, at, odometer);
        payload.write(bcd(tariff));
        payload.write(bcd(fareCents / 10000));
        payload.write(bcd(fareCents / 100 % 100));
        payload.write(bcd(fareCents % 100));
        payload.write(bcd(extrasCents / 100));
        payload.write(bcd(extrasCents % 100));
        send(frame(payload));
    }

    /**
     * Sends raw bytes, such as a broken frame.
     */
    public synchronized void send(byte[] bytes) throws IOException {
        if (mToHost == null) {
            mPending.write(bytes);
            return;
        }
        mToHost.write(bytes);
        mToHost.flush();
    }

    /**
     * Serves one connection until the host's stream ends.
     */
    public void serve(InputStream fromHost, OutputStream toHost) throws IOException {
        synchronized (this) {
            mToHost = toHost;
            send(mPending.toByteArray());
            mPending.reset();
        }
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = fromHost.read()) >= 0) {
            if (b != '\r') {
                line.append((char) b);
                continue;
            }
            if (line.toString().startsWith("AT+"))
                send(Commands.RES_OK.getBytes(StandardCharsets.ISO_8859_1));
            line.setLength(0);
        }
    }

    private static ByteArrayOutputStream payload(int event, Calendar at, int odometer) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(event);
        payload.write(bcd(at.get(Calendar.HOUR_OF_DAY)));
        payload.write(bcd(at.get(Calendar.MINUTE)));
        payload.write(bcd(at.get(Calendar.SECOND)));
        payload.write(bcd(at.get(Calendar.DAY_OF_MONTH)));
        payload.write(bcd(at.get(Calendar.MONTH) + 1));
        payload.write(bcd(at.get(Calendar.YEAR) % 100));
        payload.write(bcd(odometer / 10000));
        payload.write(bcd(odometer / 100 % 100));
        payload.write(bcd(odometer % 100));
        return payload;
    }

    private static int bcd(int value) {
        return (value / 10) << 4 | value % 10;
    }

    /**
     * @return STX 'B' payload ETX LRC, with STX, ETX and DLE in the payload escaped by a DLE
     */
    private static byte[] frame(ByteArrayOutputStream payload) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(STX);
        frame.write('B');
        for (byte b : payload.toByteArray()) {
            if (b == STX || b == ETX || b == DLE)
                frame.write(DLE);
            frame.write(b);
        }
        frame.write(ETX);
        int lrc = 0;
        byte[] bytes = frame.toByteArray();
        for (int i = 1; i < bytes.length; i++)
            lrc ^= bytes[i] & 0xFF;
        frame.write(lrc);
        return frame.toByteArray();
    }
}
