/*
 * Model for one entry of a settings list: a display name and numeric id, with an optional icon
 * name and date. Parse copies name and icon from JSON. The Parcelable methods write and read name,
 * icon, date millis and id in the same fixed order so the item can pass between Android
 * components.
 */
package com.ralmerel.pdqute.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class SettingsItem implements Parcelable {

    public SettingsItem() {
    }

    public SettingsItem(String settingName, int id) {
        this.settingName = settingName;
        this.id = id;
    }

    // properties
    public int id;
    public Date mDate;
    public String settingName;
    public String settingIcon;


    /**
     * Absent keys leave the fields as they are, and exceptions are swallowed; id and mDate are
     * never set from JSON.
     */
    public void Parse(JSONObject json) {
        if (json != null) {
            try {
                if (json.has("settingName")) {
                    settingName = json.getString("settingName");
                }

                if (json.has("settingIcon")) {
                    settingIcon = json.getString("settingIcon");
                }

            } catch (Exception ex) {
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // implements write to parcel and creator

    @Override
    public void writeToParcel(Parcel out, int flags) {

        out.writeString(settingName);
        out.writeString(settingIcon);
        // A null date is sent as -1 and read back as null.
        out.writeLong(mDate != null ? mDate.getTime() : -1);
        out.writeInt(id);
    }

    public static final Creator<SettingsItem> CREATOR = new Creator<SettingsItem>() {
        public SettingsItem createFromParcel(Parcel in) {
            return new SettingsItem(in);
        }

        public SettingsItem[] newArray(int size) {
            return new SettingsItem[size];
        }
    };

    /**
     * Reads must mirror writeToParcel exactly; reading id before the date would mix up the values.
     */
    protected SettingsItem(Parcel in) {
        settingName = in.readString();
        settingIcon = in.readString();
        long tmpMDate = in.readLong();
        mDate = tmpMDate == -1 ? null : new Date(tmpMDate);
        id = in.readInt();
    }
}
