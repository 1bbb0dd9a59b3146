/*
 * Describes one outlet as returned inside an outlets list. The Reply constructor calls Parse,
 * which copies id, name, readable id and last-update text from the flat JSON object. Unlike the
 * other Reply subclasses here, Parse does not check the status, so fields are read even when an
 * element carries no status key. The four strings also travel through a Parcel in a fixed order.
 */
package com.ralmerel.pdqute.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class Outlet extends Reply implements Parcelable {
    public Outlet(JSONObject json) throws Exception {
        super(json);
    }

    // properties
    public String outlet_id;
    public String outlet_name;
    public String outlet_id_readable;
    public String latest_update;

    /**
     * The fields have no initializers, so the values Parse sets inside the superclass constructor
     * are not overwritten afterwards.
     */
    @Override
    public void Parse() throws Exception {
        super.Parse();
        JSONObject json = getJson();
        if (json != null) {
            if (json.has("outlet_id"))
                outlet_id = json.getString("outlet_id");
            if (json.has("outlet_name"))
                outlet_name = json.getString("outlet_name");
            if (json.has("outlet_id_readable"))
                outlet_id_readable = json.getString("outlet_id_readable");
            if (json.has("latest_update"))
                latest_update = json.getString("latest_update");
        }
    }

    // implements write to parcel and creator
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes only the four strings; the JSON, status and error fields are not parcelled.
        out.writeString(outlet_id);
        out.writeString(outlet_name);
        out.writeString(outlet_id_readable);
        out.writeString(latest_update);
    }

    public static final Parcelable.Creator<Outlet> CREATOR = new Parcelable.Creator<Outlet>() {
        public Outlet createFromParcel(Parcel in) {
            return new Outlet(in);
        }

        public Outlet[] newArray(int size) {
            return new Outlet[size];
        }
    };

    /**
     * Runs the Reply no-argument constructor, so Parse is not called, mJson stays null and mStatus
     * stays false; the strings are read back in the order writeToParcel wrote them.
     */
    protected Outlet(Parcel in) {
        outlet_id = in.readString();
        outlet_name = in.readString();
        outlet_id_readable = in.readString();
        latest_update = in.readString();
    }
}
