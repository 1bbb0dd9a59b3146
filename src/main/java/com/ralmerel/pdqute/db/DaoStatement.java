/*
 * Stores statement rows. The amount is kept as text formatted to two decimals through Utils and
 * parsed back on read. The date column holds epoch milliseconds. getStatements turns a year, month
 * or day span into inclusive millisecond bounds and loads one outlet's rows newest first.
 * storeStatements inserts a batch in one transaction and skips any item whose internal_id is
 * already stored.
 */
package com.ralmerel.pdqute.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralmerel.pdqute.Logger;
import com.ralmerel.pdqute.Utils;
import com.ralmerel.pdqute.models.StatementDb;

import java.util.Calendar;
import java.util.List;

public class DaoStatement extends Dao<StatementDb> {

	@Override
	public StatementDb toData(Cursor cursor) {
		StatementDb item = new StatementDb();
		item._id = DbUtils.getValueI("_id", cursor);
		item.internal_id = DbUtils.getValueI("internal_id", cursor);
		item.outlet_id = DbUtils.getValueS("outlet_id", cursor);
		item.trans_id = DbUtils.getValueS("trans_id", cursor);
		item.date = DbUtils.getValueL("date", cursor);
		item.status = DbUtils.getValueI("status", cursor);
		// amount is stored as text, so it is parsed back to a number through Utils.parseDouble.
		item.amount = Utils.parseDouble(DbUtils.getValueS("amount", cursor));
		return item;
	}

	@Override
	public long storeData(StatementDb data, SQLiteDatabase database) {
		long id = -1;
		ContentValues values = new ContentValues();
		// _id is not written, so SQLite assigns it on insert.
		values.put("internal_id", data.internal_id);
		values.put("outlet_id", data.outlet_id);
		values.put("trans_id", data.trans_id);
		values.put("date", data.date);
		values.put("amount", Utils.formatCurrencyDecimalPlacesNoPound(data.amount, 2));
		values.put("status", data.status);
		id = database.insert(getTableName(), null, values);
		return id;
	}

	@Override
	public boolean updateData(StatementDb data, SQLiteDatabase database) {
		int ret = -1;
		ContentValues values = new ContentValues();
		values.put("internal_id", data.internal_id);
		values.put("outlet_id", data.outlet_id);
		values.put("trans_id", data.trans_id);
		values.put("date", data.date);
		values.put("amount", Utils.formatCurrencyDecimalPlacesNoPound(data.amount, 2));
		values.put("status", data.status);
		// Unlike the insert, the row is matched by its _id, so data._id must come from a loaded
		// row.
		ret = database.update(getTableName(), values, "_id=?", new String[] { String.valueOf(data._id) });
		if (ret > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean existStatementByInternalId(String internalId, SQLiteDatabase database) {
		// The sort order plays no part in the result; only whether any row matches is used.
		List<StatementDb> list = loadItemList("internal_id = ?", new String[] { internalId }, "date", database);
		if (list != null) {
			if (list.size() > 0) {
				return true;
			}
		}
		return false;
	}

	public String getLastInternalId(SQLiteDatabase database) {
		// Sorting by internal_id descending puts the highest id first. "0" is returned when there
		// are no rows or the table is unknown.
		List<StatementDb> list = loadItemList("internal_id DESC", database);
		StatementDb item = getFirstItem(list);
		if (item != null) {
			return String.valueOf(item.internal_id);
		} else {
			return "0";
		}
	}
	
	public int getLastDayInMonth(int year, int month) { 
        Calendar calendar = Calendar.getInstance();
        // month is 1-based, while Calendar months start at 0, hence month - 1. Month 2 gives 29 in
        // a leap year and 28 otherwise.
        calendar.set(year, month - 1, 1); 
         
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH); 
	}

	public List<StatementDb> getStatements(final int year, final int month, String outletId, SQLiteDatabase database) {
		long startSelection = 0;
		long endSelection = 0;
		// A month of 0 selects the whole year; otherwise month is taken as 1 to 12.
		if (month == 0) {
			// Whole year range
			Calendar startcal = Calendar.getInstance();
			startcal.set(year, 0, 1, 0, 0, 0);
			// Calendar.set with fields leaves milliseconds from getInstance, so they are cleared
			// separately to start exactly at midnight.
			startcal.set(Calendar.MILLISECOND, 0);
			startSelection = startcal.getTimeInMillis();

			Calendar endcal = Calendar.getInstance();
			endcal.set(year, 11, 31, 23, 59, 59);
			endcal.set(Calendar.MILLISECOND, 999);

			endSelection = endcal.getTimeInMillis();
		} else {
			Calendar startcal = Calendar.getInstance();
			startcal.set(year, month - 1, 1, 0, 0, 0);
			startcal.set(Calendar.MILLISECOND, 0);
			startSelection = startcal.getTimeInMillis();

			Calendar endcal = Calendar.getInstance();
			int endDay = getLastDayInMonth(year, month);
			// The end bound is the last millisecond of the month's final day, so the range covers
			// the whole month in the default time zone.
			endcal.set(year, month - 1, endDay, 23, 59, 59);
			endcal.set(Calendar.MILLISECOND, 999);
			endSelection = endcal.getTimeInMillis();
		}
		// Both bounds are inclusive and results are sorted newest first.
		return loadItemList("date >= ? AND date <= ? AND outlet_id = ?", new String[] { String.valueOf(startSelection), String.valueOf(endSelection), outletId }, "date DESC", database);
	}

	public List<StatementDb> getStatements(final long startDate, final long endDate, String outletId, SQLiteDatabase database) {

		Calendar startcal = Calendar.getInstance();
		startcal.setTimeInMillis(startDate);
		// The start is moved to midnight of its day and the end to the last millisecond of its
		// day. Two instants on the same day therefore select that whole day.
		startcal.set(startcal.get(Calendar.YEAR), startcal.get(Calendar.MONTH), startcal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		startcal.set(Calendar.MILLISECOND, 0);

		Calendar endcal = Calendar.getInstance();
		endcal.setTimeInMillis(endDate);
		endcal.set(endcal.get(Calendar.YEAR), endcal.get(Calendar.MONTH), endcal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
		endcal.set(Calendar.MILLISECOND, 999);

		Logger.logInfo(String.format("%s - %s", Utils.formatDateTime(startcal.getTime()), Utils.formatDateTime(endcal.getTime())));

		return loadItemList("date >= ? AND date <= ? AND outlet_id = ?", new String[] { String.valueOf(startcal.getTimeInMillis()), String.valueOf(endcal.getTimeInMillis()), outletId }, "date DESC", database);
	}
	
	public boolean storeStatements(final List<StatementDb> statementList, SQLiteDatabase database) {
		try {
			database.beginTransaction();
			for (StatementDb item : statementList) {
				// The existence check runs inside the same transaction, so it also sees rows
				// inserted earlier in this loop, and duplicates within the list are skipped as
				// well.
				if (!existStatementByInternalId(String.valueOf(item.internal_id), database)) {
					storeData(item, database);
				}
			}
			database.setTransactionSuccessful();
		} catch (Exception excep) {
			// Any exception rolls back the whole batch, including items already inserted in this
			// call.
			Logger.logError("storeStatements", excep);
			return false;
		} finally {
			database.endTransaction();
		}
		return true;
	}

}
