/*
 * Base of the server reply models. The JSON constructor stores the object and calls Parse, which
 * reads status, error number, error message and display message. Subclasses override Parse, call
 * super.Parse() first, then read their own keys, mostly only when getStatus() is true.
 */
package com.ralmerel.pdqute.models;

import android.text.TextUtils;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class Reply extends Base {
    public static final String SHOW_MESSAGE = "60006";

    public Reply() {
    }

    public Reply(JSONObject json) throws Exception {
        mJson = json;
        // Parse is overridable and runs before the subclass constructor body and its field
        // initializers, so overrides must not rely on subclass fields already being initialized.
        Parse();
    }

    public void Parse() throws Exception {
        JSONObject json = getJson();
        if (json != null) {
            if (json.has("status"))
                mStatus = getValueB("status", json);
            if (json.has("error_number"))
                mErrorNumber = getValueS("error_number", json);
            if (json.has("error_msg"))
                mErrorMessage = getValueS("error_msg", json);
            if (json.has("message_display"))
                mMessage = getValueS("message_display", json);

        }
    }

    public boolean mStatus = false;
    public String mErrorNumber;
    public String mErrorMessage;
    public String mMessage;
    public JSONObject mJson;

    public boolean getStatus() {
        return mStatus;
    }

    public String getErrorNumber() {
        return mErrorNumber;
    }

    public String getMessage() {
        return mMessage;
    }

    public JSONObject getJson() {
        return mJson;
    }

    /**
     * True only for error number "00001" or "00000" together with a false status; a missing error
     * number gives false.
     */
    public boolean isInitializeError() {
        if (!TextUtils.isEmpty(mErrorNumber)) {
            if (mErrorNumber.equals("00001") && !getStatus())
                return true;
            if (mErrorNumber.equals("00000") && !getStatus())
                return true;
        }

        return false;
    }

}
