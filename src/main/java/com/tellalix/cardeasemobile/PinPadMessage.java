package com.tellalix.cardeasemobile;

import java.util.ArrayList;

/**
 * Internal model of pinpad commands and actions.
 */
class PinPadMessage {

    /**
     * Command framed for the pinpad.
     */
    static class PinPadCommand extends PinPadMessage {

        /**
         * First byte of every packet built by toPacket.
         */
        static final byte PROTOCOL_VERSION = 1;
        private ByteAccumulator buffer = new ByteAccumulator();

        /**
         * Command types.
         */
        enum CommandType {
            StartEMVTransaction,
            ContinueEMVTransaction,
            StartContactlessTransaction,
            Abort,
            GetInformation,
            DisplayText,
            GetDateAndTime,
            SetDateAndTime,
            RetrieveNumber,
            SetLanguage,
            RestartDevice,
            CardStatus,
            KeyboardStatus,
            StartFileLoad,
            WriteFile,
            EndFileLoad,
            KeyStatus
        }

        private CommandType command;

        /**
         * Instance constructor.
         *
         * @param command command type
         */
        PinPadCommand(CommandType command) {
            this.command = command;
        }

        /**
         * @return command type
         */
        CommandType getCommand() {
            return command;
        }

        /**
         * Append a single byte to the command buffer.
         *
         * @param value data
         */
        void writeUnsignedByte(int value) {
            // Only the low eight bits are kept, so 0x1FF is written as 0xFF.
            writeByte((byte) value);
        }

        /**
         * Append ints to the buffer.
         *
         * @param values data to write
         */
        void writeIntegers(ArrayList<Integer> values) {
            // Each value goes through writeUnsignedByte, so values above 255 are reduced to their
            // low byte.
            for (Integer val : values) {
                writeUnsignedByte(val);
            }
        }

        /**
         * Append a byte to the buffer.
         *
         * @param data value
         */
        void writeByte(byte data) {
            buffer.appendByte(data);
        }

        /**
         * Append a string to the outgoing buffer byte by byte.
         *
         * @param target string to output
         */
        void writeString(String target) {
            // A null string writes nothing. Each char contributes its low byte, so characters
            // above U+00FF lose their high bits.
            if (target != null) {
                char[] chars = target.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    writeUnsignedByte(chars[i]);
                }
            }
        }

        /**
         * Append a byte[] of data to the buffer.
         *
         * @param buffer bytes to write
         */
        void writeBytes(byte[] buffer) {
            this.buffer.append(buffer, 0, buffer.length);
        }

        /**
         * Creates a framed message from the buffer.
         *
         * @return complete command buffer added to a supplied frame
         */
        byte[] toPacket() {
            // Packet layout: the version byte, a zero byte, the payload, then a two-byte checksum
            // with the high byte first. A 3-byte payload gives a 7-byte packet. The command buffer
            // is read, not consumed, so repeated calls give the same packet.
            ByteAccumulator buf = new ByteAccumulator();
            buf.appendByte(PROTOCOL_VERSION);
            buf.appendByte((byte) 0);
            buf.append(buffer.toByteArray(), 0, buffer.length());

            byte[] chkInput = buf.toByteArray();
            // The checksum covers the version, the zero byte and the payload; only its low 16 bits
            // are sent.
            int checksum = CommandUtils.calculateChecksum(chkInput);

            buf.appendByte((byte) ((checksum >> 8) & 0xFF));
            buf.appendByte((byte) (checksum & 0xFF));

            return buf.toByteArray();
        }
    }

    /**
     * Action identified by its event type.
     */
    static class PinPadAction extends PinPadMessage {

        enum EventType {
            StartTransaction,
            OnlineAuthorisation,
            OnlineConfirmation,
            OnlineVoid,
            OfflineNotification,
            VoiceReferralNotification,
            MerchantTerminate,
            ContactlessConfiguration,
            CloseConnection,
            CheckConfiguration,
            SignatureVerificationCallback,
            VoiceReferralCallback,
            IdVerificationCallback,
            PartialApprovalCallback
        }

        private EventType event;

        /**
         * Instance constructor.
         *
         * @param event action event type.
         */
        PinPadAction(EventType event) {
            this.event = event;
        }

        EventType getEvent() {
            return event;
        }
    }
}
