package com.tellalix.cardeasemobile;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Transaction utilities class for ISO and display date formats, validation code
 * generation, expiry checks of queued requests and queue limit checks.
 */
class TransactionUtils {
	/**
	 * Format used internally.
	 */
	private static final String ISO_FORMAT = "yyyy-MM-dd-HH-mm-ss";
	
	/**
	 * Format used for display.
	 */
	private static final String DISPLAY_FORMAT = "dd/MM/yyyy HH:mm:ss";
	
	/**
	 * Zone for dates (UTC)
	 */
	private static final TimeZone UTC_ZONE = TimeZone.getTimeZone("UTC");
	
	/**
	 * Locale for date formatting (US)
	 */
	private static final Locale US_LOCALE = Locale.US;

	/**
	 * Formats a date object into the DISPLAY date format.
	 * 
	 * @param aDate A {@link Date} to format into DISPLAY format.
	 * 
	 * @return The date string in DISPLAY format.
	 */
	static String formatDisplayDate(Date aDate) {
		Calendar cal = Calendar.getInstance(UTC_ZONE, US_LOCALE);
		cal.setTime(aDate);
		SimpleDateFormat f = new SimpleDateFormat (DISPLAY_FORMAT, US_LOCALE);
		f.setTimeZone(UTC_ZONE);
		return f.format(cal.getTime());
	}
	
	/**
	 * Formats a date instance into the internal {@link TransactionUtils#ISO_FORMAT}.
	 * 
	 * @param aDate A {@link Date} to convert into ISO format.
	 * 
	 * @return The date string in ISO format.
	 */
	static String formatIsoDate(Date aDate) {
		// UTC and the US locale give the same digits on any device. The fixed-width fields make
		// string order match time order.
		Calendar cal = Calendar.getInstance(UTC_ZONE, US_LOCALE);
		cal.setTime(aDate);
		SimpleDateFormat f = new SimpleDateFormat(ISO_FORMAT, US_LOCALE);
		f.setTimeZone(UTC_ZONE);
		return f.format(cal.getTime());
	}

