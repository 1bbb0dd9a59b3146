/*
 * Collects printer data for one job, such as text, raw bytes, formatted lines, graphics lines and
 * QR codes, in the order they are appended. Text is stored apart with a null placeholder in
 * mQueue, so it is encoded only once getQueue knows the printer's charset. getQueue then appends
 * mSpacingLines carriage returns and runs filter, which passes the control sequences it accepts
 * and graphics lines and turns other control values into spaces. appendQr renders a QR matrix,
 * trims its blank margins, picks a stretch factor and an alignment offset, and appends each row
 * through appendGfx; toString renders the same data as readable text.
 */
package at.hale.toolkit;

import android.annotation.SuppressLint;
import android.util.SparseIntArray;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressLint("RtlHardcoded")
public class PrintJob {
    /**
     * Characters per printed line at normal width; appendLine halves it for double width.
     */
    public static final int TPD01_LINE_WIDTH = 28;
    /**
     * Printable dots per line; it limits stretched QR width and sets the alignment margins.
     */
    public static final int TPD01_LINE_WIDTH_PIXELS = 576;
    /**
     * Control sequences led by HALE (4) or ESCAPE (27), except DOUBLE_WIDTH, the single value 14;
     * the draft sequences carry a third parameter value that filter checks.
     */
    public static final String HEADER = new String(new byte[]{4, 0x30});
    public static final String FOOTER = new String(new byte[]{4, 0x31});
    public static final String LINE_FEED_OFF = new String(new byte[]{27, 0x30});
    public static final String LINE_FEED_ON = new String(new byte[]{27, 0x31});
    public static final String ITALIC = new String(new byte[]{27, 0x76});
    public static final String DOUBLE_WIDTH = new String(new byte[]{14});
    public static final String DOUBLE_HEIGHT = new String(new byte[]{27, 0x77});
    public static final String DRAFT_ON = new String(new byte[]{27, 0x71, 0x08});
    public static final String DRAFT_OFF = new String(new byte[]{27, 0x71, 0x00});

