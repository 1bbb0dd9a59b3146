package com.tellalix.cardeasemobile;

import com.tellalix.ICCTag;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

/**
 * BER-TLV helpers for ICC tag data. Byte lists hold each byte as an Integer in the range 0..255.
 */
class TlvUtils
{
    /**
     * Converts two characters per byte: "9F02" gives {0x9F, 0x02}. An odd length throws
     * IllegalArgumentException.
     */
    static byte[] hexToBytes(String hexValue)
    {
        if (hexValue.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex value is not properly formatted");
        }
        ByteAccumulator bytesInArray = new ByteAccumulator();
        byte[] hexValueBytes;
        hexValueBytes = hexValue.getBytes();
        for (int index = 0; index < hexValueBytes.length; index += 2) {

            bytesInArray.appendByte(hexPairToByte(hexValueBytes[index], hexValueBytes[index + 1]));
        }
        return bytesInArray.toByteArray();
    }

    /**
     * A non-hex character in either position makes the whole byte 0 instead of raising an error.
     */
    static private byte hexPairToByte(byte b1, byte b2)
    {
        byte nibble;

        if (b1 >= '0' && b1 <= '9') {
            nibble = (byte) (b1 - (byte) '0');
        } else if (b1 >= 'A' && b1 <= 'F') {
            nibble = (byte) (b1 - (byte) 'A' + 10);
        } else if (b1 >= 'a' && b1 <= 'f') {
            nibble = (byte) (b1 - (byte) 'a' + 10);
        } else {
            return (byte) 0;
        }
        byte byteValue = (byte) (nibble << 4);

        if (b2 >= '0' && b2 <= '9') {
            nibble = (byte) (b2 - (byte) '0');
        } else if (b2 >= 'A' && b2 <= 'F') {
            nibble = (byte) (b2 - (byte) 'A' + 10);
        } else if (b2 >= 'a' && b2 <= 'f') {
            nibble = (byte) (b2 - (byte) 'a' + 10);
        } else {
            return (byte) 0;
        }

        // Example: '9','F' gives 0x90 | 0x0F = 0x9F. As a Java byte, values above 0x7F are
        // negative.
        return (byte) ((byte) (byteValue) | nibble);
    }

    abstract static class DecodedValue
    {
        // value and length are protected instead of private
        // in case any sub class needs to use them.

        protected Object value;

        protected int length;

        protected DecodedValue(Object value, int length)
        {
            this.value = value;
            this.length = length;
        }

        int getLength()
        {
            return this.length;
        }
    }

    static class TlvEntry
    {
        private String tag = null;
        private ArrayList<Integer> value = null;

        TlvEntry(String tag, ArrayList<Integer> value)
        {
            this.tag = tag;
            this.value = value;
        }

        String getTag()
        {
            return this.tag;
        }

        ArrayList<Integer> getValue()
        {
            return this.value;
        }

        /**
         * byteValue keeps the low eight bits, so values 0..255 map back to their raw bytes.
         */
        byte[] toBytes()
        {
            byte[] valueBytes = new byte[value.size()];
            for(int i = 0; i < valueBytes.length; i++){
                valueBytes[i] = value.get(i).byteValue();
            }
            return valueBytes;
        }

        public String toString()
        {
            StringBuffer buf = new StringBuffer();
            for(Integer b : value){
                buf.append(String.format("%02x", b));
            }
            return tag + ": " + buf.toString();
        }
    }

    static class LengthValue
        extends DecodedValue
    {
        LengthValue(int value, int length)
        {
            super(value, length);
        }

        int getIntValue()
        {
            return (Integer) this.value;
        }
    }

    static class TagHeader
        extends DecodedValue
    {
        TagHeader(String value, int length)
        {
            super(value, length);
        }

        String getStringValue()
        {
            return (String) this.value;
        }
    }

