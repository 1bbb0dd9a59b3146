/*
 * List-row model for an outlet, with name, id and last-update text plus an optional date. Parse
 * copies the three strings from a JSON object whose keys are camelCase, unlike the snake_case keys
 * Outlet reads. The Parcelable methods write and read the fields in one fixed order so the item
 * can pass between Android components.
 */
package com.ralmerel.pdqute.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class OutletItem implements Parcelable {

    public OutletItem() {
    }

    // properties
    public Date mDate;
    public String outletName;
    public String outletID;
    public String outletLastUpdate;


    /**
     * Missing keys leave fields untouched, and any exception is swallowed after the fields already
     * read are set.
     */
    public void Parse(JSONObject json) {
        if (json != null) {
            try {
                if (json.has("outletName")) {
                    outletName = json.getString("outletName");
                }

                if (json.has("outletID")) {
                    outletID = json.getString("outletID");
                }

                if (json.has("outletLastUpdate")) {
                    outletLastUpdate = json.getString("outletLastUpdate");
                }

            } catch (Exception ex) {
            }
        }
    }

    @Override
    public int describeContents() {
        return 669874;
    }

    // implements write to parcel and creator

    @Override
    public void writeToParcel(Parcel out, int flags) {

        out.writeString(outletName);
        out.writeString(outletID);
        out.writeString(outletLastUpdate);
        // A null date travels as -1, which the parcel constructor turns back into null.
        out.writeLong(mDate != null ? mDate.getTime() : -1);
    }

    public static final Parcelable.Creator<OutletItem> CREATOR = new Parcelable.Creator<OutletItem>() {
        public OutletItem createFromParcel(Parcel in) {
            return new OutletItem(in);
        }

        public OutletItem[] newArray(int size) {
            return new OutletItem[size];
        }
    };

    /**
     * Must read name, id, last update and date millis in exactly the order writeToParcel writes
     * them.
     */
    private OutletItem(Parcel in) {
        outletName = in.readString();
        outletID = in.readString();
        outletLastUpdate = in.readString();
        long tmpMDate = in.readLong();
        mDate = tmpMDate == -1 ? null : new Date(tmpMDate);

    }
}
