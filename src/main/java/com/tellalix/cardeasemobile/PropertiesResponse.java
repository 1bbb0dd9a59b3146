/*
 * Reads a compressed properties response and pulls four named Property values out of it:
 * parseStream inflates and parses through the ResponseParser helpers, then walks every Property
 * element and stores the ones it recognises in fields read by the getters. The getters return null
 * for any property absent from the response, and parseStream has to run before them.
 */
package com.tellalix.cardeasemobile;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.ConnectionErrorCode;

class PropertiesResponse extends ResponseParser {
    private Date utc;
    private String terminalState;
    private String applicationState;
    private String configRequiredUtc;
    
    @Override
    void parseStream(InputStream tmsResponse) throws ConnectionException2 {
        Document xmlDocument = parseDocument(tmsResponse);
        
        final Element root = xmlDocument.getDocumentElement();
        if(root == null) throw new ConnectionException2(ConnectionErrorCode.ResponseXmlNotFound);
        
        // getElementsByTagName searches all descendants, so Property elements at any depth count,
        // in document order, and a later duplicate name overwrites an earlier one.
        final NodeList propertyNodes = root.getElementsByTagName("Property");
        if(propertyNodes == null || propertyNodes.getLength() == 0) throw new ConnectionException2(ConnectionErrorCode.EmptyElementSet);
        
        final int propertyCount = propertyNodes.getLength();
        
        for(int i = 0; i < propertyCount; i++) {
            try {
                final Node propertyNode = propertyNodes.item(i);
                
                final String name = getAttributeValue(propertyNode, "name");
                
                // Only the first child supplies the text; an element with no children gives an
                // empty string rather than null.
                final Node value = propertyNode.getFirstChild();
                String valueText = "";
                if (value != null) {
                    valueText = value.getNodeValue();
                }
                
                // Names other than these four are skipped without error.
                if(name.equals("ApplicationState")) {
                    applicationState = valueText;
                } else if(name.equals("ConfigRequiredUtc")) {
                    configRequiredUtc = valueText;
                } else if(name.equals("TerminalState")) {
                    terminalState = valueText;
                } else if(name.equals("Utc")) {
                    try {
                        // Utc is read as fourteen digits from year down to second, interpreted in
                        // UTC; text that fails to parse leaves utc as it was, which is null if it
                        // was never set.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        utc = dateFormat.parse(valueText);
                    } catch (ParseException ex) {                            
                    }
                }
            } catch(DOMException e) {
                throw new ConnectionException2(ConnectionErrorCode.ErrorParsingPropertiesXML);
                }
            }
        }

    Date getUtc() {
        return utc;
    }
    String getApplicationState() {
        return applicationState;
    }
    String getConfigRequiredUtc() {
        return configRequiredUtc;
    }
    String getTerminalState() {
        return terminalState;
    }
}
