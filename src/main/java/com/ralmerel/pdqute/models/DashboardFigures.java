/*
 * Holds one dashboard figure: a type label and an amount string, plus an optional resource id and
 * date. Parse fills type and amount from JSON. The Parcelable methods let the object pass between
 * Android components, writing and reading its fields in the same fixed order.
 */
package com.ralmerel.pdqute.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class DashboardFigures implements Parcelable {

    public DashboardFigures() {
    }

    public DashboardFigures(String type, String amount) {
        this.type = type;
        this.amount = amount;
    }

    public DashboardFigures(String type, String amount, int resID) {
        this.type = type;
        this.amount = amount;
        mRes = resID;
    }
    // properties
    public int mRes;
    public Date mDate;
    public String type;
    public String amount;

    /**
     * Absent keys leave the current values; any exception is swallowed, so fields read before the
     * failure keep their new values.
     */
    public void Parse(JSONObject json) {
        if (json != null) {
            try {
                if (json.has("type")) {
                    type = json.getString("type");
                }

                if (json.has("amount")) {
                    amount = json.getString("amount");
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
        out.writeString(type);
        out.writeString(amount);
        // A null date is written as -1, and the parcel constructor maps -1 back to null.
        out.writeLong(mDate != null ? mDate.getTime() : -1);
    }

    public static final Parcelable.Creator<DashboardFigures> CREATOR = new Parcelable.Creator<DashboardFigures>() {
        public DashboardFigures createFromParcel(Parcel in) {
            return new DashboardFigures(in);
        }

        public DashboardFigures[] newArray(int size) {
            return new DashboardFigures[size];
        }
    };

    /**
     * Reads must follow the write order: type, amount, then the date millis. mRes is not written,
     * so after a round trip it is 0.
     */
    private DashboardFigures(Parcel in) {
        type = in.readString();
        amount = in.readString();
        long tmpMDate = in.readLong();
        mDate = tmpMDate == -1 ? null : new Date(tmpMDate);

    }
}
