package com.tellalix.cardeasemobile;

/**
 * A card scheme told from a scheme code, an EMV application identifier or the leading digits of
 * a card number. The codes are those of CardSchemeIdEnum. Each lookup gives null for a scheme it
 * doesn't know.
 */
public enum CardSchemeID {
	Visa(1),
	MasterCard(2),
	Maestro(3);

	private final int code;

	CardSchemeID(int code) {
		this.code = code;
	}

	public int getCardSchemeID() {
		return code;
	}

	static CardSchemeID fromCode(int code) {
		for (CardSchemeID id : values()) {
			if (id.code == code) {
				return id;
			}
		}
		return null;
	}

	/**
	 * By the registered application provider of an upper-case AID; Maestro's application is
	 * told apart from the rest of its provider's.
	 */
	static CardSchemeID fromAid(String aid) {
		if (aid.startsWith("A000000003")) {
			return Visa;
		} else if (aid.startsWith("A0000000043060")) {
			return Maestro;
		} else if (aid.startsWith("A000000004")) {
			return MasterCard;
		}
		return null;
	}

	/**
	 * By the first six digits of a card number.
	 */
	static CardSchemeID fromBin(String bin) {
		if (!bin.matches("\\d{6}")) {
			return null;
		}
		int two = Integer.parseInt(bin.substring(0, 2));
		int four = Integer.parseInt(bin.substring(0, 4));
		if (bin.charAt(0) == '4') {
			return Visa;
		} else if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
			return MasterCard;
		} else if (two == 50 || (two >= 56 && two <= 58) || two == 63 || two == 67) {
			return Maestro;
		}
		return null;
	}

	/**
	 * By a card number, masked or not, whose first six digits are shown.
	 */
	static CardSchemeID fromPan(String pan) {
		if (pan == null || pan.length() < 6) {
			return null;
		}
		return fromBin(pan.substring(0, 6));
	}

	static CardSchemeID parse(String pan) {
		return fromPan(pan);
	}
}
