/*
 * Writes the body of a TMS request of type config; the shared request framing comes from
 * BaseTmsRequest. For an incremental update the body is a level-0 Config element carrying the last
 * config update time. When a full update is required, or skipUpdate is set, nothing is written and
 * the body is empty.
 */
package com.tellalix.cardeasemobile;

import android.content.Context;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;

class ConfigRequest extends BaseTmsRequest
{
    private boolean skipUpdate;
    private TmsState configState;

    ConfigRequest(CardEaseMobileProperties properties, String revision, Context context,
                         TmsState configState, boolean skipUpdate)
    {
        super(properties, revision, context);

        this.skipUpdate = skipUpdate;
        this.configState = configState;
    }

    @Override
    protected void writeBody(XMLWriter xml) throws IOException {
        if (!configState.isRequireFullConfigUpdate() && !skipUpdate) {
            xml.writeStartElement("Config");
            xml.writeAttributeString("level", "0");

            xml.writeStartElement("LastUpdateUtc");
            xml.writeAttributeString("format", "yyyyMMddHHmmss");

            String lastUtcUpdate = configState.getLastConfigUpdateUtc();
            // If no update time is recorded, LastUpdateUtc is still written, with its format
            // attribute but no text.
            if (lastUtcUpdate != null) {
                xml.writeString(lastUtcUpdate);
            }

            xml.writeEndElement();//LastUpdateUtc

            xml.writeEndElement();//Config
        }
    }

    @Override
    protected String getRequestType() {
        return "config";
    }
}
