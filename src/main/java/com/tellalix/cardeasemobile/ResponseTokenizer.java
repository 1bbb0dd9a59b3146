package com.tellalix.cardeasemobile;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the records of a transaction history result: one record a line, its fields separated by
 * commas. A field in double quotes may hold commas, and a doubled quote stands for one. Blank lines
 * are skipped.
 */
class ResponseTokenizer {
	private final PushbackReader reader;

	ResponseTokenizer(Reader reader) {
		this.reader = new PushbackReader(reader);
	}

	/**
	 * @return the fields of the next record, or null when there is none
	 */
	String[] nextRecord() throws IOException {
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		boolean started = false;
		int c;
		while ((c = reader.read()) != -1) {
			if (quoted) {
				if (c != '"') {
					field.append((char) c);
				} else {
					int next = reader.read();
					if (next == '"') {
						field.append('"');
					} else {
						quoted = false;
						if (next != -1) {
							reader.unread(next);
						}
					}
				}
			} else if (c == '\n' || c == '\r') {
				if (started) {
					break;
				}
			} else {
				started = true;
				if (c == '"') {
					quoted = true;
				} else if (c == ',') {
					fields.add(field.toString());
					field.setLength(0);
				} else {
					field.append((char) c);
				}
			}
		}
		if (!started) {
			return null;
		}
		fields.add(field.toString());
		return fields.toArray(new String[fields.size()]);
	}
}
