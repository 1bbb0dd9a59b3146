package com.ralmerel.pdqute.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SignatureMono implements Parcelable  {

	public byte[] mData;

	public int mW;

	public int mH;

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<SignatureMono> CREATOR = new Creator<SignatureMono>() {
		@Override
		public SignatureMono createFromParcel(Parcel source) {
			return new SignatureMono(source);
		}

		@Override
		public SignatureMono[] newArray(int size) {
			return new SignatureMono[size];
		}
	};

	public SignatureMono() {
		super();

	}

	/**
	 * Writes the length, then the bytes only when there are any, then width and height. The Parcel
	 * constructor reads in this same order, so both must change together.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// A null buffer is replaced here by an empty one, so mData is never null after writing.
		if (mData == null) {
			// create empty byte buffer
			mData = new byte[0];
		}
		// write how much data is going to be written to buffer
		dest.writeInt(mData.length);
		// write only if there is any data
		if (mData.length > 0) {
			dest.writeByteArray(mData);
		}

		dest.writeInt(mW);
		dest.writeInt(mH);
	}

	protected SignatureMono(Parcel parcelIn) {
		super();

		// read how much data is in buffer
		int lenData = parcelIn.readInt();

		// A length of zero leaves mData null and skips the array read, matching the writer.
		if (lenData > 0) {
			// allocate new byte buffer
			mData = new byte[lenData];
			// if it was allocated read data into array
			if (mData != null && mData.length == lenData) {
				parcelIn.readByteArray(mData);
			}
		}

		mW = parcelIn.readInt();
		mH = parcelIn.readInt();
	}
}
