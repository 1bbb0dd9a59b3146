/*
 * Builds a whole isek request document itself instead of only a body. writeBody emits the XML
 * declaration, the CardEaseTms root and a Request element holding the application, platform,
 * manufacturer, device, terminal credentials, PIN pad, files, and a Response element that asks for
 * application/x-deflate. writeRequestHeader and writeResponseFooter are overridden to do nothing,
 * so the base class adds no second header or response element. Files are encoded as in
 * IpsekRequest.
 */
package com.tellalix.cardeasemobile;

import net.iharder.Base64;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

class IsekRequest extends IpsekRequest
{
	IsekRequest(CardEaseMobileProperties properties, String mobileTid, Context context, 
			HashMap<String, ArrayList<Integer>> fileData)
	{
		super(properties, mobileTid, context, fileData);
	}
	
	@Override
	protected void writeBody(XMLWriter xml) throws IOException {
		// The full document starts here because the header and footer hooks below are empty.
		xml.writeStartDocument();

		xml.writeStartElement("CardEaseTms");
		xml.writeAttributeString("version", "1.0.0");

		xml.writeStartElement("Request");
		xml.writeAttributeString("type", "isek");

		// Write application info
		xml.writeStartElement("Application");
		xml.writeAttributeString("version", CardEaseMobileProperties.getSoftwareVersion());
		xml.writeAttributeString("revision", this.revision);
		xml.writeString(CardEaseMobileProperties.getSoftwareName());
		xml.writeEndElement();//Application

        String platformVersion = android.os.Build.VERSION.RELEASE;
        xml.writeStartElement("Platform");
        xml.writeAttributeString("version", platformVersion);
        xml.writeString("Android");
        xml.writeEndElement();//Platform

		xml.writeElementString("Manufacturer", Build.MANUFACTURER);

		xml.writeStartElement("Device");
		// Check to see if device has phone capability
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            try {
                TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String deviceId = telManager.getDeviceId();//returns null if couldn't be read
                if (deviceId != null) {
                    xml.writeAttributeString("id", deviceId);
                }
            } catch (SecurityException e) {

            }
		}
        // The model name is written as the Device text whether or not an id attribute was added.
        xml.writeString(Build.MODEL);
		xml.writeEndElement();//Device

		// Write terminal details
		xml.writeStartElement("Terminal");		
		xml.writeAttributeString("format", "cardease");
		xml.writeElementString("TerminalId", properties.getActiveTerminalId());
		xml.writeElementString("TransactionKey", properties.getActiveTransactionKey());
		xml.writeEndElement();//Terminal
		
		xml.writeStartElement("PinPad");
		xml.writeAttributeString("version", properties.getKernelVersionOnPinpad());
		xml.writeString(properties.getPinPadName());
		xml.writeEndElement();//PinPad

        xml.writeStartElement("Files");

        for (String fileName : fileData.keySet()) {
            xml.writeStartElement("File");
            xml.writeAttributeString("name", fileName);
            ArrayList<Integer> fileArray = fileData.get(fileName);
            byte[] fileBytes = new byte[fileArray.size()];
            int index = 0;
            // byteValue keeps only the low 8 bits of each Integer, as in IpsekRequest.
            for(Integer i : fileArray){
                fileBytes[index++] = i.byteValue();
            }
            String base64Str = Base64.encodeBytes(fileBytes);
            xml.writeString(base64Str);
            xml.writeEndElement();//File
        }

        xml.writeEndElement();//Files

        // Asks for a deflate-encoded response; a raw-deflate body like this is what
        // ResponseFileReader inflates.
        xml.writeStartElement("Response");
        xml.writeAttributeString("type", "application/x-deflate");
        xml.writeEndElement();

        xml.writeEndElement();//Request
        xml.writeEndElement();//CardeaseTMS
	}

    @Override
    protected String getRequestType() {
        return "isek";
    }

    //override to not write a request header
    @Override
    protected void writeRequestHeader(XMLWriter xml) { }
    //override to not write a response footer (ie: not to write a response element)
    @Override
    protected void writeResponseFooter(XMLWriter xml) { }
}