    /**
     * In the queue it is followed by length, left margin, stretch index, multiplier and the data
     * bytes, as appendGfx writes them.
     */
    static final String GRAPHICS_LINE = new String(new byte[]{4, 0x18});
    static final int HALE = 4;
    static final int ESCAPE = 27;
    static final int CR = 13;
    private static final int LF = 10;
    private static final int SPACE = 32;
    /**
     * Stretch factors indexed by the stretch level that graphics lines carry.
     */
    private static final int[] STRETCHES = {1, 2, 4, 8, 16};
    private static final int DOUBLE_WIDTH_INT = 14;
    /**
     * Maps char values to the printer's single-byte codes when no charset is given; convert falls
     * back to the char itself or to a space.
     */
    private static final SparseIntArray CONVERSION_TABLE = new SparseIntArray() {
        {
            this.put(731, 0x7F);
            this.put(8364, 0x80);
            this.put(252, 0x81);
            this.put(233, 0x82);
            this.put(226, 0x83);
            this.put(228, 0x84);
            this.put(224, 0x85);
            this.put(229, 0x86);
            this.put(231, 0x87);
            this.put(234, 0x88);
            this.put(235, 0x89);
            this.put(232, 0x8a);
            this.put(239, 0x8b);
            this.put(238, 0x8c);
            this.put(236, 0x8d);
            this.put(196, 0x8e);
            this.put(197, 0x8f);
            this.put(201, 0x90);
            this.put(198, 0x91);
            this.put(596, 0x92);
            this.put(244, 0x93);
            this.put(246, 0x94);
            this.put(242, 0x95);
            this.put(251, 0x96);
            this.put(249, 0x97);
            this.put(255, 0x98);
            this.put(214, 0x99);
            this.put(220, 0x9a);
            this.put(162, 0x9b);
            this.put(163, 0x9c);
            this.put(165, 0x9d);
            this.put(194, 0x9e);
            this.put(402, 0x9f);
            this.put(225, 0xa0);
            this.put(237, 0xa1);
            this.put(243, 0xa2);
            this.put(250, 0xa3);
            this.put(241, 0xa4);
            this.put(209, 0xa5);
            this.put(337, 0xa6);
            this.put(369, 0xa7);
            this.put(211, 0xa8);
            this.put(218, 0xa9);
            this.put(336, 0xaa);
            this.put(189, 0xab);
            this.put(188, 0xac);
            this.put(368, 0xad);
            this.put(171, 0xae);
            this.put(187, 0xaf);
            this.put(205, 0xb0);
            this.put(193, 0xb1);
            this.put(9619, 0xb2);
            this.put(9474, 0xb3);
            this.put(9508, 0xb4);
            this.put(256, 0xb5);
            this.put(266, 0xb6);
            this.put(274, 0xb7);
            this.put(298, 0xb8);
            this.put(310, 0xb9);
            this.put(7776, 0xba);
            this.put(290, 0xbb);
            this.put(325, 0xbc);
            this.put(191, 0xbd);
            this.put(161, 0xbe);
            this.put(9488, 0xbf);
            this.put(9492, 0xc0);
            this.put(9524, 0xc1);
            this.put(9516, 0xc2);
            this.put(9500, 0xc3);
            this.put(9472, 0xc4);
            this.put(9532, 0xc5);
            this.put(192, 0xc6);
            this.put(199, 0xc7);
            this.put(9562, 0xc8);
            this.put(9556, 0xc9);
            this.put(9577, 0xca);
            this.put(9574, 0xcb);
            this.put(9568, 0xcc);
            this.put(9552, 0xcd);
            this.put(9580, 0xce);
            this.put(184, 0xcf);
            this.put(240, 0xd0);
            this.put(208, 0xd1);
            this.put(202, 0xd2);
            this.put(203, 0xd3);
            this.put(200, 0xd4);
            this.put(305, 0xd5);
            this.put(248, 0xd6);
            this.put(206, 0xd7);
            this.put(207, 0xd8);
            this.put(9496, 0xd9);
            this.put(9484, 0xda);
            this.put(9608, 0xdb);
            this.put(9604, 0xdc);
            this.put(166, 0xdd);
            this.put(204, 0xde);
            this.put(9600, 0xdf);
            this.put(230, 0xe0);
            this.put(223, 0xe1);
            this.put(212, 0xe2);
            this.put(210, 0xe3);
            this.put(931, 0xe4);
            this.put(64, 0xe5);
            this.put(181, 0xe6);
            this.put(254, 0xe7);
            this.put(222, 0xe8);
            this.put(216, 0xe9);
            this.put(219, 0xea);
            this.put(217, 0xeb);
            this.put(253, 0xec);
            this.put(221, 0xed);
            this.put(175, 0xee);
            this.put(180, 0xef);
            this.put(10794, 0xf0);
            this.put(177, 0xf1);
            this.put(8805, 0xf2);
            this.put(8804, 0xf3);
            this.put(190, 0xf4);
            this.put(167, 0xf5);
            this.put(247, 0xf6);
            this.put(8776, 0xf7);
            this.put(186, 0xf8);
            this.put(168, 0xf9);
            this.put(183, 0xfa);
            this.put(185, 0xfb);
            this.put(179, 0xfc);
            this.put(178, 0xfd);
            this.put(169, 0xfe);
            this.put(711, 0xff);
        }
    };
    private final String mId;
    /**
     * One entry per appended item: either a value to send or null marking the next string in
     * mStringData, so the two lists stay matched by order.
     */
    private final LinkedList<Integer> mQueue = new LinkedList<>();
    private final List<String> mStringData = new ArrayList<>();
    /**
     * Carriage returns added after the job's data by getQueue and toString; zero or a negative
     * count adds none.
     */
    private int mSpacingLines = 4;

    public PrintJob(String id) {
        mId = id;
    }

    public PrintJob() {
        this(null);
    }

    public String getId() {
        return mId;
    }

    /**
     * Text is kept as a string and encoded in getQueue, so the printer's charset decides its
     * bytes.
     */
    public PrintJob append(String data) {
        mStringData.add(data);
        mQueue.add(null);
        return this;
    }

