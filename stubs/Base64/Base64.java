/*
 * Stand-in for the public-domain Base64 coder that the card SDK carried in its own package
 * "Base64". Only the members the SDK calls; the coding itself is handed on to java.util.Base64.
 */
package Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class Base64 {

	/** Option for decode: leave gzip-compressed data compressed. */
	public static final int DONT_GUNZIP = 4;

	/** Decodes Base64 text, unzipping the result when it is gzip data. */
	public static byte[] decode(String s) throws IOException {
		return decode(s, 0);
	}

	/**
	 * Decodes Base64 text; white space is skipped. Text that is not Base64 throws IOException.
	 */
	public static byte[] decode(String s, int options) throws IOException {
		if (s == null) {
			throw new NullPointerException("Input string was null.");
		}
		byte[] bytes;
		try {
			bytes = java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new IOException("Bad Base64 input", e);
		}
		if ((options & DONT_GUNZIP) == 0 && bytes.length >= 2
				&& (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
			try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				bytes = out.toByteArray();
			} catch (IOException e) {
				// Not gzip after all: keep the decoded bytes.
			}
		}
		return bytes;
	}
}