    /**
     * If bit 0x80 is set, the low seven bits count the big-endian length bytes that follow. For
     * example, 82 01 2C gives 300 with an encoded size of 3. Otherwise the byte itself is the
     * length (0..127) and the size is 1. The caller must make sure the counted bytes exist.
     */
    static LengthValue readLength(ArrayList<Integer> bytes, int index)
    {
        int length = 0;

        if ((bytes.get(index) & 0x80) == 0x80) {
            int numberOfBytes = bytes.get(index) & 0x7F;
            int position = index + 1;
            while (numberOfBytes-- > 0) {
                length = (length << 8) + bytes.get(position++);
            }

            // Skip the byte containing number of bytes in the length (ie: 0x82 = skip 3 bytes altogether in length)
            return new LengthValue(length, (bytes.get(index) & 0x7F) + 1);
        }

        return new LengthValue(bytes.get(index), 1);
    }

    /**
     * Returns the tags only; parseTagMap gives the same entries keyed by tag.
     */
    static ArrayList<ICCTag> parseIccTags(ArrayList<Integer> byteArray, int index, int length)
    {
        return parseIccTagsInto(byteArray, index, length, null);
    }

    /**
     * When a tag repeats, the map keeps the last value.
     */
    static Hashtable<String, ArrayList<Integer>> parseTagMap(
        ArrayList<Integer> byteArray, int index, int length)
    {
        Hashtable<String, ArrayList<Integer>> tags = new Hashtable<String, ArrayList<Integer>>();
        parseIccTagsInto(byteArray, index, length, tags);
        return tags;
    }

    /**
     * Note this method assumes not padding.  Padding may be inserted for readibility/bit
     * alignment.  The presence of padding chars makes this method more complex.  Padding chars
     * may be interspersed among tags.
     *
     * @param byteArray        The byte array containing tag length values
     * @param index            The position in byteArray where parsing will start
     * @param length           The number of bytes to parse from index
     * @return An array list containing the tags requested and values
     */
    static ArrayList<TlvEntry> splitEntries(ArrayList<Integer> byteArray, int index, int length)
    {
        // length counts from index, and the end is clamped to the list size. Parsing stops
        // without error at the first truncated or malformed entry and returns the entries read so
        // far.
        ArrayList<TlvEntry> list = new ArrayList<TlvEntry>();
        int end = Math.min(index + length, byteArray.size());

        // A negative start returns an empty list.
        if (index < 0) {
            return list;
        }

        while (index < end) {
            // The tag is read from a copy that starts at index, so readTagHeader can count from 0.
            ArrayList<Integer> sublist = new ArrayList<Integer>(byteArray.subList(index, end));
            TagHeader tagHeader = readTagHeader(sublist);
            if (tagHeader == null) {
                break;
            }
            index += tagHeader.getLength();
            // A tag with no room left for a length byte ends parsing.
            if (index >= end) {
                break;
            }
            int firstLengthByte = byteArray.get(index);
            if ((firstLengthByte & 0x80) == 0x80) {
                int numberOfBytes = firstLengthByte & 0x7F;
                // More than four length bytes cannot fit in an int. All the length bytes must also
                // lie before end.
                if (numberOfBytes > 4 || numberOfBytes >= end - index) {
                    break;
                }
            }
            sublist = new ArrayList<Integer>(byteArray.subList(index, end));
            LengthValue lengthValue = readLength(sublist, 0);
            index += lengthValue.getLength();
            int valueLength = lengthValue.getIntValue();
            // A four-byte length with its top bit set comes out negative. The value must also fit
            // before end.
            if (valueLength < 0 || valueLength > end - index) {
                break;
            }
            ArrayList<Integer> tagValue = new ArrayList<Integer>(byteArray.subList(index, index + valueLength));
            index += valueLength;

            // Entries with an empty value are dropped, but their bytes have already been skipped.
            if (tagHeader.getStringValue().length() > 0) {
                if(tagValue.size() > 0)
                    list.add(new TlvEntry(tagHeader.getStringValue(), tagValue));
            }
        }

        return list;
    }