    public PrintJob append(char data) {
        mStringData.add(new String(new char[]{data}));
        mQueue.add(null);
        return this;
    }

    /**
     * Bytes are stored unsigned, from 0 to 255.
     */
    public PrintJob append(byte[] data) {
        for (byte aData : data) {
            mQueue.add(aData & 0xFF);
        }
        return this;
    }

    /**
     * Values are stored as given with no range check; filter later turns any value below 32 that
     * is not an accepted control code into a space.
     */
    public PrintJob append(int[] data) {
        for (int aData : data) {
            mQueue.add(aData);
        }
        return this;
    }

    /**
     * Writes the graphics prefix, then length, margin, stretch and multiplier, then the data;
     * Print and filter both rely on the length value to skip exactly this many data values.
     */
    public PrintJob appendGfx(byte[] graphicsLine, int marginLeft, int stretchParameter, int multiplier) {
        mQueue.add(GRAPHICS_LINE.codePointAt(0));
        mQueue.add(GRAPHICS_LINE.codePointAt(1));
        mQueue.add(graphicsLine.length);
        mQueue.add(marginLeft);
        mQueue.add(stretchParameter);
        mQueue.add(multiplier);
        for (byte b : graphicsLine) {
            // Data bytes are added signed, e.g. 0xFF as -1; they pass filter unchanged and are
            // written as their low byte.
            mQueue.add((int) b);
        }
        return this;
    }

    /**
     * Lines longer than the printer line are split over several lines.
     */
    public PrintJob appendLine(String line, Align align, boolean italic, boolean doubleWidth, boolean doubleHeight,
                               boolean draft) {
        if (line == null) {
            line = "";
        }
        // Draft mode is dropped whenever double width or double height is set.
        if (doubleWidth || doubleHeight) {
            draft = false;
        }
        // For example 28 characters, or 14 with double width.
        int width = TPD01_LINE_WIDTH / (doubleWidth ? 2 : 1);
        if (line.length() > width) {
            // Each slice is formatted as its own line, e.g. 30 normal characters give a
            // 28-character line and a 2-character line.
            for (int i = 0; i < line.length(); i += width) {
                appendLine(line.substring(i, Math.min(line.length(), i + width)), align, italic, doubleWidth,
                        doubleHeight, draft);
            }
            return this;
        }
        StringBuilder lineBuilder = new StringBuilder();
        // Format codes go before any padding and before the text.
        if (italic) {
            lineBuilder.append(ITALIC);
        }
        if (doubleWidth) {
            lineBuilder.append(DOUBLE_WIDTH);
        }
        if (doubleHeight) {
            lineBuilder.append(DOUBLE_HEIGHT);
        }
        if (draft) {
            lineBuilder.append(DRAFT_ON);
        }
        // A full-width line needs no padding, so its alignment is ignored.
        if (line.length() == width) {
            align = Align.LEFT;
        }
        switch (align) {
            case CENTER:
                // Pads round((width - length) / 2) spaces, e.g. 5 characters at width 28 get
                // round(11.5) = 12.
                lineBuilder.append(new String(new char[Math.max(0, Math.round((width - line.length()) / 2f))])
                        .replace('\0', ' '));
                lineBuilder.append(line);
                break;
            case RIGHT:
                // Pads so the text ends at the last column, e.g. 5 characters at width 28 get 23
                // spaces.
                lineBuilder.append(new String(new char[Math.max(0, width - line.length())]).replace('\0', ' '));
                lineBuilder.append(line);
                break;
            default:
                lineBuilder.append(line);
        }
        // Each line ends in a carriage return, and the whole line becomes one string entry.
        append(lineBuilder.append('\r').toString());
        return this;
    }

