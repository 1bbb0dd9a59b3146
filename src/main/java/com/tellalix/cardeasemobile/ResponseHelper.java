package com.tellalix.cardeasemobile;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.SOAPErrorCode;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers for converting dates between the dd/MM/yyyy HH:mm:ss display format and the
 * yyyy-MM-dd-HH-mm-ss UTC format, validating date ranges, mapping SOAP errors and
 * notifying listeners.
 */
class ResponseHelper
{
	//region Constants (private)
	private static final String XML_DATE_PATTERN = "yyyy-MM-dd-HH-mm-ss";
	/**
	 * Both patterns are parsed and formatted in UTC with the US locale, so the device's own zone
	 * never shifts a value. The display form is day/month/year with a space before the time. The
	 * XML form is year-month-day-hour-minute-second, all joined by hyphens.
	 */
	private static final String DISPLAY_DATE_PATTERN = "dd/MM/yyyy HH:mm:ss";
	private static final TimeZone UTC_ZONE = TimeZone.getTimeZone("UTC");
	private static final Locale US_LOCALE = Locale.US;
	//endregion

	//region Methods (static)
	/**
	 * Format a date in the XML format.
	 *
	 * @param date
	 * 		  The date to be formatted
	 * @return The date as a string in XML format
	 */
	static String formatXmlDate(Date date)
	{
		Calendar calendar = Calendar.getInstance(UTC_ZONE, US_LOCALE);
		calendar.setTime(date);
		// A new SimpleDateFormat is made per call because instances are not thread-safe, and these
		// helpers may be called from the listener threads.
		DateFormat xmlDate = new SimpleDateFormat(XML_DATE_PATTERN, US_LOCALE);
		xmlDate.setTimeZone(UTC_ZONE);
		return xmlDate.format(calendar.getTime());
	}

	/**
	 * Format a date in the display format.
	 *
	 * @param date
	 * 		  The date to be formatted
	 * @return The date as a string in display format
	 */
	static String formatDisplayDate(Date date)
	{
		Calendar calendar = Calendar.getInstance(UTC_ZONE, US_LOCALE);
		calendar.setTime(date);
		DateFormat displayDate = new SimpleDateFormat(DISPLAY_DATE_PATTERN, US_LOCALE);
		displayDate.setTimeZone(UTC_ZONE);
		return displayDate.format(calendar.getTime());
	}

	/**
	 * Converts a date in XML format to a Java Date
	 *
	 * @param dateString
	 * 		  The date, in XML format, to be converted into a Java Date
	 * @return The converted date
	 */
	static Date parseXmlDate(String dateString)
	{
		try
        {
			DateFormat xmlDate = new SimpleDateFormat(XML_DATE_PATTERN, US_LOCALE);
			xmlDate.setTimeZone(UTC_ZONE);
			// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
			// failing. Text after a matching prefix is ignored.
			return xmlDate.parse(dateString);
		}
		catch (ParseException e)
		{
			// The checked ParseException is wrapped so callers get an unchecked
			// IllegalArgumentException, the same type validateDateRange throws.
			throw new IllegalArgumentException("Date string must be in \"" + XML_DATE_PATTERN
					+ "\" format, could not parse: " + dateString, e);
		}
	}

	/**
	 * Converts a date in display format to a Java Date
	 *
	 * @param dateString
	 * 		  The date, in display format, to be converted into a Java Date
	 * @return The converted date
	 */
	static Date parseDisplayDate(String dateString)
	{
		try
        {
			DateFormat displayDate = new SimpleDateFormat(DISPLAY_DATE_PATTERN, US_LOCALE);
			displayDate.setTimeZone(UTC_ZONE);
			return displayDate.parse(dateString);
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException("Date string must be in \"" + DISPLAY_DATE_PATTERN
					+ "\" format, could not parse: " + dateString, e);
		}
	}

	/**
	 * Converts a date in XML format to the display format
	 *
	 * @param date The date, in XML format, to be converted into the display format
	 * @return The converted date
	 */
	static String xmlDateToDisplay(String date)
	{
		Date parsedXml = parseXmlDate(date);
		return formatDisplayDate(parsedXml);
	}

	/**
	 * Converts a date in display format to XML format
	 *
	 * @param date The date, in display format, to be converted into XML format
	 * @return The converted date
	 */
	static String displayDateToXml(String date)
	{
		Date parsedDisplay = parseDisplayDate(date);
		return formatXmlDate(parsedDisplay);
	}

