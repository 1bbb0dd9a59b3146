package com.tellalix.cardeasemobile;

/**
 * The card scheme of a transaction, by its numeric scheme id; unknown ids are OTHER.
 */
public enum CardSchemeIdEnum {
	OTHER(0),
	VISA(1),
	MASTERCARD(2),
	MAESTRO(3);

	private final int code;

	CardSchemeIdEnum(int code) {
		this.code = code;
	}

	public static CardSchemeIdEnum fromCode(int code) {
		for (CardSchemeIdEnum id : values()) {
			if (id.code == code) {
				return id;
			}
		}
		return OTHER;
	}
}
