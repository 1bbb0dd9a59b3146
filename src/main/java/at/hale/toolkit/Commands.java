package at.hale.toolkit;

/**
 * The byte strings of the commands the toolkit sends and of the fixed replies it expects. Every
 * string maps one char to one byte (ISO-8859-1).
 * <p/>
 * Printer commands start with HALE (0x04) and a letter; a print job turns such pairs into spaces,
 * so its data never holds a command. Bluetooth module commands are text lines that the module
 * answers with "OK" and CR. Public, so that stand-in devices answer the same bytes.
 */
public final class Commands {
    /**
     * Printer firmware info. Reply: 0x04 '!' format name[9] day month year[2] (see
     * PrinterFirmwareInfo).
     */
    public static final String GET_PRINTER_VERSION = "\u0004V";
    /**
     * Printer status byte. Reply: one byte; bit 0x08 is set when the paper is out.
     */
    public static final String CHECK_PAPER = "\u0004P";
    /**
     * Free space of the printer's receive buffer. Reply: one byte, 0 to 255.
     */
    public static final String GET_BUFFER_SIZE = "\u0004B";
    /**
     * Drops what the printer has received but not printed yet. No reply.
     */
    public static final String CLEAR_RX_BUFFER = "\u0004C";
    /**
     * Stops the printer echoing what it receives. Reply: RES_ACK (after the echo of this command if
     * echo was on).
     */
    public static final String ECHO_OFF = "\u0004E";
    /**
     * Status of the taximeter wired to the printer. Reply: one byte, one of TAXI_*.
     */
    public static final String GET_TAXI_STATUS = "\u0004T";
    /**
     * The last trip the taximeter stored in the printer. Reply: the trip record (see Trip), ended
     * by CR; a lone CR when there is none.
     */
    public static final String GET_STORED_TRIP = "\u0004R";
    /**
     * Sets the printer's Bluetooth module to data (not configuration) mode. Reply: RES_ACK.
     */
    public static final String FIX_CONF_MODE = "\u0004M";
    /**
     * Bluetooth module: transmit power, followed by the level digit (0 to 4) and CR. Reply: RES_OK.
     */
    public static final String SET_TRANSMIT_POWER = "AT+TXPOWER=";
    /**
     * Bluetooth module: the UART settings towards the wired device, followed by the baud rate,
     * ",", the parity (N, E or O) and CR. Reply: RES_OK.
     */
    public static final String SET_UART = "AT+UART=";

    public static final String RES_ACK = "\u0006";
    public static final String RES_OK = "OK\r";
    public static final String RES_XON = "\u0011";
    public static final String RES_XOFF = "\u0013";

    public static final char TAXI_HIRED = 0x02;
    public static final char TAXI_FOR_HIRE = 0x03;
    public static final char TAXI_STOPPED = 0x04;
}
