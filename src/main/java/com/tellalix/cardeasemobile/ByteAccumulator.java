package com.tellalix.cardeasemobile;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Growable byte buffer backed by a ByteArrayBuffer.
 */
class ByteAccumulator {

    /**
     * Starts at 1024 bytes; ByteArrayBuffer grows its array when an append would overflow, so
     * callers need not size it.
     */
    private ByteArrayBuffer buffer = new ByteArrayBuffer(1024);

    /**
     * Append raw bytes.
     *
     * @param data   block of bytes to append
     * @param start  start index
     * @param length byte count
     */
    void append(byte[] data, int start, int length) {
        buffer.append(data, start, length);
    }

    /**
     * Append a single byte.
     *
     * @param value byte to append
     */
    void appendByte(byte value) {
        buffer.append(value);
    }

    /**
     * Returns the current buffer length.
     *
     * @return length of buffer
     */
    int length() {
        // Counts the bytes appended, not the capacity.
        return buffer.length();
    }

    /**
     * Converts the current buffer to a byte[]
     * block ready for serialization.
     *
     * @return packet byte[]
     */
    byte[] toByteArray() {
        return buffer.toByteArray();
    }
}
