/*
 * Carries one receipt line (its label, value and inclusion setting) and lets Android move it
 * between components as a Parcelable. writeToParcel and the private Parcel constructor must use
 * the same order, value then label then inclusion, or the fields come back swapped.
 */
package com.tellalix.cardeasemobile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>
 * A receipt field with its <i>label</i>, <i>value</i> and inclusion.
 * </p>
 *
 */
public class ReceiptField implements Parcelable {
    private String value;
    private String label;
    private ReceiptFieldInclusion inclusion;


    ReceiptField(String label, String value, ReceiptFieldInclusion inclusion)
    {
        this.label = label;
        this.value = value;
        this.inclusion = inclusion;
    }

    public String getValue()
    {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public ReceiptFieldInclusion getInclusion() {
        return inclusion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue records a type marker with each entry, so null strings survive the round
        // trip.
        dest.writeValue(value);
        dest.writeValue(label);
        // writeSerializable accepts only Serializable, so the inclusion type must stay
        // serializable for this and readSerializable to work.
        dest.writeSerializable(inclusion);
    }

    public static final Parcelable.Creator<ReceiptField> CREATOR =
            new Parcelable.Creator<ReceiptField>()
            {
                @Override
                public ReceiptField createFromParcel(Parcel source) {
                    return new ReceiptField(source);
                }

                @Override
                public ReceiptField[] newArray(int size) {
                    return new ReceiptField[size];
                }
            };

    private ReceiptField(Parcel source)
    {
        // Reads in exactly the order writeToParcel wrote, casting each value back to String.
        value = (String)source.readValue(String.class.getClassLoader());
        label = (String)source.readValue(String.class.getClassLoader());
        inclusion = (ReceiptFieldInclusion) source.readSerializable();
    }
}
