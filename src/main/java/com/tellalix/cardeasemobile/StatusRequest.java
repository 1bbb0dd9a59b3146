/*
 * Status request: getRequestType gives "status" and the body is empty, so the XML holds only the
 * shared header and footer from BaseTmsRequest.
 */
package com.tellalix.cardeasemobile;

import android.content.Context;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;

class StatusRequest extends BaseTmsRequest {
    
    StatusRequest(CardEaseMobileProperties cardEaseMobileProperties, String revision, Context context) {
        super(cardEaseMobileProperties, revision, context);
    }

    @Override
    protected String getRequestType() {
        return "status";
    }

    @Override
    protected void writeBody(XMLWriter writer) throws IOException {}
}
