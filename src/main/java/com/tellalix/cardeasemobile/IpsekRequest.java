/*
 * Sends named files in an ipsek request as base64 text inside a Files element. Each file is held
 * as a list of Integer. Each value is cut to its low 8 bits by byteValue, so 255 becomes 0xFF and
 * 256 becomes 0x00.
 */
package com.tellalix.cardeasemobile;

import net.iharder.Base64;

import android.content.Context;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

class IpsekRequest extends BaseTmsRequest
{
	/**
	 * Package-private so that IsekRequest can encode the same map.
	 */
	HashMap<String, ArrayList<Integer>> fileData;
	
	IpsekRequest(CardEaseMobileProperties properties, String mobileTid, Context context, 
			HashMap<String, ArrayList<Integer>> fileData)
	{
		super(properties, mobileTid, context);
		this.fileData = fileData;
	}
	
	@Override
	protected void writeBody(XMLWriter xml) throws IOException {
		xml.writeStartElement("Files");

		// HashMap order is unspecified, so the File elements have no fixed order.
		for (String fileName : fileData.keySet()) {
			xml.writeStartElement("File");
			xml.writeAttributeString("name", fileName);
            ArrayList<Integer> fileArray = fileData.get(fileName);
            byte[] fileBytes = new byte[fileArray.size()];
            int index = 0;
            for(Integer i : fileArray){
               fileBytes[index++] = i.byteValue();
            }
            String base64Str = Base64.encodeBytes(fileBytes);
			xml.writeString(base64Str);
			xml.writeEndElement();
		}

		xml.writeEndElement();
	}

    @Override
    protected String getRequestType() {
        return "ipsek";
    }
}
