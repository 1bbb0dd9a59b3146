/*
 * Extracts the result value and error code from a SOAP-style XML reply with a pull parser. parse
 * moves to the root element, then walks its Body for either
 * CallNameValueResponse/CallNameValueResult, stored in responseValue, or Error/Code, stored in
 * errorCode, skipping other elements whole. Fields are never reset, so a reused instance can keep
 * values from an earlier payload. The result is false only on malformed XML or a read error; a
 * well-formed reply with neither element returns true with both values null.
 */
package com.tellalix.cardeasemobile;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class XmlResponseParser {

	String errorCode = null;
	String responseValue = null;

	String getErrorCode() {
		return this.errorCode;
	}

	String getResponseValue() {
		return this.responseValue;
	}

	public boolean parse(String payload) {
		InputStream in = new ByteArrayInputStream(EncodingUtils.getBytes(
				payload, "UTF-8"));

		try {
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser take it from the XML declaration or its default.
			parser.setInput(in, null);
			parser.nextTag();
			parseEnvelope(parser);
		} catch (XmlPullParserException e) {
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return true;
	}

	private void parseEnvelope(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Each level reads events until the end tag of its own element; children are consumed by a
		// nested method or skipElement, so the end tag seen here is always this element's.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("Body")) {
				parseBody(parser);
			} else {
				skipElement(parser);
			}
		}
	}

	private void parseBody(XmlPullParser parser) throws XmlPullParserException, IOException {
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("CallNameValueResponse")) {
				parseNameValueResponse(parser);
			} else if (name.equals("Error")) {
				parseError(parser);
			} else {
				skipElement(parser);
			}
		}
	}

	private void parseNameValueResponse(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("CallNameValueResult")) {
				this.responseValue = readText(parser);
			} else {
				skipElement(parser);
			}

		}
	}

	private void parseError(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("Code")) {
				this.errorCode = readText(parser);
			} else {
				skipElement(parser);
			}
		}
	}

	/**
	 * Leaves the parser on the element's end tag both with text and when empty, where it returns
	 * "", so the caller's loop resumes after the element.
	 */
	private String readText(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	/**
	 * Counts depth to skip a whole subtree: for <a><b/></a> the depth goes 1, 2 at <b>, 1 at </b>,
	 * 0 at </a>, stopping on a's end tag.
	 */
	private void skipElement(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new XmlPullParserException("Badly formatted XML");
		}
		int elementDepth = 1;
		while (elementDepth != 0) {
			switch (parser.next()) {
			case XmlPullParser.START_TAG:
				elementDepth++;
				break;

			case XmlPullParser.END_TAG:
				elementDepth--;
				break;
			}
		}
	}
}
