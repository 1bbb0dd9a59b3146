package com.tellalix.cardeasemobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/** The TLV templates the Miura driver reads from the pad's messages. */
public class MiuraTemplateTest {

    /** The length after the template tag counts from the first inner tag, so the last tag is read too. */
    @Test
    public void templateIsReadToItsLastByte() {
        ArrayList<Integer> commsReady = new ArrayList<>(Arrays.asList(0xE6, 0x03, 0xC3, 0x01, 0x01));
        TlvUtils.LengthValue length = TlvUtils.readLength(commsReady, 1);

        Hashtable<String, ArrayList<Integer>> tags = TlvUtils.parseTagMap(commsReady, length.getLength() + 1, length.getIntValue());

        assertEquals(Arrays.asList(0x01), tags.get("c3"));
    }
}
