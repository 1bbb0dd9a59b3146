/*
 * Holds a name and id pair that can be passed between Android components as a Parcelable or stored
 * through Java serialization. The id is taken from the "id" entry of an attribute map.
 * writeToParcel and the Parcel constructor must read and write name then id in the same order, or
 * the fields swap.
 */
package com.tellalix.cardeasemobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Object representing an identified item.
 * Encapsulates the Name and Id of the object.
 * 
 */
class IdentifiedItem implements Parcelable, Serializable  {
    
    private class Keys {
        static final String ID_KEY  = "id";
    }
    
    private static final long serialVersionUID = -1992015582666400103L;
    
    private String name;
    private String id;
    
    IdentifiedItem(String name, HashMap<String, String> attributes) {
        this.name = name;
        // Other map entries are dropped; a missing id key leaves id null.
        this.id = attributes.get(Keys.ID_KEY);
    }
    
    String getName() {
        return this.name;
    }
    
    String getId() {
        return this.id;
    }
    
    public int describeContents() {
        return 0;
    }
    
    IdentifiedItem(Parcel in) {
        this.name = in.readString();
        this.id = in.readString();
    }
    
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.name);
        out.writeString(this.id);
    }
    
    /**
     * Android looks up this static field by name to rebuild items from a parcel.
     */
    static final Parcelable.Creator<IdentifiedItem> CREATOR = new Parcelable.Creator<IdentifiedItem>() {
        @Override public IdentifiedItem createFromParcel(Parcel in) {
            return new IdentifiedItem(in);
        }
        @Override public IdentifiedItem[] newArray(int size) {
            return new IdentifiedItem[size];
        }
    };
}
