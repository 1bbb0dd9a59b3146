package com.tellalix.cardeasemobile;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.TransactionErrorCode;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Checks and conversions shared by the SDK. Amounts are whole minor units ("1000" is 10.00 in a
 * currency with two decimals); card dates are YYMM or YYMMDD.
 */
class CardEaseMobileUtils {

	/** An amount has at most 12 digits, the size of the EMV amount field. */
	private static final int MAX_AMOUNT_DIGITS = 12;
	private static final int MAX_REFERENCE_LENGTH = 50;

	private CardEaseMobileUtils() {
	}

	/** True when every character is a decimal digit; "" counts as numeric. */
	static boolean isNumeric(String s) {
		return s != null && s.matches("[0-9]*");
	}

	/** True when every character is a hex digit; "" counts as hex. */
	static boolean isHex(String s) {
		return s != null && s.matches("[0-9A-Fa-f]*");
	}

	/** Hex digits in whole bytes (an even count). */
	static boolean isHexString(String s) {
		return isHex(s) && s.length() % 2 == 0;
	}

	static boolean isAlpha(String s) {
		return s != null && s.matches("[A-Za-z]*");
	}

	static boolean isAlphanumeric(String s) {
		return s != null && s.matches("[A-Za-z0-9]*");
	}

	/** Printable ASCII only, space included. */
	static boolean isPrintable(String s) {
		return s != null && s.matches("[\\x20-\\x7E]*");
	}

	/** Whole units with an optional decimal part, such as "250" or "250.00". */
	static boolean isAmount(String s) {
		return s != null && s.matches("[0-9]+(\\.[0-9]+)?");
	}

	static boolean isEmptyValue(String s) {
		return s == null || s.trim().length() == 0;
	}

	static boolean isValidEmailAddress(String s) {
		return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");
	}

	/** An optional '+' and 5 to 15 digits. */
	static boolean isValidPhoneNumber(String s) {
		return s != null && s.matches("\\+?[0-9]{5,15}");
	}

	static boolean isValidPassword(String s) {
		return s != null && s.length() > 0 && isPrintable(s);
	}

	/** A CardEase terminal ID is eight digits. */
	static boolean isValidTerminalID(String s) {
		return s != null && s.matches("[0-9]{8}");
	}

	/** A transaction key is sixteen letters and digits. */
	static boolean isValidTransactionKey(String s) {
		return s != null && s.matches("[A-Za-z0-9]{16}");
	}

	/** A version number part: one or more digits. */
	static boolean isValidVersion(String s) {
		return s != null && s.length() > 0 && isNumeric(s);
	}

	/**
	 * A transaction amount: present (AmountMissing), digits only (AmountInvalid), at most 12
	 * digits (AmountTooLarge) and above zero (AmountTooSmall).
	 */
	static void validateAmount(String amount) throws TransactionException {
		validateAmount(amount, true);
	}

	/** A gratuity follows the amount rules, but may be zero unless mustBePositive. */
	static void validateTipAmount(String tip, boolean mustBePositive) throws TransactionException {
		validateAmount(tip, mustBePositive);
	}

	private static void validateAmount(String amount, boolean mustBePositive) throws TransactionException {
		if (amount == null || amount.length() == 0)
			throw new TransactionException(TransactionErrorCode.AmountMissing);
		if (!isNumeric(amount))
			throw new TransactionException(TransactionErrorCode.AmountInvalid);
		String digits = amount.replaceFirst("^0+", "");
		if (digits.length() > MAX_AMOUNT_DIGITS)
			throw new TransactionException(TransactionErrorCode.AmountTooLarge);
		if (mustBePositive && digits.length() == 0)
			throw new TransactionException(TransactionErrorCode.AmountTooSmall);
	}

	/** The merchant's reference: printable and at most 50 characters. */
	static void validateReference(String reference, String method) {
		if (!isPrintable(reference) || reference.length() > MAX_REFERENCE_LENGTH)
			throw new IllegalArgumentException("CardEaseMobile::" + method + " reference has an invalid format.");
	}

	static void validateOperatorId(String operatorId, String method) {
		if (operatorId == null || operatorId.length() == 0)
			throw new IllegalArgumentException("CardEaseMobile::" + method + " operatorId may not be null.");
	}

	/** The operator PIN given must be the configured one. */
	static void verifyOperatorPin(String entered, String stored) throws TransactionException {
		if (stored == null || !stored.equals(entered))
			throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
	}

