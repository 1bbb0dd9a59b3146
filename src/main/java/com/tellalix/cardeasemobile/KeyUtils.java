package com.tellalix.cardeasemobile;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Builds TLV packets from contactless configuration text.
 */
class KeyUtils {

    /**
     * Builds a config packet from a given TLV resource file.
     *
     * @param configResource TLV configuration resource
     * @param countryCode    initial block prefix
     * @return byte buffer containing the packet for the resource
     */
    static byte[] buildConfigBytes(String configResource, String countryCode) {
        // Template blocks come first and the version header last; the hex text is turned into raw
        // bytes only after the whole text is assembled.
        String configString = buildConfigText(configResource, countryCode);

        // convert string of file to stream readable
        return TlvUtils.hexToBytes(configString.toString());
    }

    /**
     * Builds the hex text representation of the configuration.
     *
     * @param content     raw template resource
     * @param countryCode initial block prefix
     * @return text form of the configuration
     */
    private static String buildConfigText(String content, String countryCode) {
        String result = "";
        String version = "";

        // Accepts LF and CRLF line endings alike.
        String[] rawLines = content.split("\\r?\\n");

        // One hex block per template: prefix, BER length of the body, then the body. Fields that
        // come before the first marker line use countryCode as their prefix.
        ArrayList<String> blocks = flattenTemplate(rawLines, countryCode, result);

        StringBuilder builder = new StringBuilder();

        // The first line starting with VERSION, in any case, supplies the version from its second
        // token. Without such a line the version stays empty and buildVersionPrefix fails in
        // Integer.parseInt.
        for (String line : rawLines) {
            if (line.toUpperCase().startsWith("VERSION")) {
                version = line.split("\\s+")[1];
                break;
            }
        }

        for (String blk : blocks) {
            builder.append(blk);
        }

        // The version header is appended after all template blocks, so it ends the packet.
        String controlHeader = buildVersionPrefix(version);

        result = builder.append(controlHeader).toString();

        return result;
    }

    /**
     * Parses the contactless configuration text into sale and refund TLV packets.
     *
     * @param keysContent  configuration text
     * @param manufacturer unused
     * @return tlv data packet buffer per transaction type
     */
    static Hashtable<TransactionTypeEnum, byte[]> buildTransactionPackets(String keysContent,
                                                                          String manufacturer) {
        ArrayList<TlvNode> nodes;

        Hashtable<TransactionTypeEnum, byte[]> result =
                new Hashtable<TransactionTypeEnum, byte[]>();
        nodes = KeyUtils.parseTemplates(keysContent);

        // The sale packet is encoded from the parsed nodes unchanged, before the refund list is
        // built; copyTemplateFields builds new nodes, so these nodes are not altered.
        byte[] saleKeys = TlvEncoder.encode(nodes, false);

        ArrayList<TlvNode> refundNodes = new ArrayList<TlvNode>();
        for (TlvNode node : nodes) {
            // Templates without children, and those without a matching AID, go into the refund
            // list as the same objects.
            TlvNode modified = node;

            if (node.children != null && node.children.size() > 0) {
                TlvNode replacement = node;

                // Every child is checked, so any 9F06 child with a matching prefix triggers the
                // copy.
                for (TlvNode child : node.children) {
                    if (child.tag == 0x9F06 && child.value != null) {
                        // Templates whose AID starts with A000000004 get a modified copy
                        String aid = TlvEncoder.toHex(child.value).toUpperCase();
                        if (aid.startsWith("A000000004")) {
                            replacement = KeyUtils.copyTemplateFields(node);
                        }
                    }
                }
                modified = replacement;
            }
            refundNodes.add(modified);
        }

        // The refund packet differs from the sale packet only in the copied templates.
        byte[] refundKeys = TlvEncoder.encode(refundNodes, false);

        result.put(TransactionTypeEnum.SALE, saleKeys);
        result.put(TransactionTypeEnum.REFUND, refundKeys);

        return result;
    }

