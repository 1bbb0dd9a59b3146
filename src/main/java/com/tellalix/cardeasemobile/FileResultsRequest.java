/*
 * Reports a success or failure result for each file in an ipsek-result request. Each File element
 * carries the file's name, the reference that was looked up by that name in the earlier
 * FileResults, and the result.
 */
package com.tellalix.cardeasemobile;

import android.content.Context;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;
import java.util.HashMap;

class FileResultsRequest extends BaseTmsRequest
{
	private HashMap<String, Boolean> fileResults;
	private FileResults fileReferences;


	FileResultsRequest(CardEaseMobileProperties properties, String mobileTid, Context context, 
			FileResults fileReferences, HashMap<String, Boolean> fileResults)
	{
		super(properties, mobileTid, context);

		this.fileResults = fileResults;
		this.fileReferences = fileReferences;
	}

    @Override
    protected void writeBody(XMLWriter xml) throws IOException {
        // A null result map produces an empty body with no Files element.
        if (fileResults == null) {
            return;
        }

        xml.writeStartElement("Files");

        // HashMap iteration order is unspecified, so the order of the File elements can vary
        // between runs.
        for (String fileName : fileResults.keySet()) {
            boolean result = fileResults.get(fileName);
            String reference = (String) fileReferences.getResults().get(fileName);
            xml.writeStartElement("File");
            xml.writeAttributeString("name", fileName);
            xml.writeAttributeString("reference", reference);
            xml.writeAttributeString("result", result ? "success" : "failed");
            xml.writeEndElement();//File
        }

        xml.writeEndElement();
    }

    @Override
    protected String getRequestType() {
        return "ipsek-result";
    }
}