    /**
     * Note this method assumes not padding.  Padding may be inserted for readibility/bit
     * alignment.  The presence of padding chars makes this method more complex.  Padding chars
     * may be interspersed among tags.
     *
     * @param byteArray        The byte array containing tag length values
     * @param index            The position in byteArray where parsing will start
     * @param length           The number of bytes to parse from index
     * @param out              An output parameter (may be null) that receives a
     *                         Hashtable (key: tag id, value: ArrayList[Integer]
     *                         containing tag values
     * @return An array list containing the tags requested and values
     */
    static ArrayList<ICCTag> parseIccTagsInto(ArrayList<Integer> byteArray, int index, int length,
                                              Hashtable<String, ArrayList<Integer>> out)
    {
        ArrayList<ICCTag> list = new ArrayList<ICCTag>();
        ArrayList<TlvEntry> entries = splitEntries(byteArray, index, length);

        for(TlvEntry entry : entries){
            // Tag ids are upper-cased with a "0x" prefix, so 9f02 becomes "0x9F02". Values stay
            // lower-case hex.
            list.add(new ICCTag(String.format("0x%s", entry.getTag().toUpperCase(Locale.US)), toHexString(entry.getValue(), entry.getValue().size())));
            if (out != null){
                out.put(entry.getTag(), entry.getValue());
            }
        }

        return list;
    }

    /**
     * Lengths up to 127 take one byte, 128..255 become 81 nn, and larger lengths become 82 plus
     * two bytes (300 gives 82 01 2C). Only the low 16 bits are written.
     */
    static byte[] encodeLength(int length)
    {
        ByteAccumulator str = new ByteAccumulator();
        if (length > 0x7F) {
            if (length > 0xFF) {
                str.appendByte((byte)0x82);
            } else {
                str.appendByte((byte)0x81);
            }
        }

        if (length > 0xFF) {
            str.appendByte((byte)(((length) & (0xFF00)) >> 8));
        }

        str.appendByte((byte)((length) & 0xFF));

        return str.toByteArray();
    }

    /**
     * The id must carry a two-character prefix such as "0x", which is stripped before decoding.
     * The output is tag, then length, then value.
     */
    static byte[] encodeTag(ICCTag tag)
    {
        byte[] idBytes = hexToBytes(tag.getID().substring(2)); // strip the 0x
        byte[] valueBytes = hexToBytes(tag.getValue());
        byte[] lengthBytes = encodeLength(valueBytes.length);

        ByteAccumulator str = new ByteAccumulator();
        str.append(idBytes, 0, idBytes.length);
        str.append(lengthBytes, 0, lengthBytes.length);
        str.append(valueBytes, 0, valueBytes.length);

        return str.toByteArray();
    }

    /**
     * Formats the first length entries as two-digit lower-case hex.
     */
    static String toHexString(ArrayList<Integer> list, int length)
    {
        StringBuffer ret = new StringBuffer();
        for(int i = 0; i < length; i++){
            ret.append(String.format("%02x", list.get(i)));
        }
        return ret.toString();
    }

    /**
     * A first byte with its low five bits set (0x1F) means more tag bytes follow. Each of them has
     * bit 0x80 set except the last, so 9F 02 is a two-byte tag. Returns null if the list ends
     * before the last tag byte.
     */
    private static TagHeader readTagHeader(ArrayList<Integer> byteArray)
    {
        int i = 0;
        int length = 1;

        if ((byteArray.get(i) & 0x1F) == 0x1F) {
            // for tags larger than 1 byte, test first bit to see if parsing should continue (see ISO 8825)
            do {
                if (++i >= byteArray.size()) {
                    return null;
                }
            } while ((byteArray.get(i) & 0x80) == 0x80);
            length = ++i;
        }

        return new TagHeader(toHexString(byteArray, length), length);
    }
}
