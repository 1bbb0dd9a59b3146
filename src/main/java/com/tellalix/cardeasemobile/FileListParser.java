/*
 * Decodes a response whose File elements each carry a name attribute and base64 text into a map
 * from name to bytes, and stores it as a FileResults in the inherited result field. It fails with
 * a ConnectionException2 if the root is absent, if there are no File elements, if any element's
 * text will not decode, or if the DOM throws while the elements are walked.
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

class FileListParser extends FileResponseReader {
	
	@Override
	void parseStream(InputStream input) throws ConnectionException2 {
		Element rootNode = this.parseDocument(input).getDocumentElement();
		if (rootNode == null) {
			throw new ConnectionException2(
					CardEaseMobileErrorCode.ConnectionErrorCode.ResponseXmlNotFound);
		}

		// Keyed by the name attribute, so two File elements with the same name leave only the
		// later one's bytes.
		HashMap<String, byte[]> fileResults = new HashMap<String, byte[]>();

		NodeList fileNodes = rootNode.getElementsByTagName("File");
		if ((fileNodes == null) || (fileNodes.getLength() == 0)) {
			throw new ConnectionException2(CardEaseMobileErrorCode.ConnectionErrorCode.EmptyElementSet);
		}
		try {
			int size = fileNodes.getLength();
			for (int x = 0; x < size; ++x) {
				Node fileNode = fileNodes.item(x);
	
				String filename = this.getAttributeValue(fileNode, "name");
				Node firstChild = fileNode.getFirstChild();
				String base64Value = "";
				if (firstChild != null) {
					base64Value = firstChild.getNodeValue();
				}
	
				try {
					byte[] data = Base64.decode(base64Value);
					fileResults.put(filename, data);
				} catch (IOException e) {
					// One undecodable element fails the whole response, and the map built so far
					// is discarded.
					throw new ConnectionException2(CardEaseMobileErrorCode.ConnectionErrorCode.UnableToDecodeElementValue);
				}
			}
		} catch (DOMException e) {
			throw new ConnectionException2(
					CardEaseMobileErrorCode.ConnectionErrorCode.ErrorParsingPropertiesXML);
		}

		// Only the file map is supplied; the first FileResults argument stays null for this reply.
		result = new FileResults(null, fileResults);
	}
}
