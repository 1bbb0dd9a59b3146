/*
 * Stand-in for a Miura PIN pad (a device: a plain stand-in). It is the pad's side of the byte
 * protocol the SDK's Miura driver speaks over a Bluetooth serial link: frames of NAD 01, PCB, LEN,
 * up to 254 bytes and an LRC (the XOR of every byte before it); PCB bit 0x01 chains a frame to the
 * next, bit 0x40 marks what the pad sends on its own. A reply is a TLV template and SW1 SW2
 * (90 00, or 9F and an error code).
 *
 * On a new connection it sends "comms ready" (E6 {C3 01}); then it answers the commands the
 * driver sends (reset with its software versions, device info, configuration, clock, P2PE status,
 * file select, read, update and stream, display text, keyboard and card status, start and continue
 * transaction, online PIN), and plays a cardholder with one chip card: the amount is confirmed
 * (key 0D) when the pad shows "confirm amount", the card goes in (E1 {48 03 ..}) when it shows a
 * card prompt and comes out when it shows "Remove Card"; StartTransaction is answered by "go
 * online" (E4) with the card's tags, and ContinueTransaction by approved (E3) when the host's
 * response code (8A) is "00", else declined (E5).
 *
 * A run sets what the cardholder verifies with (PIN or signature), what goes wrong at a step
 * (cancel with key 1B, the card pulled out, the connection dropped), and reads what the pad
 * showed. Everything the pad writes goes out from the thread that serves the connection.
 */
