/*
 * Shared base for response classes: parseDocument turns a raw-deflate compressed stream into a DOM
 * Document, and the node helpers read tags and attributes from it. Subclasses implement
 * parseStream, which is where the stream gets consumed, and each failing stage maps to its own
 * ConnectionException2 code.
 */
package com.tellalix.cardeasemobile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.ConnectionErrorCode;

abstract class ResponseParser {
    
    /**
     * Returns the first descendant element with the tag, or null when there is none, because
     * item(0) on an empty list gives null.
     */
    protected Node findNodeByTag(String tag, Element rootNode) {
        if (rootNode.getElementsByTagName(tag) != null) {
            return rootNode.getElementsByTagName(tag).item(0);
        }
        return null;
    }

    /**
     * Null covers both a node with no attributes and one lacking this attribute, so callers must
     * check the result before using it.
     */
    protected String getAttributeValue(Node node, String attributeName) { 
        NamedNodeMap nnm = node.getAttributes();
        
        if (nnm == null || nnm.getLength() == 0) return null;
        
        Node attribNode = nnm.getNamedItem(attributeName);
        if (attribNode == null) return null;
        
        return attribNode.getNodeValue();
    }
    
    protected Document parseDocument(InputStream responseStream) throws ConnectionException2 {
        // The whole body is inflated into memory first; the String construction and getBytes both
        // use the platform default charset.
        String inflatedString = inflateToString(responseStream);
        
        ByteArrayInputStream inflatedStream 
        = new ByteArrayInputStream(inflatedString.getBytes());

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations so no external entities are resolved
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        DocumentBuilder builder;
        
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new ConnectionException2(ConnectionErrorCode.UnableToParseResponseXml);
        }            

        // Malformed XML maps to ErrorParsingResponseXml and read failures to
        // UnableToReadResponseXml, separate from the builder-creation code above.
        try {
            return builder.parse(inflatedStream);
        } catch (SAXException e) {
            throw new ConnectionException2(ConnectionErrorCode.ErrorParsingResponseXml);
        } catch (IOException e) {
            throw new ConnectionException2(ConnectionErrorCode.UnableToReadResponseXml);
        }
    }

    private String inflateToString(InputStream responseStream) throws ConnectionException2 {
        try {            
            final byte[] buf = new byte[1024];
            final ByteAccumulator accumulator = new ByteAccumulator();
            // Passing true selects raw deflate data with no zlib header or checksum, matching the
            // deflate response type that the request footer asks for.
            final Inflater inflater = new Inflater(true);
            final InflaterInputStream inflaterStream = new InflaterInputStream(responseStream, inflater);

            try {
                int bytesRead = -1;

                // Reads in 1024-byte chunks until read reports end of stream with -1; a
                // zero-length read also ends the loop.
                while ((bytesRead = inflaterStream.read(buf, 0, buf.length)) > 0) {
                    accumulator.append(buf, 0, bytesRead);
                }
            } finally {
                // An Inflater handed to InflaterInputStream is not released by close, so end()
                // frees it here; close also closes the underlying response stream, and both run
                // even when reading failed.
                inflater.end();
                inflaterStream.close();
            }

            return new String(accumulator.toByteArray());
        } catch (IOException e) {
            throw new ConnectionException2(ConnectionErrorCode.UnableToReadResponse);
        }
    }
    
    abstract void parseStream(InputStream tmsResponse) throws ConnectionException2;
}