    /**
     * Creates a copy of the supplied template with fixed values
     * in specific fields.
     *
     * @param input key template node
     * @return node with overwritten fields
     */
    private static TlvNode copyTemplateFields(TlvNode input) {
        // DF8123 and DF8117 are zeroed, DF8121 is filled with FF.
        TlvNode copyTemplate = new TlvNode(input.tag);

        // The copy is built from the tag alone and keeps the children in order. Replacements have
        // fixed lengths (6 bytes of 00, 5 of FF, 1 of 00) whatever the source length. Children
        // with a null value are kept as they are.
        for (TlvNode node : input.children) {
            TlvNode replacement = node;
            if (node.value != null) {
                if (node.tag == 0xDF8123) {
                    replacement = new TlvNode(node.tag, new byte[]{0, 0, 0, 0, 0, 0});
                } else if (node.tag == 0xDF8121) {
                    replacement = new TlvNode(node.tag, new byte[]{(byte) 0xFF, (byte) 0xFF,
                            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
                } else if (node.tag == 0xDF8117) {
                    replacement = new TlvNode(node.tag, new byte[]{0});
                }
            }

            copyTemplate.addChild(replacement);
        }

        return copyTemplate;
    }

    /**
     * Parses TLV templates into top level tags whose children contain
     * the sub template fields.
     *
     * @param input resource text
     * @return top level segments
     */
    private static ArrayList<TlvNode> parseTemplates(String input) {
        // parents is a stack: parents.get(pad) receives the template held in current. Index 0 is a
        // tag-0 root whose children are returned.
        ArrayList<TlvNode> parents = new ArrayList<TlvNode>();

        TlvNode root = new TlvNode(0);
        parents.add(root);

        String[] lines = input.split("\\r?\\n");
        TlvNode current = null;

        int pad = 0;

        for (String line : lines) {
            String[] parts;
            String name;
            String value;

            // Blank lines and lines beginning with '#' are skipped. Any other line needs at least
            // two whitespace-separated tokens, or parts[1] throws.
            if (line.length() == 0 || line.charAt(0) == '#')
                continue;

            parts = line.trim().split("\\s+");

            name = parts[0];
            value = parts[1];

            // Marker lines such as "-- E2" open a template: the number of dashes minus one gives
            // the depth and the last token gives the tag. Other lines are "TAG VALUE" fields of
            // the current template.
            if (parts[0].startsWith("-")) {
                // check level
                int level = parts[0].length() - 1;
                // Sibling at the same depth: the finished template is attached before the new one
                // starts.
                if (level == pad) {
                    if (current != null) {
                        parents.get(pad).addChild(current);
                        current = new TlvNode(bytesToInt(TlvUtils.hexToBytes(parts[parts.length - 1])));
                    } else {
                        current = new TlvNode(bytesToInt(TlvUtils.hexToBytes(parts[parts.length - 1])));
                    }
                } else if (level == pad + 1) {
                    // One level deeper: the current template becomes the parent of the new one. It
                    // is attached to its own parent only when its depth is closed.
                    parents.add(current);

                    pad++;
                    current = new TlvNode(bytesToInt(TlvUtils.hexToBytes(parts[parts.length - 1])));
                } else if (pad > level) {
                    // Shallower: each open level is closed by attaching its child and popping it
                    // until the depth matches; then the finished sibling is attached.
                    while (pad > level) {
                        // add node to parent
                        parents.get(pad).addChild(current);
                        current = parents.get(pad);

                        parents.remove(pad);

                        pad--;
                    }

                    parents.get(pad).addChild(current);

                    current = new TlvNode(bytesToInt(TlvUtils.hexToBytes(parts[parts.length - 1])));
                } else {
                    // A jump of more than one level is logged, and the line is otherwise ignored.
                    Log.d("Error: ", "Contactless Config: Invalid file format");
                }
            } else {
                if (current == null) {
                    Log.d("Error: ", "Contactless Config: Failed to find template");
                    continue;
                }
                current.addChild(bytesToInt(TlvUtils.hexToBytes(name)), TlvUtils.hexToBytes(value));
            }
        }

        // Closes every open level, then attaches the outermost template to the root.
        while (pad > 0) {
            parents.get(pad).addChild(current);
            current = parents.get(pad);
            parents.remove(pad);
            pad--;
        }
        parents.get(pad).addChild(current);

        return root.children;
    }

    /**
     * Reads a big-endian byte array of one to four bytes into an int.
     *
     * @param data input source
     * @return int interpretation of the data block
     */
    private static int bytesToInt(byte[] data) {
        // Left-pads to four bytes, so {DF, 81, 23} reads as 0x00DF8123. Null, empty or more than
        // four bytes gives 0.
        if (data != null && data.length > 0 && data.length <= 4) {
            ByteBuffer buffer = ByteBuffer.allocate(4);
            int pos = data.length;

            while (pos < 4) {
                buffer.put((byte) 0);
                pos++;
            }
            buffer.put(data);
            ((Buffer) buffer).position(0);

            // The position call goes through Buffer so it links against Buffer.position(int),
            // which exists on every Java release.
            return buffer.getInt();
        }
        return 0;
    }

    /**
     * Constructs zero or FF filled versions for some length constrained fields.
     *
     * @param input length fillable template
     * @return template with zeros and Fs in specific length fields
     */
    private static String fillLengthFields(String input) {
        String result;

        StringBuilder builder = new StringBuilder(input);

        // Only the first occurrence of each tag is edited. The two hex digits after the tag are
        // read as a one-byte length, and that many bytes of value are overwritten: "DF812306"
        // followed by 12 digits gets 12 zeros.
        int offsetStart = builder.indexOf("DF8123") + "DF8123".length();
        int offsetEnd = offsetStart + 2;
        byte[] lenVal = TlvUtils.hexToBytes(builder.substring(offsetStart, offsetEnd));
        int val = lenVal[0] * 2;

        builder = builder.replace(offsetEnd, offsetEnd + val, CardEaseMobileUtils.padString("", '0',
                val));

        offsetStart = builder.indexOf("DF8121") + "DF8121".length();
        offsetEnd = offsetStart + 2;
        lenVal = TlvUtils.hexToBytes(builder.substring(offsetStart, offsetEnd));
        val = lenVal[0] * 2;

        builder = builder.replace(offsetEnd, offsetEnd + val, CardEaseMobileUtils.padString("", 'F',
                val));

        offsetStart = builder.indexOf("DF8117") + "DF8117".length();
        offsetEnd = offsetStart + 2;
        lenVal = TlvUtils.hexToBytes(builder.substring(offsetStart, offsetEnd));
        val = lenVal[0] * 2;

        builder = builder.replace(offsetEnd, offsetEnd + val, CardEaseMobileUtils.padString("", '0',
                val));

        result = builder.toString();

        return result;
    }

    /**
     * Builds request blocks for each template of the TLV resource.
     *
     * @param lines       resource lines
     * @param countryCode initial block prefix
     * @param result      unused
     * @return request blocks for each template of the resource
     */
    private static ArrayList<String> flattenTemplate(String[] lines, String countryCode,
                                                     String result) {
        StringBuilder builder = new StringBuilder("");
        ArrayList<String> blocks = new ArrayList<>();

        for (String line : lines) {
            if (line.length() == 0 || line.charAt(0) == '#')
                continue;

            if (line.charAt(0) == '-') {
                // Splits on single whitespace characters, so the prefix token must follow the
                // dashes after exactly one space.
                String[] tokens = line.trim().split("\\s");

                // A bare marker closes the block but keeps the current prefix.
                if (tokens.length == 1 && builder.length() > 0) {
                    builder.insert(0, encodeLength(builder.toString()));
                    builder.insert(0, countryCode);

                    blocks.add(builder.toString());
                    builder.setLength(0);
                } else {
                    if (builder.length() > 0) {
                        builder.insert(0, encodeLength(builder.toString()));
                        builder.insert(0, countryCode);

                        blocks.add(builder.toString());
                        builder.setLength(0);
                    }

                    // The marker's second token is the prefix for the blocks that follow; the
                    // block just closed used the previous one.
                    if (tokens.length > 1)
                        countryCode = tokens[1];
                }
            } else {
                String[] tlvEntry = line.split("\\s+");

                String name = tlvEntry[0];

                // VERSION lines are not emitted as fields; buildConfigText reads them separately.
                if (name.toUpperCase().equals("VERSION"))
                    continue;

                StringBuilder valueBuilder = new StringBuilder();

                // Value tokens are joined without spaces: "DF01 01 02" gives value 0102 and field
                // DF01020102.
                for (int i = 1; i < tlvEntry.length; i++) {
                    valueBuilder.append(tlvEntry[i]);
                }

                builder.append(name);
                builder.append(encodeLength(valueBuilder.toString()));
                builder.append(valueBuilder.toString());
            }
        }
        // The last block is always added, even when no field follows the last marker.
        builder.insert(0, encodeLength(builder.toString()));
        builder.insert(0, countryCode);

        blocks.add(builder.toString());

        return blocks;
    }


    /**
     * Creates a version header block in TLV form from a dotted version string.
     *
     * @param version dotted version string
     * @return version header in TLV form
     */
    private static String buildVersionPrefix(String version) {
        // Each dotted part becomes one byte in lowercase hex: "1.2.10" gives EA06CA0401020a. Parts
        // above 255 yield more than two digits.
        String header = "EA06CA04";
        String[] tmp = version.split("\\.");

        for (String part : tmp) {
            header += String.format("%02x", Integer.parseInt(part));
        }

        return header;
    }

    /**
     * Builds the length fields required for TLV encoded packets.
     *
     * @param source string to be encoded
     * @return length field string
     */
    private static String encodeLength(String source) {
        // The length counts bytes, at two hex digits each. BER forms: 100 bytes gives 64, 200
        // gives 81c8, 300 gives 82012c.
        int length = source.length() / 2;

        if (length < 128) {
            return String.format("%02x", length);
        } else if (length < 256) {
            return "81" + String.format("%02x", length);
        } else {
            return "82" + String.format("%04x", length);
        }
    }
}
