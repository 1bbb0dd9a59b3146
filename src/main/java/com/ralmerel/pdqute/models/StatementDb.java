/*
 * Row form of a statement for the table named Statement. The copy constructor turns the string
 * fields of a parsed Statement into numbers, and the two convertList overloads map one item or a
 * list. mCal is kept out of the table and caches a Calendar whose week starts on Monday, built
 * from date.
 */
package com.ralmerel.pdqute.models;

import com.ralmerel.pdqute.db.DbField;
import com.ralmerel.pdqute.db.DbTable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@DbTable(name = "Statement")
public class StatementDb {

	@DbField(name = "_id", isPrimaryKey = true)
	public int _id;

	public Integer internal_id;

	public String outlet_id;

	public String trans_id;

	public Long date;

	public Double amount;

	public Integer status;

	// not stored in the database
	@DbField(isUsed = false)
	public Calendar mCal;

	public StatementDb() {
		;
	}

	/**
	 * Integer.valueOf throws NumberFormatException when internal_id or status is null or not a
	 * whole number. One such item makes the list form of convertList fail as a whole.
	 */
	public StatementDb(Statement item) {
		this.internal_id = Integer.valueOf(item.internal_id);
		this.outlet_id = item.outlet_id;
		this.trans_id = item.trans_id;
		this.date = item.getDate();
		this.amount = item.getAmount();
		this.status = Integer.valueOf(item.status);
	}

	public static List<StatementDb> convertList(List<Statement> source) {
		List<StatementDb> result = new ArrayList<>();
		for (Statement item : source) {
			result.add(new StatementDb(item));
		}
		return result;
	}

	public static StatementDb convertList(Statement source) {
		return new StatementDb(source);
	}

	public Double getAmount() {
		return amount;
	}

	public Long getDate() {
		return date;
	}

	public Calendar getCalendar() {
		// The Calendar is built from date once and then reused, so later changes to date are not
		// reflected. date must be non-null on the first call, because setTimeInMillis takes a
		// long.
		if (mCal == null) {
			mCal = Calendar.getInstance();
			mCal.setFirstDayOfWeek(Calendar.MONDAY);	// be sure week starts on monday
			mCal.setTimeInMillis(date);
		}
		return mCal;
	}
}
