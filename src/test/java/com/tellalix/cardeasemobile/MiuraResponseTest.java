package com.tellalix.cardeasemobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The framing the Miura driver puts around every command it sends to the pin pad. */
public class MiuraResponseTest {

    /** NAD 01, PCB 00, the length, the APDU, then the XOR of every byte before it. */
    @Test
    public void shortCommandGoesOutAsOneFrameWithItsLrc() {
        MiuraResponse reset = new MiuraResponse(MiuraResponse.CommandType.ResetDevice);
        reset.append(0xD0);
        reset.append(0x00);
        reset.append(0x00);
        reset.append(0x00);
        assertArrayEquals(new byte[]{0x01, 0x00, 0x04, (byte) 0xD0, 0x00, 0x00, 0x00, (byte) 0xD5}, reset.getBytes());
    }

    /** An APDU longer than 254 bytes is chained: PCB 01 on every frame but the last, each with its own LRC. */
    @Test
    public void longCommandIsChainedInFramesOfAtMost254Bytes() {
        MiuraResponse update = new MiuraResponse(MiuraResponse.CommandType.UpdateBinary);
        byte[] apdu = new byte[300];
        for (int i = 0; i < apdu.length; i++) {
            apdu[i] = (byte) i;
        }
        update.append(apdu);
        byte[] framed = update.getBytes();

        assertEquals(300 + 2 * 4, framed.length);
        assertFrame(framed, 0, 0x01, 254);
        assertFrame(framed, 254 + 4, 0x00, 46);
        assertEquals((byte) 254, framed[254 + 4 + 3]);
    }

    private static void assertFrame(byte[] framed, int start, int pcb, int length) {
        assertEquals(0x01, framed[start]);
        assertEquals(pcb, framed[start + 1]);
        assertEquals(length, framed[start + 2] & 0xFF);
        int lrc = 0;
        for (int i = start; i < start + 3 + length; i++) {
            lrc ^= framed[i];
        }
        assertEquals((byte) lrc, framed[start + 3 + length]);
    }
}
