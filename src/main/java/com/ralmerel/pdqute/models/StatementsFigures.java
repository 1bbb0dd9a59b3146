/*
 * Carries one statement's figures as strings, filled from JSON by Parse, and passes them between
 * components as a Parcelable. writeToParcel and the private Parcel constructor must keep the same
 * order: transID, date, time and amount, then mDate as epoch milliseconds. Parse never sets mDate,
 * so it stays null unless assigned directly.
 */
package com.ralmerel.pdqute.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class StatementsFigures implements Parcelable {

	private static final long	serialVersionUID	= 669874L;

	public String transID;

	public String date;

	public String time;

	public String amount;

	public Date mDate;

	public StatementsFigures() {
		super();
	}

	public void Parse(JSONObject result) {
		if (result != null) {
			// Any JSON error is swallowed. Keys read before the failing one keep their new values,
			// and the rest keep their old ones.
			try {
				if (result.has("transID"))
					transID = result.getString("transID");

				if (result.has("date"))
					date = result.getString("date");

				if (result.has("time"))
					time = result.getString("time");

				if (result.has("amount"))
					amount = result.getString("amount");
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

		dest.writeString(transID);
		dest.writeString(date);
		dest.writeString(time);
		dest.writeString(amount);

		// A null mDate is written as -1, which the reading constructor maps back to null.
		dest.writeLong(mDate != null ? mDate.getTime() : -1L);
	}

	private StatementsFigures(Parcel parcelIn) {
		super();

		transID = parcelIn.readString();
		date = parcelIn.readString();
		time = parcelIn.readString();
		amount = parcelIn.readString();

		long tmpMDate = parcelIn.readLong();
		mDate = (tmpMDate == -1 ? null : new Date(tmpMDate));
	}

	public static final Parcelable.Creator<StatementsFigures> CREATOR
		= new Parcelable.Creator<StatementsFigures>() {
		public StatementsFigures createFromParcel(Parcel in) {
			return new StatementsFigures(in);
		}

		public StatementsFigures[] newArray(int size) {
			return new StatementsFigures[size];
		}
	};
}
