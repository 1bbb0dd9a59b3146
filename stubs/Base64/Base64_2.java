/*
 * Stand-in for the second copy of the public-domain Base64 coder that the card SDK carried in its
 * package "Base64". Only the members the SDK calls; the coding is handed on to java.util.Base64.
 */
package Base64;

import java.io.FilterOutputStream;
import java.io.IOException;

public class Base64_2 {

	/** Decodes Base64 text (white space skipped, gzip data unzipped). */
	public static byte[] decode(String s) throws IOException {
		return Base64.decode(s);
	}

	/** Encodes bytes as Base64 text on one line. */
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/** Writes what it is given as Base64 text to the stream below; close writes the padding. */
	public static class OutputStream extends FilterOutputStream {

		public OutputStream(java.io.OutputStream out) {
			super(java.util.Base64.getEncoder().wrap(out));
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
		}
	}
}
