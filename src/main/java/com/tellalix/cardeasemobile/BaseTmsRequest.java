/*
 * Builds the XML envelope for a terminal-management request: writeXml writes a header describing
 * the app, platform, device, terminal credentials and pin pad, then the subclass body, then a
 * footer naming the response type. Subclasses supply only getRequestType, which fills the Request
 * type attribute, and writeBody, which writes inside the still-open Request element. The
 * credentials are chosen once, in the constructor, from the live or test settings of the
 * properties passed in. Any IOException from the writer surfaces as a single ConnectionException2
 * code.
 */
package com.tellalix.cardeasemobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.tellalix.PointOfInteraction;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.ConnectionErrorCode;
import com.tellalix.internal.XMLWriter;

import java.io.IOException;

abstract class BaseTmsRequest implements XmlWritable {
    
    /**
     * Fixed at construction to the live or test terminal id and never re-read, so a change of mode
     * needs a new request object.
     */
    private String terminalId;
    private String transactionKey;
    private PointOfInteraction pointOfInteraction;
    
    protected String revision;
    protected Context context;
    protected CardEaseMobileProperties properties;

    BaseTmsRequest(CardEaseMobileProperties cardEaseMobileProperties, String revision, Context context) {
        this.properties = cardEaseMobileProperties;
        this.revision = revision;
        this.pointOfInteraction = cardEaseMobileProperties.getPointOfInteraction();
        this.context = context;

        // Live mode selects the live terminal id and transaction key pair, otherwise the test
        // pair, so the two values always come from the same mode.
        if(cardEaseMobileProperties.isLiveMode()) {
            this.terminalId = cardEaseMobileProperties.getLiveCardEaseTerminalId();
            this.transactionKey = cardEaseMobileProperties.getLiveTransactionKey();
        } else {
            this.terminalId = cardEaseMobileProperties.getTestCardEaseTerminalId();
            this.transactionKey = cardEaseMobileProperties.getTestTransactionKey();
        }

    }

    /**
     * Opens the document, the root element and the Request element, and leaves the last two open
     * for writeBody and writeResponseFooter; every child element it starts here it also closes.
     */
    protected void writeRequestHeader(XMLWriter writer) throws IOException {
        
        writer.writeStartDocument();
            writer.writeStartElement("CardEaseTms");
                writer.writeAttributeString("version", "2.0.0");
                writer.writeStartElement("Request");
                    writer.writeAttributeString("type", getRequestType());
                    writer.writeStartElement("Application");
                        writer.writeAttributeString("version", CardEaseMobileProperties.getSoftwareVersion());
                        writer.writeAttributeString("revision", revision);
                        writer.writeString(CardEaseMobileProperties.getSoftwareName());
                    writer.writeEndElement();
                    writer.writeStartElement("Platform");
                        writer.writeAttributeString("version", Build.VERSION.RELEASE);
                        writer.writeString("Android");
                    writer.writeEndElement();
                    writer.writeElementString("Manufacturer", Build.MANUFACTURER);
                    writer.writeStartElement("Device");
                    // The device id is only tried on hardware with telephony, and the id attribute
                    // is written before the model text so that it lands on the Device start tag.
                    PackageManager pm = context.getPackageManager();
                    if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
	                    try {
	                        // getDeviceId throws SecurityException when the app lacks phone-state
	                        // permission; the exception is swallowed so the Device element is
	                        // still written without an id, and a null id is likewise left out.
	                        final TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
	                        String deviceId = tm.getDeviceId();
	                        if (deviceId != null) {
	                        	writer.writeAttributeString("id", deviceId);
	                        }
	                    } catch (SecurityException e) {}
                    }
                        writer.writeString(android.os.Build.MODEL);
                    writer.writeEndElement();
                    // Terminal carries the credentials picked in the constructor as child
                    // elements.
                    writer.writeStartElement("Terminal");
                        writer.writeAttributeString("format", "cardease");        
                        writer.writeElementString("TerminalId", this.terminalId);
                        writer.writeElementString("TransactionKey", this.transactionKey);
                    writer.writeEndElement();    
                    writer.writeStartElement("PinPad");        
                    // Each pin pad attribute is written only when its value is non-null, so a
                    // missing point of interaction yields a bare PinPad element that still gets
                    // its text below.
                    if (pointOfInteraction != null) {
                        if(pointOfInteraction.getMake() != null) {
                            writer.writeAttributeString("make", pointOfInteraction.getMake());
                        }
                        if(pointOfInteraction.getModel() != null) {
                            writer.writeAttributeString("model", pointOfInteraction.getModel());
                        }
                        if(pointOfInteraction.getSerialNumber() != null) {
                            writer.writeAttributeString("serialNumber", pointOfInteraction.getSerialNumber());
                        }
                        if(pointOfInteraction.getFirmwareName() != null) {
                            writer.writeAttributeString("firmwareName", pointOfInteraction.getFirmwareName());
                        }
                        if(pointOfInteraction.getFirmwareVersion() != null) {
                            writer.writeAttributeString("firmwareVersion", pointOfInteraction.getFirmwareVersion());
                        }
                    }            
                    // The PinPad text is picked in this order: a pin pad name matching
                    // isDbpDevice, with "-Ctls-" added when contactless is enabled; then a pin
                    // pad name matching isMiuraDevice, giving make-model-firmwareName; otherwise
                    // the pin pad name as it stands.
                    if (DeviceNameMatcher.isDbpDevice(properties.getPinPadName())) {
                    	if (ConfigurationManager.INSTANCE.isContactlessEnabled()) {
                    		writer.writeString("Datecs-BluePad-50-Ctls-" + properties.getPinPadName());
                    	} else {
                    		writer.writeString("Datecs-BluePad-50-" + properties.getPinPadName());
                    	}
                    } else if (DeviceNameMatcher.isMiuraDevice(properties.getActivePinPadName())) {
    	                PointOfInteraction piOfInteraction = properties.getPointOfInteraction();
    	    			writer.writeString(piOfInteraction.getMake() + "-" + piOfInteraction.getModel() + "-" + piOfInteraction.getFirmwareName());
                    } else {
                        writer.writeString(properties.getActivePinPadName());
                    }
                    writer.writeEndElement();
    }
    
    /**
     * Despite its name it ends the request: it adds an empty Response element inside Request
     * announcing application/x-deflate, then the two remaining end calls close Request and the
     * root element opened by writeRequestHeader.
     */
    protected void writeResponseFooter(XMLWriter writer) throws IOException {
        writer.writeStartElement("Response");
            writer.writeAttributeString("type", "application/x-deflate");
        writer.writeEndElement();
        writer.writeEndElement();
        writer.writeEndElement();
    }

    protected abstract void writeBody(XMLWriter writer) throws IOException;
    
    protected abstract String getRequestType();

    /**
     * The order header, body, footer is what keeps the element nesting balanced, so a subclass
     * must close every element it opens in writeBody.
     */
    @Override
    public void writeXml(XMLWriter writer) throws ConnectionException2 {
        try {
            writeRequestHeader(writer);
            writeBody(writer);
            writeResponseFooter(writer);
        } catch (IOException e) {
            // The IOException detail is dropped, and callers see only UnableToWriteRequestXml.
            throw new ConnectionException2(ConnectionErrorCode.UnableToWriteRequestXml);
        }        
    }
}
