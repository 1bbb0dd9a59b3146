/*
 * List of bytes built through chainable add overloads for ints, byte arrays and strings, then
 * copied out in insertion order as a byte array by getByteArray.
 */
package com.ralmerel.pdqute;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CommandDataList extends ArrayList<Byte> {

    CommandDataList add(int... args) {
        for(int val : args) {
            // Keeps only the low 8 bits, so 0x1FF is stored as 0xFF (-1).
            add(((byte) val));
        }
        return this;
    }



    CommandDataList add(byte[] array) {
        for(Byte val : array) {
            add(val);
        }
        return this;
    }

    CommandDataList add(String string) {
        byte[] bytes = string.getBytes();
        for(Byte b : bytes) {
            add(b);
        }
        return this;
    }

    byte[] getByteArray() {
        ByteBuffer buf = ByteBuffer.allocate(size());
        for(Byte b : this) {
            buf.put(b.byteValue());
        }
        return buf.array();
    }

}