package standin.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MiuraPinPad {
    /** How the cardholder is verified on the chip card. */
    public enum Cvm { PIN, SIGNATURE }

    /** The steps of a sale where a run can make something go wrong. */
    public enum Step {
        /** The pad shows the amount to confirm. */
        AMOUNT_CONFIRMATION,
        /** The pad asks for the card. */
        CARD_PROMPT,
        /** StartTransaction: the card verifies the cardholder. */
        CARDHOLDER_VERIFICATION,
        /** ContinueTransaction: the host's answer goes to the card. */
        AUTHORISATION
    }

    /** What goes wrong at a step. */
    public enum Act { CANCEL, REMOVE_CARD, DROP_CONNECTION }

    private static final int KEY_ENTER = 0x0D;
    private static final int KEY_CANCEL = 0x1B;
    private static final int MAX_FRAME = 254;
    private static final Object END = new Object();
    private static final java.util.Random RANDOM = new java.util.Random();

    private final String serial;
    private volatile Cvm cvm = Cvm.SIGNATURE;
    private volatile boolean liveOs;
    private volatile boolean keysLoaded = true;
    private volatile String mpiVersion = "1-42";
    private volatile String pan = "4761739001010010";
    private volatile String expiry = "3012";
    private volatile String gratuity;
    private final Map<Step, Act> upsets = Collections.synchronizedMap(new EnumMap<Step, Act>(Step.class));
    private final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    private final List<String> displayed = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private volatile String hostResponseCode;
    private volatile long clockOffsetMs;

    // State of the current connection, used by its serving thread only.
    private volatile BlockingQueue<Object> inbox;
    private OutputStream toHost;
    private InputStream fromHost;
    private boolean cardInserted;
    private boolean cardEvents;
    private boolean keyEvents;
    private boolean inTransaction;
    private String selectedFile;
    private byte[] amount = new byte[6];

    /** A pad whose serial number (tag 9F1E) is serial; the SDK names it "Miura " and its last three characters. */
    public MiuraPinPad(String serial) {
        this.serial = serial;
        for (String name : new String[]{"suggested-iksn.txt", "prod-sign.crt", "terminal.crt", "temp-keyload.crt"})
            files.put(name, ("stand-in " + name + " of " + serial + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    public MiuraPinPad cvm(Cvm cvm) {
        this.cvm = cvm;
        return this;
    }

    /** The step's upset happens at every sale until it is set again (null: none). */
    public MiuraPinPad at(Step step, Act act) {
        if (act == null) upsets.remove(step);
        else upsets.put(step, act);
        return this;
    }

    /** Live firmware reports M000-OS; test firmware (the default) M000-TESTOS. */
    public MiuraPinPad liveOs(boolean live) {
        this.liveOs = live;
        return this;
    }

    /** Whether the P2PE status reports the data and PIN keys loaded (the default). */
    public MiuraPinPad keysLoaded(boolean loaded) {
        this.keysLoaded = loaded;
        return this;
    }

    /** The card's number and expiry (YYMM). */
    public MiuraPinPad card(String pan, String expiry) {
        this.pan = pan;
        this.expiry = expiry;
        return this;
    }

    /** The tip the cardholder enters when asked (as the pad sends it, e.g. "1.50"); null declines the prompt. */
    public MiuraPinPad gratuity(String amount) {
        this.gratuity = amount;
        return this;
    }

    /** What the pad shows now. */
    public String display() {
        synchronized (displayed) {
            return displayed.isEmpty() ? "" : displayed.get(displayed.size() - 1);
        }
    }

    /** Every text shown since the pad was made. */
    public List<String> displayed() {
        synchronized (displayed) {
            return new ArrayList<>(displayed);
        }
    }

    /** The commands received, by name (ResetDevice, DisplayText, StartTransaction, ...). */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /** The response code (8A, e.g. "00") the host last sent to the card, or null. */
    public String hostResponseCode() {
        return hostResponseCode;
    }

    /** A file the pad holds (one the host uploaded, or the key-loading files it came with). */
    public byte[] file(String name) {
        return files.get(name);
    }

    public void insertCard() {
        post(() -> cardEvent(true));
    }

    public void removeCard() {
        post(() -> cardEvent(false));
    }

    public void pressKey(int key) {
        post(() -> key(key));
    }

    /** Cuts the connection from the pad's side, as when it is switched off. */
    public void dropConnection() {
        post(this::drop);
    }

    private void post(Runnable event) {
        BlockingQueue<Object> queue = inbox;
        if (queue != null) queue.add(event);
    }

    /**
     * Serves one connection until the host goes or the pad drops it. Commands and the run's events
     * are taken in turn, so all the pad's bytes go out from this thread.
     */
    public void serves(InputStream fromHost, OutputStream toHost) throws IOException {
        BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        this.fromHost = fromHost;
        this.toHost = toHost;
        cardEvents = false;
        keyEvents = false;
        inTransaction = false;
        inbox = queue;
        Thread reader = new Thread(() -> readCommands(fromHost, queue), "stand-in Miura reader");
        reader.setDaemon(true);
        reader.start();
        send(true, tlv(0xE6, tlv(0xC3, 0x01)));
        try {
            while (true) {
                Object item = queue.take();
                if (item == END) return;
                if (item instanceof Runnable) ((Runnable) item).run();
                else answer((byte[][]) item);
                if (this.toHost == null) return;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (inbox == queue) inbox = null;
        }
    }

    /** Reads framed APDUs (and the raw bytes that follow a StreamBinary) into the queue. */
    private void readCommands(InputStream in, BlockingQueue<Object> queue) {
        try {
            ByteArrayOutputStream apdu = new ByteArrayOutputStream();
            while (true) {
                int nad = in.read();
                if (nad < 0) break;
                if (nad != 0x01) continue;
                int pcb = readByte(in);
                int length = readByte(in);
                byte[] data = readBytes(in, length);
                int lrc = nad ^ pcb ^ length;
                for (byte b : data) lrc ^= b & 0xFF;
                if (readByte(in) != lrc) {
                    apdu.reset();
                    continue;
                }
                apdu.write(data);
                if ((pcb & 0x01) != 0) continue;
                byte[] command = apdu.toByteArray();
                apdu.reset();
                byte[] raw = null;
                if (command.length > 4 && (command[0] & 0xFF) == 0x00 && (command[1] & 0xFF) == 0xD7) {
                    Map<Integer, byte[]> tags = parse(command, 5, command.length);
                    raw = readBytes(in, number(tags.get(0xDFA302)) - number(tags.get(0xDFA301)));
                }
                queue.add(new byte[][]{command, raw});
            }
        } catch (IOException e) {
            // the link is gone
        }
        queue.add(END);
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new IOException("end of stream");
        return b;
    }

    private static byte[] readBytes(InputStream in, int count) throws IOException {
        byte[] bytes = new byte[Math.max(count, 0)];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) readByte(in);
        return bytes;
    }

    private void answer(byte[][] item) {
        byte[] c = item[0];
        if (c.length < 4) return;
        int cla = c[0] & 0xFF, ins = c[1] & 0xFF, p1 = c[2] & 0xFF, p2 = c[3] & 0xFF;
        byte[] data = c.length > 5 ? java.util.Arrays.copyOfRange(c, 5, c.length) : new byte[0];
        String name = name(cla, ins, data);
        commands.add(name);
        switch (name) {
            case "ResetDevice":
                inTransaction = false;
                cardEvents = false;
                keyEvents = false;
                reply(tlv(0xE1, concat(
                        tlv(0xEF, concat(tlv(0xDF0D, ascii(liveOs ? "M000-OS" : "M000-TESTOS")), tlv(0xDF7F, ascii("7-5")))),
                        tlv(0xEF, concat(tlv(0xDF0D, ascii("M000-MPI")), tlv(0xDF7F, ascii(mpiVersion)))),
                        tlv(0x9F1E, ascii(serial)))));
                break;
            case "GetConfiguration": {
                ByteArrayOutputStream entries = new ByteArrayOutputStream();
                synchronized (files) {
                    for (Map.Entry<String, byte[]> file : files.entrySet())
                        if (!file.getKey().endsWith(".crt") && !file.getKey().endsWith(".txt"))
                            write(entries, tlv(0xED, concat(tlv(0xDF0D, ascii(file.getKey())), tlv(0xDF7F, ascii(md5(file.getValue()))))));
                }
                reply(entries.size() == 0 ? new byte[0] : tlv(0xE1, entries.toByteArray()));
                break;
            }
            case "GetDeviceInfo":
                reply(tlv(0xE1, concat(
                        tlv(0xED, concat(tlv(0xDF0D, ascii("Hardware")), tlv(0xDF7F, ascii("M010-0001-A")))),
                        tlv(0xED, concat(tlv(0xDF0D, ascii("Serial")), tlv(0xDF7F, ascii(serial)))))));
                break;
            case "GetSystemClock": {
                Date now = new Date(System.currentTimeMillis() + clockOffsetMs);
                reply(tlv(0xE1, concat(tlv(0x9A, bcd(new SimpleDateFormat("yyMMdd", Locale.US).format(now))),
                        tlv(0x9F21, bcd(new SimpleDateFormat("HHmmss", Locale.US).format(now))))));
                break;
            }
            case "SetSystemClock": {
                Map<Integer, byte[]> tags = parse(data, 0, data.length);
                try {
                    Date set = new SimpleDateFormat("yyMMddHHmmss", Locale.US).parse(hex(tags.get(0x9A)) + hex(tags.get(0x9F21)));
                    clockOffsetMs = set.getTime() - System.currentTimeMillis();
                    reply(new byte[0]);
                } catch (java.text.ParseException | NullPointerException e) {
                    error(0x21);
                }
                break;
            }
            case "CardStatus":
                cardEvents = true;
                reply(new byte[0]);
                cardStatus();
                break;
            case "KeyboardStatus":
                keyEvents = true;
                reply(new byte[0]);
                break;
            case "DisplayText":
                show(text(data, p2));
                break;
            case "GetNumericData":
                if (p1 == 0x01) reply(tlv(0xE1, tlv(0xDFA208, ascii("1"))));
                else if (gratuity != null) reply(tlv(0xE1, tlv(0xDFA208, ascii(gratuity))));
                else error(0x41);
                break;
            case "StartTransaction":
                startTransaction(data);
                break;
            case "StartContactlessTransaction":
                // No contactless reader: the card is to go in the slot.
                error(0xC3);
                break;
            case "ContinueTransaction":
                continueTransaction(parse(data, 0, data.length));
                break;
            case "OnlinePin":
                if (upsets.get(Step.CARDHOLDER_VERIFICATION) == Act.CANCEL) reply(new byte[]{0x08});
                else reply(tlv(0xE1, concat(tlv(0xDFAE04, random(8)), tlv(0xDFAE05, random(10)))));
                break;
            case "P2PEStatus":
                reply(tlv(0xE1, tlv(0xDFAE01, keysLoaded ? 0x06 : 0x00)));
                break;
            case "P2PEInitialise":
            case "P2PEImport":
            case "Abort":
            case "UsbDisconnect":
                inTransaction = false;
                reply(new byte[0]);
                break;
            case "SelectFile":
                selectFile(p1, new String(data, StandardCharsets.ISO_8859_1));
                break;
            case "ReadBinary":
                readBinary(((p1 & 0x7F) << 16) | (p2 << 8) | (data.length > 0 ? data[0] & 0xFF : 0),
                        c.length > 6 ? c[6] & 0xFF : 0);
                break;
            case "UpdateBinary":
                writeFile(((p1 & 0x7F) << 16) | (p2 << 8) | (data[0] & 0xFF), java.util.Arrays.copyOfRange(data, 1, data.length));
                break;
            case "StreamBinary":
                writeFile(number(parse(data, 0, data.length).get(0xDFA301)), item[1]);
                break;
            default:
                // unknown instruction
                reply(new byte[0], 0x6D, 0x00);
        }
    }

    private static String name(int cla, int ins, byte[] data) {
        switch ((cla << 8) | ins) {
            case 0xD000: return "ResetDevice";
            case 0xD001: return "GetConfiguration";
            case 0xD002: return "GetDeviceInfo";
            case 0xD010: return data.length > 0 ? "SetSystemClock" : "GetSystemClock";
            case 0xD060: return "CardStatus";
            case 0xD061: return "KeyboardStatus";
            case 0xD0C0: return "UsbDisconnect";
            case 0xD0FF: return "Abort";
            case 0xD201: return "DisplayText";
            case 0xD204: return "GetNumericData";
            case 0xDED1: return "StartTransaction";
            case 0xDEC1: return "StartContactlessTransaction";
            case 0xDED2: return "ContinueTransaction";
            case 0xDED6: return "OnlinePin";
            case 0xEEE0: return "P2PEStatus";
            case 0xEEE1: return "P2PEInitialise";
            case 0xEEE2: return "P2PEImport";
            case 0x00A4: return "SelectFile";
            case 0x00B0: return "ReadBinary";
            case 0x00D6: return "UpdateBinary";
            case 0x00D7: return "StreamBinary";
            default: return String.format("%02X%02X", cla, ins);
        }
    }

    /** The text of a DisplayText: one string, or three parts around the separators the driver writes. */
    private static String text(byte[] data, int p2) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (p2 == 0x81)
            text = text.replace("\u00E2\u009C\u0093", "").replace("\u00C2\u0081\u00C2\u0082", "");
        return text;
    }

    /** Shows the text, answers, and plays the cardholder's part in what it asks for. */
    private void show(String text) {
        displayed.add(text);
        reply(new byte[0]);
        if (text.contains("confirm amount")) {
            if (upset(Step.AMOUNT_CONFIRMATION)) return;
            key(KEY_ENTER);
        } else if (text.startsWith("Add Gratuity")) {
            key(gratuity != null ? KEY_ENTER : KEY_CANCEL);
        } else if (text.contains("Insert")) {
            if (upset(Step.CARD_PROMPT)) return;
            // a card left in from the last sale is taken out and put in again
            if (cardInserted) cardEvent(false);
            cardEvent(true);
        } else if (text.contains("Remove Card") && cardInserted) {
            cardEvent(false);
        }
    }

    /** Plays the upset set for the step; true when the step goes no further. */
    private boolean upset(Step step) {
        Act act = upsets.get(step);
        if (act == null) return false;
        switch (act) {
            case CANCEL:
                if (step == Step.AMOUNT_CONFIRMATION || step == Step.CARD_PROMPT) key(KEY_CANCEL);
                else error(0x41);
                break;
            case REMOVE_CARD:
                cardEvent(false);
                if (step == Step.CARDHOLDER_VERIFICATION || step == Step.AUTHORISATION) error(0x23);
                break;
            case DROP_CONNECTION:
                drop();
                break;
        }
        return true;
    }

    private void startTransaction(byte[] data) {
        Map<Integer, byte[]> tags = parse(data, 0, data.length);
        if (!cardInserted) {
            error(0x23);
            return;
        }
        if (tags.get(0x9F02) != null) amount = tags.get(0x9F02);
        if (cvm == Cvm.PIN) send(true, tlv(0xE6, concat(tlv(0xC3, 0x02), tlv(0xDFA101, 0xFF))));
        if (upset(Step.CARDHOLDER_VERIFICATION)) return;
        if (cvm == Cvm.PIN) send(true, tlv(0xE6, concat(tlv(0xC3, 0x02), tlv(0xDFA102, 0x05))));
        inTransaction = true;
        reply(tlv(0xE4, concat(cardTags(tags), tlv(0x9F27, 0x80), tlv(0x9F26, random(8)))));
    }

    private void continueTransaction(Map<Integer, byte[]> tags) {
        byte[] code = tags.get(0x8A);
        hostResponseCode = code == null ? null : new String(code, StandardCharsets.US_ASCII);
        if (upset(Step.AUTHORISATION)) return;
        if (!inTransaction || !cardInserted) {
            error(0x23);
            return;
        }
        inTransaction = false;
        boolean approved = "00".equals(hostResponseCode);
        byte[] answer = concat(cardTags(tags), tlv(0x9F27, approved ? 0x40 : 0x00), tlv(0x9F26, random(8)),
                code == null ? new byte[0] : tlv(0x8A, code));
        reply(tlv(approved ? 0xE3 : 0xE5, answer));
    }

    /** The chip card's data as a contact EMV kernel reports it. */
    private byte[] cardTags(Map<Integer, byte[]> request) {
        String track2 = pan + "D" + expiry + "2010000000000" + (pan.length() % 2 == 0 ? "" : "F");
        StringBuilder masked = new StringBuilder(pan);
        for (int i = 6; i < pan.length() - 4; i++) masked.setCharAt(i, '0');
        String maskedTrack2 = masked + "D" + expiry + "2010000000000" + (pan.length() % 2 == 0 ? "" : "F");
        if (masked.length() % 2 != 0) masked.append('F');
        boolean pin = cvm == Cvm.PIN;
        return concat(
                tlv(0x9F06, bcd("A0000000031010")),
                tlv(0x50, ascii("VISA CREDIT")),
                tlv(0x57, bcd(track2)),
                tlv(0xDFAE5A, bcd(masked.toString())),
                tlv(0xDFAE57, bcd(maskedTrack2)),
                tlv(0x5F24, bcd(expiry + "31")),
                tlv(0x5F34, 0x01),
                tlv(0x9F02, amount),
                tlv(0x5F2A, request.containsKey(0x5F2A) ? request.get(0x5F2A) : bcd("0826")),
                tlv(0x9A, bcd(new SimpleDateFormat("yyMMdd", Locale.US).format(new Date()))),
                tlv(0x9C, 0x00),
                tlv(0x82, bcd("3C00")),
                tlv(0x95, bcd("0000008000")),
                tlv(0x9B, bcd("E800")),
                tlv(0x9F10, bcd("06010A03A00000")),
                tlv(0x9F36, bcd("0001")),
                tlv(0x9F37, random(4)),
                tlv(0x9F1A, bcd("0826")),
                tlv(0x9F35, 0x22),
                tlv(0x9F39, 0x05),
                // CVM results and the pad's CVM summary: offline enciphered PIN verified, or signature
                tlv(0x9F34, bcd(pin ? "040002" : "1E0300")),
                tlv(0xDF28, pin ? 0x04 : 0x1E));
    }

    private void selectFile(int p1, String name) {
        if (p1 == 0x01) {
            files.put(name, new byte[0]);
            selectedFile = name;
            reply(new byte[0]);
            return;
        }
        byte[] file = files.get(name);
        if (file == null) {
            reply(new byte[0], 0x6A, 0x82);
            return;
        }
        selectedFile = name;
        if (p1 == 0x80) reply(tlv(0x6F, tlv(0xDFA304, md5Bytes(file))));
        else reply(tlv(0x6F, tlv(0x80, new byte[]{(byte) (file.length >> 24), (byte) (file.length >> 16), (byte) (file.length >> 8), (byte) file.length})));
    }

    private void readBinary(int offset, int count) {
        byte[] file = selectedFile == null ? null : files.get(selectedFile);
        if (file == null || offset > file.length) {
            reply(new byte[0], 0x6A, 0x82);
            return;
        }
        reply(java.util.Arrays.copyOfRange(file, offset, Math.min(file.length, offset + count)));
    }

    private void writeFile(int offset, byte[] bytes) {
        byte[] file = selectedFile == null ? null : files.get(selectedFile);
        if (file == null || bytes == null) {
            reply(new byte[0], 0x6A, 0x82);
            return;
        }
        byte[] grown = java.util.Arrays.copyOf(file, Math.max(file.length, offset + bytes.length));
        System.arraycopy(bytes, 0, grown, offset, bytes.length);
        files.put(selectedFile, grown);
        reply(new byte[0]);
    }

    private void cardEvent(boolean inserted) {
        cardInserted = inserted;
        if (!inserted) inTransaction = false;
        cardStatus();
    }

    private void cardStatus() {
        if (cardEvents) send(true, tlv(0xE1, tlv(0x48, new byte[]{(byte) (cardInserted ? 0x03 : 0x00), 0x00})));
    }

    private void key(int key) {
        if (keyEvents) send(true, tlv(0xE1, tlv(0xDFA205, key)));
    }

    private void drop() {
        try {
            toHost.close();
            fromHost.close();
        } catch (IOException e) {
            // already gone
        }
        toHost = null;
    }

    private void reply(byte[] template) {
        reply(template, 0x90, 0x00);
    }

    private void error(int code) {
        reply(new byte[0], 0x9F, code);
    }

    private void reply(byte[] template, int sw1, int sw2) {
        send(false, concat(template, new byte[]{(byte) sw1, (byte) sw2}));
    }

    /** Frames and writes a message; a write to a host that is gone ends the connection. */
    private void send(boolean unsolicited, byte[] payload) {
        if (toHost == null) return;
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (int offset = 0; offset < payload.length; offset += MAX_FRAME) {
            int length = Math.min(MAX_FRAME, payload.length - offset);
            int pcb = (unsolicited ? 0x40 : 0x00) | (offset + length < payload.length ? 0x01 : 0x00);
            int lrc = 0x01 ^ pcb ^ length;
            frames.write(0x01);
            frames.write(pcb);
            frames.write(length);
            for (int i = offset; i < offset + length; i++) {
                lrc ^= payload[i] & 0xFF;
                frames.write(payload[i]);
            }
            frames.write(lrc);
        }
        try {
            toHost.write(frames.toByteArray());
            toHost.flush();
        } catch (IOException e) {
            toHost = null;
        }
    }

    // TLV helpers

    private static byte[] tlv(int tag, int value) {
        return tlv(tag, new byte[]{(byte) value});
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFFFF) out.write(tag >> 16);
        if (tag > 0xFF) out.write(tag >> 8);
        out.write(tag);
        if (value.length > 0xFF) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length > 0x7F) {
            out.write(0x81);
        }
        out.write(value.length);
        write(out, value);
        return out.toByteArray();
    }

    /** The tags between from and to, with the contents of E0 templates flattened in. */
    private static Map<Integer, byte[]> parse(byte[] data, int from, int to) {
        Map<Integer, byte[]> tags = new LinkedHashMap<>();
        int i = from;
        while (i < to) {
            int tag = data[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                int next;
                do {
                    if (i >= to) return tags;
                    next = data[i++] & 0xFF;
                    tag = (tag << 8) | next;
                } while ((next & 0x80) != 0);
            }
            if (i >= to) return tags;
            int length = data[i++] & 0xFF;
            if (length > 0x80) {
                int count = length & 0x7F;
                length = 0;
                for (int k = 0; k < count && i < to; k++) length = (length << 8) | (data[i++] & 0xFF);
            }
            int end = Math.min(to, i + length);
            if (tag == 0xE0) tags.putAll(parse(data, i, end));
            else tags.put(tag, java.util.Arrays.copyOfRange(data, i, end));
            i = end;
        }
        return tags;
    }

    private static int number(byte[] bytes) {
        int n = 0;
        if (bytes != null) for (byte b : bytes) n = (n << 8) | (b & 0xFF);
        return n;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) write(out, part);
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /** Two hex digits a byte: "0826" gives 08 26. */
    private static byte[] bcd(String digits) {
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static byte[] random(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] md5Bytes(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(byte[] data) {
        return hex(md5Bytes(data));
    }
}
