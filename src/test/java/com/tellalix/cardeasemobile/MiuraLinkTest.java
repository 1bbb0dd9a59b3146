/*
 * Tests the Bluetooth link to a bonded Miura PIN pad by bonding the pad's name and MAC, opening a
 * BluetoothPinPadConnection, and watching its callback. connect() stores the connect result in
 * connected and counts onClosed calls in closed; the test thread polls both fields while the
 * callback sets them, hence volatile. read() gathers bytes until a count is reached.
 */
package com.tellalix.cardeasemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.devices.MiuraPinPad;
import standin.host.Bonding;
import standin.host.Waiting;

/** The Bluetooth link to a bonded Miura PIN pad, as the driver opens and reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bonding.Sockets.class)
public class MiuraLinkTest {
    private static final String NAME = "Miura 123";
    private static final String MAC = "00:11:22:33:44:55";

    private final MiuraPinPad pad = new MiuraPinPad("17010123");
    private volatile Boolean connected;
    private volatile int closed;

    private BluetoothPinPadConnection connect() throws Exception {
        Bonding.bond(NAME, MAC, pad::serves);
        BluetoothPinPadConnection link = new BluetoothPinPadConnection(NAME, new ConnectionCallback() {
            @Override
            public void onConnectResult(boolean success) {
                connected = success;
            }

            @Override
            public void onClosed() {
                closed++;
            }
        });
        // connected stays null until onConnectResult fires, so this blocks until there is any
        // result, success or failure.
        Waiting.until("the link's result", () -> connected != null);
        return link;
    }

    /** The bonded pad's socket opens and brings the pad's "comms ready" (E6 {C3 01}) frame. */
    @Test
    public void bondedPadIsConnectedAndItsFramesRead() throws Exception {
        BluetoothPinPadConnection link = connect();

        assertTrue(connected);
        // NAD 01, PCB 40, length 05, five APDU bytes, then the LRC: the XOR of the eight bytes
        // before it.
        assertEquals(Arrays.asList(0x01, 0x40, 0x05, 0xE6, 0x03, 0xC3, 0x01, 0x01, 0x01 ^ 0x40 ^ 0x05 ^ 0xE6 ^ 0x03 ^ 0xC3 ^ 0x01 ^ 0x01),
                read(link, 9));
    }

    @Test
    public void padThatIsNotBondedIsRefused() {
        Bonding.bond(NAME, MAC, pad::serves);
        try {
            // Only "Miura 123" is bonded, so this name must fail in the constructor; no callback
            // is ever needed, hence null.
            new BluetoothPinPadConnection("Miura 999", null);
            fail("connected to a pad that is not bonded");
        } catch (BluetoothConnectionException e) {
            assertEquals(CardEaseMobileErrorCode.BluetoothConnectionErrorCode.DeviceNotPaired, e.getBluetoothConnectionErrorCode());
        }
    }

    /** A pad that goes away is reported once, and the link then refuses reads and writes. */
    @Test
    public void lostPadIsReportedOnceAndTheLinkCloses() throws Exception {
        BluetoothPinPadConnection link = connect();
        // Draining the 9-byte ready frame first makes sure the link is up before the pad drops.
        read(link, 9);

        pad.dropConnection();
        Waiting.until("the loss reported", () -> closed > 0);
        // The pause gives a second onClosed time to arrive, so the count check below would catch a
        // duplicate report.
        Thread.sleep(200);

        assertEquals(1, closed);
        assertFalse(link.isOpen());
        try {
            link.writeBytes(new byte[]{0x01});
            fail("wrote to a closed link");
        } catch (ChannelException expected) {
        }
    }

    /**
     * Loops on readAvailable until at least count bytes are held; one read can overshoot,
     * returning more than count.
     */
    private static List<Integer> read(BluetoothPinPadConnection link, int count) throws ChannelException {
        List<Integer> bytes = new ArrayList<>();
        while (bytes.size() < count) bytes.addAll(link.readAvailable());
        return bytes;
    }
}