    /**
     * Nothing is appended when data is null or encoding fails.
     */
    public PrintJob appendQr(String data, double maxZoom, Align align, ErrorCorrectionLevel
            errorCorrectionLevel) {
        BitMatrix qr = null;
        if (data != null) {
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            Map<EncodeHintType, ErrorCorrectionLevel> hintMap = new HashMap<>();
            // Error correction defaults to level H.
            if (errorCorrectionLevel == null) {
                errorCorrectionLevel = ErrorCorrectionLevel.H;
            }
            hintMap.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
            try {
                // Requests a 64 x 64 matrix; findStartXY and findEndXY then locate the columns and
                // rows that hold set bits.
                qr = qrCodeWriter.encode(data, BarcodeFormat.QR_CODE, 64, 64, hintMap);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
        if (qr != null) {
            int[] startXY = findStartXY(qr);
            int[] endXY = findEndXY(qr);
            // trimmedWidth is the number of blank columns left and right of the symbol and
            // qrEndLeft the symbol's width, e.g. width 64, startX 4, endX 58 give 9 and 55.
            int trimmedWidth = qr.getWidth() - 1 - endXY[0] + startXY[0];
            int qrEndLeft = qr.getWidth() - trimmedWidth;
            int stretchLevel = findStretch(qrEndLeft, maxZoom);
            int[] offset = findOffset(qrEndLeft, stretchLevel, align);
            // Keeps up to offset[1] blank columns before the symbol to supply the sub-byte part of
            // the alignment margin.
            int leftByteStripped = Math.min(startXY[0], offset[1]);
            // Whole bytes dropped from the end of each row, e.g. LEFT alignment with 9 blank
            // columns gives 9 / 8 = 1, so a 64-bit row copies 7 bytes starting at bit 4.
            int strip = (trimmedWidth - leftByteStripped) / 8;
            for (int y = startXY[1]; y <= endXY[1]; y++) {
                BitArray row = qr.getRow(y, null);
                byte[] bytes = new byte[row.getSizeInBytes() - strip];
                row.toBytes(startXY[0] - leftByteStripped, bytes, 0, row.getSizeInBytes() - strip);
                // Each row carries the whole-byte margin, the stretch index and that index's
                // factor from STRETCHES.
                appendGfx(bytes, offset[0], stretchLevel, STRETCHES[stretchLevel]);
            }
        }
        return this;
    }

    public PrintJob setSpacingLines(int lines) {
        this.mSpacingLines = lines;
        return this;
    }

    /**
     * Expands the string placeholders in order, appends the spacing carriage returns and filters
     * the result; a null charset sends each char through convert.
     */
    LinkedList<Integer> getQueue(Charset charset) {
        LinkedList<Integer> queue = new LinkedList<>();
        int stringCount = 0;
        for (Integer m : mQueue) {
            if (m == null) {
                String s = mStringData.get(stringCount++);
                if (charset == null) {
                    for (int i = 0; i < s.length(); i++) {
                        queue.add(convert(s.charAt(i)));
                    }
                } else {
                    // Bytes are masked to 0-255 so filter compares them with the control codes as
                    // unsigned values.
                    for (byte b : s.getBytes(charset)) {
                        queue.add(b & 0xFF);
                    }
                }
                continue;
            }
            queue.add(m);
        }
        for (int i = 0; i < mSpacingLines; i++) {
            queue.add(CR);
        }
        return filter(queue);
    }

    /**
     * Debug rendering: values become code points, with negatives masked to 0-255, known control
     * sequences become tokens such as \h or \dw, and carriage returns become newlines.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        int stringCount = 0;
        for (Integer m : mQueue) {
            if (m == null) {
                builder.append(mStringData.get(stringCount++));
                continue;
            }
            builder.append(new String(new int[]{m < 0 ? m & 0xFF : m}, 0, 1));
        }
        for (int i = 0; i < mSpacingLines; i++) {
            builder.append('\r');
        }

        return builder.toString()
                .replace(HEADER, "\\h")
                .replace(FOOTER, "\\f")
                .replace(ITALIC, "\\i")
                .replace(DOUBLE_WIDTH, "\\dw")
                .replace(DOUBLE_HEIGHT, "\\dh")
                .replace(DRAFT_ON, "\\d1")
                .replace(DRAFT_OFF, "\\d0")
                .replace("\r", "\n");
    }

    /**
     * Rebuilds the queue so only accepted control sequences reach the printer. Flags remember a
     * pending prefix: HALE followed by 0x18, 0x30 or 0x31 passes, and so does ESCAPE followed by
     * 0x30, 0x31, 0x76, 0x77, or 0x71 plus 0x00 or 0x08. Other pairs become spaces, LF becomes CR,
     * other values below 32 except CR and 14 become spaces, and a prefix that is the last value is
     * dropped.
     */
    private static LinkedList<Integer> filter(LinkedList<Integer> queue) {
        LinkedList<Integer> result = new LinkedList<>();
        /*
        Whether graphics line data is currently being passed on
         */
        boolean printingGfx = false;
        /*
        Gfx mode remaining length
         */
        Integer gfxRemaining = null;
        /*
        Whether a character after 0x1b was present
         */
        boolean afterEscape = false;
        /*
        Whether a character after "q" after 0x1b was present
         */
        boolean afterBackslashQ = false;
        /*
        Whether a character after 0x04 was present
         */
        boolean afterEot = false;
        for (Integer value : queue) {
            int num = value;
            // In graphics mode values pass unchanged, counted down from the length value.
            if (printingGfx) {
                if (gfxRemaining == null) {
                    // A length n leaves n + 3 values to pass (margin, stretch, multiplier and n
                    // data bytes), e.g. n = 1 passes 4 more.
                    gfxRemaining = num + 3;
                } else {
                    // The value that finds the count at 1 or less is the last one passed before
                    // normal filtering resumes.
                    if (gfxRemaining <= 1) {
                        printingGfx = false;
                        gfxRemaining = null;
                    } else {
                        gfxRemaining--;
                    }
                }
            } else if (afterEot) {
                switch (num) {
                    case 0x18:
                        // start of gfx
                        printingGfx = true;
                        afterEot = false;
                        // The prefix was held back by continue and is written here, ahead of num.
                        result.add(HALE);
                        break;
                    case 0x30:
                        // header
                    case 0x31:
                        // footer
                        result.add(HALE);
                        afterEot = false;
                        break;
                    // An unknown pair becomes two spaces: one for the prefix, and num itself is
                    // replaced.
                    default:
                        // just a 0x04 char, convert it to a space to not miss a character
                        result.add(SPACE);
                        afterEot = false;
                        num = SPACE;
                }
            } else if (afterEscape) {
                // After ESC 0x71 only 0x00 or 0x08 completes the three-value draft sequence; any
                // other value yields three spaces.
                if (afterBackslashQ) {
                    if (num == 0x00 || num == 0x08) {
                        result.add(ESCAPE);
                        result.add(0x71);
                        afterEscape = false;
                        afterBackslashQ = false;
                    } else {
                        result.add(SPACE);
                        result.add(SPACE);
                        afterEscape = false;
                        afterBackslashQ = false;
                        num = SPACE;
                    }
                } else {
                    switch (num) {
                        case 0x30:
                            // line feed off
                        case 0x31:
                            // line feed on
                        case 0x76:
                            // italic
                        case 0x77:
                            // double height
                            result.add(ESCAPE);
                            afterEscape = false;
                            break;
                        // 0x71 needs one more parameter value, so nothing is written yet.
                        case 0x71:
                            afterBackslashQ = true;
                            continue;
                        // Any other ESC pair becomes two spaces.
                        default:
                            result.add(SPACE);
                            afterEscape = false;
                            num = SPACE;
                    }
                }
            } else if (num < SPACE) {
                if (num == HALE) {
                    afterEot = true;
                    continue;
                } else if (num == LF) {
                    // line feeds are sent as carriage returns
                    num = CR;
                } else if (num == ESCAPE) {
                    afterEscape = true;
                    continue;
                } else if (num != CR && num != DOUBLE_WIDTH_INT) {
                    // Replace unescapable control characters with space
                    num = SPACE;
                }
            }
            result.add(num);
        }
        return result;
    }

    /**
     * SparseIntArray.get returns 0 for a missing key; unmapped chars up to '~' pass through as
     * they are, and any other unmapped char becomes a space.
     */
    static int convert(char c) {
        int converted = CONVERSION_TABLE.get(c);
        if (converted == 0 && c <= '~') {
            return c;
        }
        return converted == 0 ? SPACE : converted;
    }

    /**
     * Returns {leftmost set column over all rows, first row with a set bit}. The scan stops once
     * column 0 is found, since no row can start further left and the first used row is already
     * recorded.
     */
    private static int[] findStartXY(BitMatrix qr) {
        int used = qr.getHeight();
        int usedLeft = qr.getWidth();
        // first row where the bits start to get used
        for (int y = 0; y < qr.getHeight(); y++) {
            BitArray row = qr.getRow(y, null);
            for (int x = 0; x < row.getSize(); x++) {
                if (row.get(x)) {
                    used = Math.min(used, y);
                    usedLeft = Math.min(usedLeft, x);
                    break;
                }
            }
            if (usedLeft < 1) {
                break;
            }
        }
        return new int[]{usedLeft, used};
    }

    /**
     * Returns {rightmost set column, last row with a set bit}, scanning upward and stopping once
     * the last column is reached.
     */
    private static int[] findEndXY(BitMatrix qr) {
        int used = -1;
        int usedRight = -1;
        // last row where the bits start to get used
        for (int y = qr.getHeight() - 1; y > -1; y--) {
            BitArray row = qr.getRow(y, null);
            for (int x = row.getSize() - 1; x > -1; x--) {
                if (row.get(x)) {
                    used = Math.max(used, y);
                    usedRight = Math.max(usedRight, x);
                    break;
                }
            }
            if (usedRight > row.getSize() - 2) {
                break;
            }
        }
        return new int[]{usedRight, used};
    }

    /**
     * Chooses between the largest STRETCHES index below the allowed width and the smallest above
     * it, taking the closer one and never stretchUp beyond 576 dots. E.g. width 55, maxZoom 0.5:
     * maxWidth 288, down 2 (220), up 3 (440); 152 over beats 68 short, so 2.
     */
    private static int findStretch(int width, double maxZoom) {
        // maxZoom scales the 576-dot line and is capped at 1.
        int maxWidth = Math.min((int) (TPD01_LINE_WIDTH_PIXELS * maxZoom), TPD01_LINE_WIDTH_PIXELS);
        int stretchUp = STRETCHES.length - 1;
        int stretchDown = 0;
        for (int i = 0; i < STRETCHES.length && STRETCHES[i] * width < maxWidth; i++) {
            stretchDown = i;
        }
        for (int i = STRETCHES.length - 1; i > -1 && STRETCHES[i] * width > maxWidth; i--) {
            stretchUp = i;
        }
        return (STRETCHES[stretchUp] * width - maxWidth > maxWidth - STRETCHES[stretchDown] * width) ||
                width * STRETCHES[stretchUp] > TPD01_LINE_WIDTH_PIXELS ?
                stretchDown : stretchUp;
    }

    /**
     * Returns {whole bytes of margin, leftover columns}, both in unstretched columns. E.g. width
     * 55 at index 2 (factor 4), CENTER: (576 - 220) / 2 = 178 dots, 178 / 4 / 8 = 5 bytes, (178 -
     * 160) / 4 = 4 columns.
     */
    private static int[] findOffset(int width, int stretch, Align align) {
        if (align == Align.LEFT) {
            return new int[]{0, 0};
        }
        int divisor = 1;
        if (align == Align.CENTER) {
            divisor = 2;
        }
        // RIGHT uses the whole free width and CENTER uses half of it.
        int leftMargin = (TPD01_LINE_WIDTH_PIXELS - width * STRETCHES[stretch]) / divisor;
        int leadingBits = leftMargin / STRETCHES[stretch] / 8;
        int leadingExtraBits = (leftMargin - leadingBits * 8 * STRETCHES[stretch]) / STRETCHES[stretch];
        return new int[]{leadingBits, leadingExtraBits};
    }

    public enum Align {
        LEFT,
        CENTER,
        RIGHT
    }
}
