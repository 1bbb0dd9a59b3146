package com.tellalix.cardeasemobile;

/**
 * Helpers for the framed pin pad commands of PinPadMessage.
 */
class CommandUtils {

    /**
     * The sum of the bytes, each taken unsigned; the caller sends its low 16 bits.
     */
    static int calculateChecksum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return sum;
    }
}