	/**
	 * Parses a DISPLAY format string into a {@link Date} instance.
	 * 
	 * @param dateString The DISPLAY format string to convert into a {@link Date} instance. Must not be
	 * <code>null</code>.
	 * 
	 * @return A {@link Date} instance corresponding to the string.
	 * 
	 * @throws IllegalArgumentException if the parsing fails.
	 */
	static Date parseDisplayDate(String dateString) {
		try {
			SimpleDateFormat f = new SimpleDateFormat (DISPLAY_FORMAT, US_LOCALE);
			f.setTimeZone(UTC_ZONE);
			return f.parse(dateString);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Date string must be in \"dd/MM/yyyy HH:mm:ss\" format, could not parse: " + dateString, e);
		}
	}

	/**
	 * Parses an ISO format string into a {@link Date} instance.
	 * 
	 * @param dateString The ISO format string to convert into a {@link Date} instance. Must not be 
	 * <code>null</code>.
	 * 
	 * @return A {@link Date} instance corresponding to the string.
	 * 
	 * @throws IllegalArgumentException if the parsing fails.
	 */
	static Date parseIsoDate(String dateString) {
		try {
			SimpleDateFormat f = new SimpleDateFormat(ISO_FORMAT, US_LOCALE);
			f.setTimeZone(UTC_ZONE);
			return f.parse(dateString);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Date string must be in \"yyyy-MM-dd-HH-mm-ss\" format, could not parse: " + dateString, e);
		}
	}
	
	/**
	 * Converts a display date into ISO date string.
	 * 
	 * @param display A date string in display format.
	 * 
	 * @return A {@link String} that corresponds to the ISO equivalent of display.
	 */
	static String displayToIso(String display) {
		Date aDate = parseDisplayDate(display);
		String dest = formatIsoDate(aDate);
		return dest;
	}
	
	/**
	 * Converts an ISO date to the corresponding DISPLAY date string.
	 * 
	 * @param isoDate A {@link String} corresponding to an ISO date.

	 * @return A {@link String} that corresponds to the DISPLAY equivalent of isoDate.
	 */
	static String isoToDisplay(String isoDate) {
		Date aDate = parseIsoDate(isoDate);
		String dest = formatDisplayDate(aDate);
		return dest;
	}
	
	/**
	 * Builds the validation code from the sum of the MMSS of the ISO dateTime and the last
	 * 4 digits of the transaction reference, kept to 4 digits, followed by its Luhn check digit.
	 * 
	 * @param dateAndTime A {@link String} corresponding to an ISO dateTime.
	 * @param transactionReference A numeric {@link String} reference identifying the transaction.
	 * @param pan A {@link String} corresponding to the Principal Account Number. For cards starting with 34 or 37 only the last digit of the sum is kept.
	 * 
	 * @return A {@link String} that corresponds to the validation code.
	 */
	static String buildLuhnCode(String dateAndTime, String transactionReference, String pan) {
		String guard = "";
		// The reference must be numeric. Example: MMSS 4530 plus the last four digits 5678 gives
		// 10208, which is cut to "0208", and check digit 9 makes "02089". For a PAN starting with
		// 34 or 37 the result is "89".
		guard += Integer.parseInt(formatMinutesSeconds(dateAndTime)) + Integer.parseInt(transactionReference.length() > 4 ? transactionReference.substring(transactionReference.length() - 4) : transactionReference);
		//Ensure that guard code is always 4 digits
		if (guard.length() < 4) {
			while (guard.length() < 4) {
				guard = "0" + guard;
			}
		} else if (guard.length() > 4) {
			guard = guard.substring(guard.length() - 4);
		}
		String cd = luhnCheckDigit(guard);
		//Cards starting with 34 or 37 keep only the last digit before the check digit
		if (pan != null && pan.length() > 0 && (pan.startsWith("34") || pan.startsWith("37"))) {
			guard = guard.substring(guard.length() - 1) + cd;
		} else {
			guard += cd;
		}
		return guard;
	}
	
	/**
	 * Isolates the Luhn check digit manipulation.
	 * 
	 * @param number A {@link String} object that represents the value 
	 * that needs to have its check digit calculated.
	 * 
	 * @return The check digit for the sequence of digits in number.
	 */
	private static String luhnCheckDigit(String number) {
		int[] digits = toDigitArray(number);
		int processed;
		int check;
		// Doubling starts at the rightmost input digit, because the check digit is appended after
		// it. The digits of each doubled value are summed, so 8 becomes 16, which counts as 7.
		int i = digits.length - 1;
		int aggregate = 0;
		//The check digit doubles every other digit, starting from the last one
		while (i >= 0) {
			//Double the value of the digit
			processed = digits[i]*2;
			//Add each digit of the doubled value
			int[] twoDigits = toDigitArray("" + processed);
			for (int j=0; j<twoDigits.length; j++) {
				aggregate = aggregate + twoDigits[j];
			}
			//Adds the other digit to the aggregate
			if (i>0) {
				aggregate = aggregate + digits[i-1];
			}
			//Move on to next pair
			i = i - 2;
		}
		//Check the aggregate against 0 or 10
		if (aggregate % 10 == 0) {
			check = 0;
		} else {
			// This is the next multiple of ten minus the aggregate. For example, 11 gives 20 - 11
			// = 9.
			check = ((aggregate / 10) * 10) + 10 - aggregate;
		}
		return "" + check;
	}
	
	/**
	 * Converts a numeric string into an integer array. If the string is not a numeric
	 * string, then parsing fails. No error checking is performed.
	 * 
	 * @param aString A numeric {@link String} to convert to an array of integers.
	 * 
	 * @return An array of integers that corresponds to the supplied numeric string.
	 */
	private static int[] toDigitArray(String aString) {
		int[] digits = new int[aString.length()];
		for (int i=0; i<aString.length(); i++) {
			// Any non-digit character throws NumberFormatException.
			digits[i] = Integer.parseInt("" + aString.charAt(i));
		}
		return digits;
	}

	
	/**
	 * Returns the MMSS component of the supplied ISO date string.
	 * 
	 * @return The MMSS {@link String} component of the supplied ISO dateTime.
	 */
	private static String formatMinutesSeconds(String aDateTime) {
		Date aDate = parseIsoDate(aDateTime);
		Calendar cal = Calendar.getInstance(UTC_ZONE, US_LOCALE);
		cal.setTime(aDate);
		// "mmss" keeps only minutes and seconds, zero-padded. For example, 45 min 30 s gives
		// "4530".
		SimpleDateFormat f = new SimpleDateFormat("mmss", US_LOCALE);
		f.setTimeZone(UTC_ZONE);
		return f.format(cal.getTime());
	}

	/**
	 * Compares the supplied amount with the limit value.
	 * 
	 * @param amount A numeric string representing the amount.
	 * @param value The limit value that amount must be below.
	 * 
	 * @return <code>true</code> if <code>amount</code> is below <code>value</code>, <code>false</code> otherwise.
	 */
	static boolean isValueBelow(String amount, int value) {
		// The amount is parsed as long. A non-numeric string throws NumberFormatException.
		return (Long.parseLong(amount) < value);
	}

	/**
	 * Queue acceptance test for the age of the date and time. The age in seconds is compared
	 * against the request period in the current properties.
	 * 
	 * @param tx A {@link QueuedRequest} request to process. If <code>tx.getDateAndTime</code> returns null then an {@link IllegalArgumentException} is thrown.
	 * @return <code>true</code> if the date and time of tx is too old, <code>false</code> otherwise.
	 */
	static boolean isDateTimeExpired(QueuedRequest tx) {
		String dateAndTime = tx.getDateAndTime();
		if (dateAndTime == null) {
			throw new IllegalArgumentException("dateAndTime should not be null");
		}
		Date dt = parseIsoDate(dateAndTime);
		Date now = new Date();
		// Age is in whole seconds, truncated. The strict comparison means an age exactly equal to
		// the period has not expired. Deferred auth records use their own period.
		long diff = now.getTime() - dt.getTime();
		diff = diff / 1000;
		long max = CardEaseMobileProperties.fetch().getOfflineStorageLimit();
		if (tx instanceof OfflineTransactionRecord && ((OfflineTransactionRecord)tx).getAuthType() == OfflineTransactionRecord.AuthType.DEFERRED_AUTH) {
			max = CardEaseMobileProperties.fetch().getDeferredAuthRequestPeriod();
		}
		return diff > max;
	}
	
	/**
	 * Similar method to {@link TransactionUtils#isDateTimeExpired(QueuedRequest)} but
	 * checks the completed date against the decline retry period. 
	 * 
	 * @param tx A {@link QueuedRequest} request to process.
	 * 
	 * @return <code>true</code> if tx has no completed date or the retry period has passed, <code>false</code> otherwise.
	 */
	static boolean isCompletedDateExpired(QueuedRequest tx) {
		String completedDate = tx.getLastRetryDate();
		// With no completed date there is no hold-back, so the request can be sent.
		if (completedDate == null || completedDate.length() == 0) {
			return true;
		}
		Date dt = parseIsoDate(completedDate);
		Date now = new Date();
		long diff = now.getTime() - dt.getTime();
		diff = diff / 1000;
		long max = CardEaseMobileProperties.fetch().getOfflineRequestRetryPeriod();
		if (tx instanceof OfflineTransactionRecord && ((OfflineTransactionRecord)tx).getAuthType() == OfflineTransactionRecord.AuthType.DEFERRED_AUTH) {
			max = CardEaseMobileProperties.fetch().getDeferredAuthDeclineRetryPeriod();
		}
		return diff > max;
	}
	
	/**
	 * Checks the pending record count and pending amount limits of the public queue.
	 * A limit of -1 means no limit.
	 * 
	 * @param amount A {@link String} representing an amount.
	 * 
	 * @return <code>true</code> if the local storage system has room for one more transaction of the given amount. <code>false</code> otherwise.
	 * @throws StorageException
	 */
	static boolean hasRoomForRecords(String amount)
			throws StorageException {
		CardEaseMobileProperties props = CardEaseMobileProperties.fetch();
		PropertyDatabase db = PropertyDatabase.getInstance();
		int local;
		int maximum;
		//Check for local storage queue constraints
		maximum = props.getOfflineStoredRequestsLimit();
		local = db.countPendingRecords(OfflineTransactionRecord.Scope.PUBLIC);
		// A limit of -1 disables the check. Otherwise at least one free slot is needed, so limit
		// 10 with 10 pending gives false.
		if (maximum != -1 && (maximum - local) < 1) {
			return false;
		}	
		maximum = props.getOfflineAmountLimit();
		local = db.getPendingAmountTotal(OfflineTransactionRecord.Scope.PUBLIC);
		long amount_value = Long.parseLong(amount);
		// The amount must fit in what remains. With limit 5000 and 4000 pending, 1000 fits and
		// 1001 does not.
		if (maximum != -1 && (maximum - local) < amount_value) {
			return false;
		}
		return true;
	}
	
	static boolean hasAlreadyVoidedError(TransactionResult2 tx) {
		// A null result or an empty error list gives false.
		if (tx != null && (tx.getTransactionErrors().size() > 0)) {
			for (CardEaseMobileErrorCode.TransactionErrorCode errorCode : tx.getTransactionErrors()) {
				// Matching is by numeric code, not by constant identity.
				if (errorCode.getCode() == CardEaseMobileErrorCode.TransactionErrorCode.TransactionAlreadyVoided.getCode()) {
					return true;
				}
			}
		}
		return false;
	}
	
	static boolean hasNotAllowedError(TransactionResult2 tx) {
		if (tx != null && (tx.getTransactionErrors().size() > 0)) {
			for (CardEaseMobileErrorCode.TransactionErrorCode errorCode : tx.getTransactionErrors()) {
				if (errorCode == CardEaseMobileErrorCode.TransactionErrorCode.NotAllowed) {
					return true;
				}
			}
		}
		return false;
	}
	
}