	static void checkParameter(String value, String method) {
		if (value == null)
			throw new IllegalArgumentException("CardEaseMobile::" + method + " operatorPin may not be null.");
	}

	/** An authorisation code given by phone: one to six letters and digits. */
	static void validateVoiceReferralCode(String code) throws TransactionException {
		if (code == null || code.length() == 0 || code.length() > 6 || !isAlphanumeric(code))
			throw new TransactionException(TransactionErrorCode.InvalidData);
	}

	/**
	 * A card is valid from the start of its effective month (or day) to the end of its expiry
	 * month (or day). Dates are YYMM or YYMMDD; effective may be null.
	 */
	static void checkCardDates(String expiry, String effective) throws TransactionException {
		Calendar today = Calendar.getInstance();
		int now = (today.get(Calendar.YEAR) % 100) * 10000 + (today.get(Calendar.MONTH) + 1) * 100 + today.get(Calendar.DAY_OF_MONTH);
		int expiryDate = parseCardDate(expiry, 31);
		if (expiryDate < 0)
			throw new TransactionException(TransactionErrorCode.ExpiryDateInvalid);
		if (expiryDate < now)
			throw new TransactionException(TransactionErrorCode.ExpiredCard);
		if (effective != null) {
			int effectiveDate = parseCardDate(effective, 1);
			if (effectiveDate < 0)
				throw new TransactionException(TransactionErrorCode.StartDateInvalid);
			if (effectiveDate > now)
				throw new TransactionException(TransactionErrorCode.PreValidCard);
		}
	}

	/** YYMM[DD] as YYMMDD, the day defaulting to dayIfNone; -1 when malformed. */
	private static int parseCardDate(String date, int dayIfNone) {
		if (date == null || (date.length() != 4 && date.length() != 6) || !isNumeric(date))
			return -1;
		int month = Integer.parseInt(date.substring(2, 4));
		int day = date.length() == 6 ? Integer.parseInt(date.substring(4, 6)) : dayIfNone;
		if (month < 1 || month > 12 || day < 1 || day > 31)
			return -1;
		return Integer.parseInt(date.substring(0, 2)) * 10000 + month * 100 + day;
	}

	/**
	 * The YYMM after the field separator ('=' in text tracks, 'D' in hex track 2); null when the
	 * track has none.
	 */
	static String extractExpiryDate(String track) {
		if (track == null)
			return null;
		int separator = -1;
		for (int i = 0; i < track.length(); i++) {
			char c = track.charAt(i);
			if (c == '=' || c == 'D' || c == 'd') {
				separator = i;
				break;
			}
		}
		if (separator < 0 || separator + 5 > track.length())
			return null;
		String expiry = track.substring(separator + 1, separator + 5);
		return isNumeric(expiry) ? expiry : null;
	}

	/** Drops the 'F' padding and spaces that follow a PAN. */
	static String stripPadding(String pan) {
		return pan == null ? null : pan.replaceFirst("[Ff ]+$", "");
	}

	static String padLeft(String s, char c, int length) {
		StringBuilder builder = new StringBuilder();
		for (int i = s.length(); i < length; i++)
			builder.append(c);
		return builder.append(s).toString();
	}

	static String padString(String s, char c, int length) {
		StringBuilder builder = new StringBuilder(s);
		while (builder.length() < length)
			builder.append(c);
		return builder.toString();
	}

	static Currency findCurrency(String charCode, ArrayList<Currency> currencies) {
		if (charCode == null || currencies == null)
			return null;
		for (Currency currency : currencies) {
			if (charCode.equalsIgnoreCase(currency.getCharCode()))
				return currency;
		}
		return null;
	}

	static int parseInteger(String s) throws NumberParseException {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			throw new NumberParseException();
		}
	}

	/** "12.34" with exponent 2 gives 1234. */
	static int parseAmountMinor(String amount, int exponent) {
		return new BigDecimal(amount).movePointRight(exponent).min(BigDecimal.valueOf(Integer.MAX_VALUE)).intValue();
	}

	/** Closes c, if there is one, ignoring a failure to close. */
	static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}

	static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	/** "3030" gives "00". */
	static String hexToAscii(String hex) {
		StringBuilder builder = new StringBuilder();
		for (byte b : hexToBytes(hex))
			builder.append((char) (b & 0xff));
		return builder.toString();
	}
}