	/**
	 * Checks that a date range passed in is valid
	 *
	 * @param fromDate
	 * 		The start date to be checked
	 * @param toDate
	 * 		The end date to be checked
	 *
	 * @throws java.lang.IllegalArgumentException if the date range is not valid
	 */
	public static void validateDateRange(String fromDate, String toDate)
	{
		if (fromDate == null)
		{
			throw new IllegalArgumentException("fromDate should not be null");
		}

		if (toDate == null)
		{
			throw new IllegalArgumentException("toDate should not be null");
		}

		// A badly formatted date surfaces here as IllegalArgumentException, like the range checks
		// below.
		Date from = parseDisplayDate(fromDate);
		Date to = parseDisplayDate(toDate);

		if (to.before(from))
		{
			throw new IllegalArgumentException("fromDate should be before toDate");
		}

		// The range must be strictly positive, so equal dates are rejected.
		if (to.equals(from))
		{
			throw new IllegalArgumentException("fromDate and toDate should be different");
		}

		//Calculate the difference between the dates and convert it to whole days
		long diffInMs = to.getTime() - from.getTime();
		// Whole days, truncated. The divisor is 86,400,000 ms. A range of 31 days 23 hours gives
		// 31 and passes; 32 days gives 32 and is rejected.
		long diffInDays = diffInMs / (60 * 60 * 24 * 1000);
		if (diffInDays > 31)
		{
			throw new IllegalArgumentException("The range between fromDate and toDate cannot be longer than 31 days");
		}
	}

	/**
	 * Convert a string that has been known to cause an error into its SOAPErrorCode value
	 *
	 * @param error
	 * 		  The error code returned by the web service as a string
	 * @return The error code as an enum if it was a known error
	 * 		   SOAPError if it wasn't.
	 */
	static SOAPErrorCode toSoapError(String error)
	{
		// The match is case-sensitive. Any unlisted code becomes the generic SOAPError.
		if (error.equals("InvalidTimeZoneOffset")) {
			return SOAPErrorCode.InvalidTimeZoneOffset;
		} else if (error.equals("LogOnDenied")) {
			return SOAPErrorCode.LogOnDenied;
		} else if (error.equals("LogOnManuallyDisabled")) {
			return SOAPErrorCode.LogOnManuallyDisabled;
		} else if (error.equals("LogOnAutomaticallyDisabled")) {
			return SOAPErrorCode.LogOnAutomaticallyDisabled;
		} else if (error.equals("LogOnLocked")) {
			return SOAPErrorCode.LogOnLocked;
		} else if (error.equals("InvalidLoginPlatform")) {
			return SOAPErrorCode.InvalidLoginPlatform;
		} else {
			return SOAPErrorCode.SOAPError;
		}
	}

	/**
	 * Convenience method to send the relevant error to the correct method
	 */
	static void notifyError(ISOAPListener listener, TransactionService.TransactionType type, CardEaseMobileErrorCode error)
	{
		// A null type sends no notification at all.
		if (type == TransactionService.TransactionType.TransactionStatistics) {
			notifyTransactionStatistics(listener, null, error);
		} else if (type == TransactionService.TransactionType.Transactions) {
			notifyTransactions(listener, (List<SOAPTransaction>) null, error);
		} else if (type == TransactionService.TransactionType.ExtendedTransaction) {
			notifyExtendedTransaction(listener, (SOAPExtendedTransaction) null, error);
		}
	}

	/**
	 * Return the result transactions to the user via the listener in a new thread
	 */
	static void notifyTransactions(final ISOAPListener listener, final List<SOAPTransaction> transactions, final CardEaseMobileErrorCode error)
	{
		// Each notification starts a new thread, so the listener never runs on the caller's
		// thread. Two notifications may arrive in either order.
		new Thread() {
			public void run() {
				listener.retrievedTransactions(transactions, error);
			}
		}.start();
	}

	/**
	 * Return the result statistics to the user via the listener in a new thread
	 */
	static void notifyTransactionStatistics(final ISOAPListener listener, final List<SOAPTransactionStatistics> stats, final CardEaseMobileErrorCode error)
	{
		new Thread() {
			public void run() {
				listener.retrievedTransactionStatistics(stats, error);
			}
		}.start();
	}

	/**
	 * Return the result extended transaction to the user via the listener in a new thread
	 */
	static void notifyExtendedTransaction(final ISOAPListener listener, final SOAPExtendedTransaction transaction, final CardEaseMobileErrorCode error)
	{
		new Thread() {
			public void run() {
				listener.retrievedTransaction(transaction, error);
			}
		}.start();
	}
	//endregion
}
