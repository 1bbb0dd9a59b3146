/*
 * Holds a card hash string with its scope and source and carries it between Android components as
 * a Parcelable. writeToParcel writes the value, then the scope, then the source, and the private
 * Parcel constructor reads them back in that same order, so the two must change together. CREATOR
 * is what Android calls to rebuild one.
 */
package com.tellalix.cardeasemobile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A hash of the card used in a transaction, with where it applies and where it came from.
 */
public class CardHash implements Parcelable {

	public enum Scope {
		Platform
	}

	public enum Source {
		Platform
	}

	private final String value;
	private final Scope scope;
	private final Source source;

	public CardHash(String value, Scope scope, Source source) {
		this.value = value;
		this.scope = scope;
		this.source = source;
	}

	private CardHash(Parcel src) {
		value = src.readString();
		// readSerializable returns an Object, so these casts only work while writeToParcel keeps
		// writing the enum constants in this order.
		scope = (Scope) src.readSerializable();
		source = (Source) src.readSerializable();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(value);
		out.writeSerializable(scope);
		out.writeSerializable(source);
	}

	public static final Parcelable.Creator<CardHash> CREATOR = new Parcelable.Creator<CardHash>() {
		@Override
		public CardHash createFromParcel(Parcel src) {
			return new CardHash(src);
		}

		@Override
		public CardHash[] newArray(int size) {
			return new CardHash[size];
		}
	};
}
