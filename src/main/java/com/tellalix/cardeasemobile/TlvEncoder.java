package com.tellalix.cardeasemobile;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Writes TlvNodes as BER-TLV bytes: the tag in as many bytes as it needs, a short or long form
 * length, then the value or the encoded children.
 */
class TlvEncoder {

	/** Elements with neither a value nor children are written only when includeEmpty is set. */
	static byte[] encode(ArrayList<TlvNode> nodes, boolean includeEmpty) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (TlvNode node : nodes) {
			byte[] content = node.value != null ? node.value : encode(node.children, includeEmpty);
			if (content.length == 0 && !includeEmpty) {
				continue;
			}
			for (int shift = 24; shift >= 0; shift -= 8) {
				if ((node.tag >>> shift) != 0 || shift == 0) {
					out.write(node.tag >>> shift);
				}
			}
			if (content.length < 0x80) {
				out.write(content.length);
			} else if (content.length <= 0xFF) {
				out.write(0x81);
				out.write(content.length);
			} else {
				out.write(0x82);
				out.write(content.length >>> 8);
				out.write(content.length);
			}
			out.write(content, 0, content.length);
		}
		return out.toByteArray();
	}

	static String toHex(byte[] data) {
		StringBuilder builder = new StringBuilder();
		for (byte b : data) {
			builder.append(String.format("%02x", b & 0xff));
		}
		return builder.toString();
	}
}
