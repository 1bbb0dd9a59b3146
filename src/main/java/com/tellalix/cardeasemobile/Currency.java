package com.tellalix.cardeasemobile;

import java.io.Serializable;

/**
 * A currency the terminal accepts: ISO 4217 numeric and character codes, the number of minor
 * digits, and the symbol shown to the user.
 */
public class Currency implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String numericCode;
	private final String symbol;
	private final String charCode;
	private final int exponent;

	public Currency(String numericCode, String symbol, String charCode, int exponent) {
		this.numericCode = numericCode;
		this.symbol = symbol;
		this.charCode = charCode;
		this.exponent = exponent;
	}

	public String getNumericCode() {
		return numericCode;
	}

	public String getSymbol() {
		return symbol;
	}

	public String getCharCode() {
		return charCode;
	}

	public int getExponent() {
		return exponent;
	}
}
