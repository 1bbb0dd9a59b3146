/*
 * Reads a response document whose File elements hold base64 content, each with a name and an
 * optional reference. The decoded bytes and the non-empty references go into two maps keyed by
 * name, which are wrapped in a FileResults. getResult returns null until parseStream has
 * succeeded.
 */
package com.tellalix.cardeasemobile;

import net.iharder.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class FileResponseReader extends ResponseParser
{
	protected FileResults result;

	@Override
	void parseStream(InputStream source) throws ConnectionException2 
	{
		Element root = parseDocument(source).getDocumentElement();

		if (root == null) {
			throw new ConnectionException2(CardEaseMobileErrorCode.ConnectionErrorCode.ResponseXmlNotFound);
		}

		HashMap<String, String> references = new HashMap<String, String>();
		HashMap<String, byte[]> files = new HashMap<String, byte[]>();

		NodeList nodes = root.getElementsByTagName("File");
		// A document with no File element at all is treated as an error, not as an empty result.
		if (nodes == null || nodes.getLength() == 0) {
			throw new ConnectionException2(CardEaseMobileErrorCode.ConnectionErrorCode.EmptyElementSet);
		}

		try {
			// getElementsByTagName matches File elements at any depth below the root, in document
			// order.
			for (int i = 0, n = nodes.getLength(); i < n; i++) {
				Node node = nodes.item(i);
				String name = getAttributeValue(node, "name");
				String reference = getAttributeValue(node, "reference");
				// Files with a missing or empty reference still have their bytes stored but get no
				// reference entry.
				if (reference != null && reference.length() > 0) {
					references.put(name, reference);
				}

				Node child = node.getFirstChild();
				String value = "";
				if (child != null) {
					// Only the first child node's value is used as the base64 text.
					value = child.getNodeValue();
				}

				try {
					byte[] b = Base64.decode(value);
					// Two File elements with the same name leave only the later one's bytes.
					files.put(name, b);
				} catch (IOException e) {
					throw new ConnectionException2(CardEaseMobileErrorCode.ConnectionErrorCode.UnableToDecodeElementValue);
				}
			}
		} catch (DOMException e) {
			throw new ConnectionException2(CardEaseMobileErrorCode.ConnectionErrorCode.ErrorParsingPropertiesXML);
		}

		this.result = new FileResults(references, files);
	}

	FileResults getResult()
	{
		return this.result;
	}
}
