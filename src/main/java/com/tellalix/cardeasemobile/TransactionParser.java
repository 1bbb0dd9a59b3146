/*
 * Turns delimited text returned by the host into transaction objects. Each method feeds the
 * payload to a ResponseTokenizer and converts each record's fields by position; the list parsers
 * first replace every '|' with a newline so entries reach the tokenizer as separate lines. A short
 * record throws ArrayIndexOutOfBoundsException and a non-numeric field throws
 * NumberFormatException; neither is caught, so one bad record fails the whole call.
 */
package com.tellalix.cardeasemobile;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

class TransactionParser {

	/**
	 * Reads only the first record and returns null when there is none; no '|' replacement is done
	 * here.
	 */
	static SOAPExtendedTransaction parseExtendedTransaction(String payload) throws IOException {

		StringReader reader = new StringReader(payload);
		ResponseTokenizer tokenizer = new ResponseTokenizer(reader);

		String[] line = tokenizer.nextRecord();
		if (line != null) {
			return buildExtendedTransaction(line);
		}
		return null;
	}

	static List<SOAPTransaction> parseTransactions(String payload) throws IOException {

		List<SOAPTransaction> result = new ArrayList<SOAPTransaction>();

		// A null payload throws NullPointerException here.
		String lines = payload.replace("|", "\n");

		StringReader reader = new StringReader(lines);
		ResponseTokenizer tokenizer = new ResponseTokenizer(reader);

		for (;;) {

			String[] line = tokenizer.nextRecord();
			if (line == null) {
				break;
			}

			result.add(buildTransaction(line));
		}

		return result;
	}

	static List<SOAPTransactionStatistics> parseTransactionStatistics(String payload) throws IOException {

		List<SOAPTransactionStatistics> result = new ArrayList<SOAPTransactionStatistics>();

		String lines = payload.replace("|", "\n");

		StringReader reader = new StringReader(lines);
		ResponseTokenizer tokenizer = new ResponseTokenizer(reader);

		for (;;) {

			String[] line = tokenizer.nextRecord();
			if (line == null) {
				break;
			}

			result.add(buildStatistics(line));
		}

		return result;
	}

	/**
	 * Expects seven fields: three id codes, a string, two integers and a double, in that order.
	 */
	private static SOAPTransactionStatistics buildStatistics(String[] line) {
		return new SOAPTransactionStatistics(new ResultID(Integer.parseInt(line[0])), new StateID(Integer.parseInt(line[1])),
				new TransactionTypeID(Integer.parseInt(line[2])), line[3], Integer.parseInt(line[4]), Integer.parseInt(line[5]),
				Double.parseDouble(line[6]));
	}

	private static SOAPTransaction buildTransaction(String[] line) {
		return new SOAPTransaction(line[0], ResponseHelper.xmlDateToDisplay(line[1]), line[2], Integer.parseInt(line[3]), Float
				.parseFloat(line[4]), line[5], ResponseHelper.xmlDateToDisplay(line[6]));
	}

	/**
	 * Expects eighteen fields; l[10] goes through CardSchemeID.fromCode, and the two boolean
	 * fields are false for anything other than "true" in any case.
	 */
	private static SOAPExtendedTransaction buildExtendedTransaction(String[] l) {
		return new SOAPExtendedTransaction(l[0], ResponseHelper.xmlDateToDisplay(l[1]), l[2], Integer.parseInt(l[3]), Float
				.parseFloat(l[4]), l[5], new ResultID(Integer.parseInt(l[6])), new StateID(Integer.parseInt(l[7])),
				new SettlementStateID(Integer.parseInt(l[8])), l[9], CardSchemeID.fromCode(Integer.parseInt(l[10])), new CardTypeID(Integer.parseInt(l[11])),
				new TransactionTypeID(Integer.parseInt(l[12])), Integer.parseInt(l[13]), l[14], Boolean.parseBoolean(l[15]),
				Boolean.parseBoolean(l[16]), ResponseHelper.xmlDateToDisplay(l[17]));
	}

}
