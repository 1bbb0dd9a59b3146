/*
 * Describes one support contact with a TYPE and a resource id, built by its constructors or partly
 * from JSON by Parse. Only supportName, supportNumber and mDate cross a Parcel. supportSubtitle,
 * supportEmail, supportWeb, mResId and mType are therefore null, 0 or null on an item recreated
 * through CREATOR. writeToParcel and the private constructor must keep the same order of writes
 * and reads.
 */
package com.ralmerel.pdqute.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class SupportItem implements Parcelable {

	public enum TYPE {
		NONE,
		PHONE,
		EMAIL,
		WEB;
	}

	private static final long	serialVersionUID	= 669874L;

	public String supportName;

	public String supportNumber;

	public String supportSubtitle;

	public String supportEmail;

	public String supportWeb;

	public int mResId;

	public TYPE mType;

	public Date mDate;

	public SupportItem() {
		super();
	}

	/**
	 * The single contact string fills email, number and web alike, so whichever field a TYPE leads
	 * a caller to read holds it; supportSubtitle stays null.
	 */
	public SupportItem(String supportName, String supportEmail, int mResId, TYPE type) {
		super();
		this.supportName = supportName;
		this.supportEmail = supportEmail;
		this.supportNumber = supportEmail;
		this.supportWeb = supportEmail;
		this.mResId = mResId;
		mType = type;
	}

	/**
	 * Here the contact string fills email and number, but supportWeb is left null.
	 */
	public SupportItem(String supportName, String supportSubtitle, String supportEmail, int mResId, TYPE type) {
		super();
		this.supportName = supportName;
		this.supportSubtitle = supportSubtitle;
		this.supportEmail = supportEmail;
		this.supportNumber = supportEmail;
		this.mResId = mResId;
		mType = type;
	}

	/**
	 * Only name and number are read. A JSON error is swallowed, keeping any value set before it.
	 */
	public void Parse(JSONObject result) {
		if (result != null) {
			try {
				if (result.has("supportName"))
					supportName = result.getString("supportName");

				if (result.has("supportNumber"))
					supportNumber = result.getString("supportNumber");
			}
			catch (Exception e) {
			}
		}
	}

	@Override
	public int describeContents() {
		return (int)serialVersionUID;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(supportName);
		dest.writeString(supportNumber);

		// A null mDate is written as -1, and the Parcel constructor turns -1 back into null.
		dest.writeLong(mDate != null ? mDate.getTime() : -1L);
	}

	private SupportItem(Parcel parcelIn) {
		super();

		supportName = parcelIn.readString();
		supportNumber = parcelIn.readString();

		long tmpMDate = parcelIn.readLong();
		mDate = (tmpMDate == -1 ? null : new Date(tmpMDate));
	}

	public static final Parcelable.Creator<SupportItem> CREATOR
		= new Parcelable.Creator<SupportItem>() {
		public SupportItem createFromParcel(Parcel in) {
			return new SupportItem(in);
		}

		public SupportItem[] newArray(int size) {
			return new SupportItem[size];
		}
	};
}
