package com.tellalix.cardeasemobile;

import java.util.ArrayList;

/**
 * One command APDU for a Miura pin pad (CLA INS P1 P2 [Lc data]). getBytes frames it for the
 * link: NAD 01, PCB, LEN, up to 254 bytes of the APDU, then LRC, the XOR of every byte before it
 * in the frame. A longer APDU goes out as several frames, each but the last with PCB bit 0x01
 * set. Example: D0 00 00 00 becomes 01 00 04 D0 00 00 00 D5.
 */
class MiuraResponse {

    enum CommandType {
        Abort,
        CardStatus,
        ContinueTransaction,
        ContinueTransactionTRM,
        DisplayText,
        GetConfiguration,
        GetDeviceInfo,
        GetNumericData,
        GetSystemClock,
        KeyboardStatus,
        OnlinePin,
        P2PEImport,
        P2PEInitialise,
        P2PEStatus,
        ReadBinary,
        ResetDevice,
        SelectFile,
        SetSystemClock,
        StartContactlessTransaction,
        StartTransaction,
        StreamBinary,
        UpdateBinary,
        UsbDisconnect
    }

    private static final int NAD = 0x01;
    private static final int PCB_CHAINED = 0x01;
    private static final int MAX_FRAME_DATA = 254;

    private final CommandType commandType;
    private final ByteAccumulator apdu = new ByteAccumulator();

    MiuraResponse(CommandType commandType) {
        this.commandType = commandType;
    }

    CommandType getCommandType() {
        return commandType;
    }

    /**
     * Only the low eight bits are kept, so 0x1D0 is written as 0xD0.
     */
    void append(int value) {
        apdu.appendByte((byte) value);
    }

    void append(byte value) {
        apdu.appendByte(value);
    }

    void append(byte[] values) {
        apdu.append(values, 0, values.length);
    }

    void append(ArrayList<Integer> values) {
        for (Integer value : values) {
            append(value.intValue());
        }
    }

    /**
     * One byte per character, so the count written before a text matches its length.
     */
    void append(String text) {
        appendText(text);
    }

    void appendText(String text) {
        for (int i = 0; i < text.length(); i++) {
            append(text.charAt(i));
        }
    }

    void addByte(int value) {
        append(value);
    }

    byte[] getBytes() {
        byte[] data = apdu.toByteArray();
        ByteAccumulator frames = new ByteAccumulator();
        int offset = 0;
        while (offset < data.length) {
            int length = Math.min(MAX_FRAME_DATA, data.length - offset);
            int pcb = offset + length < data.length ? PCB_CHAINED : 0x00;
            int lrc = NAD ^ pcb ^ length;
            frames.appendByte((byte) NAD);
            frames.appendByte((byte) pcb);
            frames.appendByte((byte) length);
            for (int i = offset; i < offset + length; i++) {
                lrc ^= data[i] & 0xFF;
                frames.appendByte(data[i]);
            }
            frames.appendByte((byte) lrc);
            offset += length;
        }
        return frames.toByteArray();
    }
}
