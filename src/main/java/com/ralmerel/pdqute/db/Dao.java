/*
 * Generic base for per-table data access, where a subclass fixes T. The table name comes from T's
 * @DbTable annotation and the column list from T's fields, both built lazily on the first
 * getTableName or getColumnList call. Subclasses override toData to turn one cursor row into a T,
 * and storeData and updateData to write one. The base wraps those write hooks in transactions and
 * runs query loops that pass each row to toData. It also holds millisecond/Date/Calendar helpers
 * and a reflective counter setter.
 */
package com.ralmerel.pdqute.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Dao<T> {
	private static final String TAG = "Dao<T>";

	// Store table name
	private String mTableName;

	// Store table column list
	private String[] mColumnList;

	// Initialize flag.
	private boolean mIsInitialized = false;

	// Store all column.
	private List<DbColumn> mColumns = new ArrayList<DbColumn>();

	// Reflection of type
	private Class<T> typeOfT = (Class<T>) ((ParameterizedType) getClass()
			.getGenericSuperclass()).getActualTypeArguments()[0];

	public String getTableName() {
		// init appends to mColumns on every call, so the flag makes the getters run it only once.
		if (!mIsInitialized) {
			init();
			mIsInitialized = true;
		}
		// An empty or missing @DbTable name is reported as null, which makes the load methods
		// return null.
		if (!TextUtils.isEmpty(mTableName)) {
			return mTableName;
		} else {
			return null;
		}
	}

	public String[] getColumnList() {
		if (!mIsInitialized) {
			init();
			mIsInitialized = true;
		}
		if (mColumnList != null) {
			return mColumnList;
		} else {
			return null;
		}
	}

	public void init() {
		initDao(typeOfT);
	}

	/**
	 * Columns come from declared fields only, not inherited ones.
	 */
	public void initDao(Class<T> argClass) {
		List<String> list = new ArrayList<String>();
		Annotation annotation = argClass.getAnnotation(DbTable.class);
		if (annotation != null && annotation instanceof DbTable) {
			mTableName = ((DbTable) annotation).name();
		}
		for (Field field : argClass.getDeclaredFields()) {
			Annotation[] ann = field.getAnnotations();
			// A field with any annotations becomes a column only through a DbField with isUsed
			// true. A field carrying only other annotations is skipped entirely.
			if (ann != null && ann.length > 0) {
				for (Annotation a : ann) {
					if (a instanceof DbField) {
						DbField annField = (DbField) a;
						if (annField != null) {
							String name = annField.name();
							if (annField.isUsed()) {
								list.add(name);
								DbColumn column = new DbColumn();
								column.mDbName = name;
								column.mDbType = annField.type();
								column.mIsPrimaryKey = annField
										.isPrimaryKey();
								mColumns.add(column);
							}
						}
					}
				}
			} else {
				// An unannotated field becomes a column under its Java name, except names starting
				// with "$" and the "CREATOR" field.
				String name = field.getName();
				if (!TextUtils.isEmpty(name) && !name.startsWith("$")
						&& !name.equals("CREATOR")) {
					list.add(field.getName());
					DbColumn column = new DbColumn();
					column.mDbName = name;
					// The type is kept as Class.toString text, for example "int" or "class
					// java.lang.String".
					column.mDbType = field.getType().toString();
					column.mIsPrimaryKey = false;
					mColumns.add(column);
				}
			}
		}

		// Without a table name the column list stays null, even if fields were found.
		if (!TextUtils.isEmpty(mTableName)) {
			mColumnList = new String[list.size()];
			list.toArray(mColumnList);
		}
	}

	/**
	 * Default hook that yields null for every row; subclasses replace it so the load methods
	 * produce real items.
	 */
	public T toData(Cursor cursor) {
		return null;
	}

	public long storeData(T data, SQLiteDatabase database) {
		return -1;
	}

	public boolean updateData(T data, SQLiteDatabase database) {
		return false;
	}

	/**
	 * The row id from storeData is not inspected, so true means only that no exception was thrown.
	 * On an exception the return still runs endTransaction in finally, and because
	 * setTransactionSuccessful was skipped the insert is rolled back.
	 */
	public boolean storeDataItem(T data, SQLiteDatabase database) {
		try {
			database.beginTransaction();
			storeData(data, database);
			database.setTransactionSuccessful();
		} catch (Exception excep) {
			return false;
		} finally {
			database.endTransaction();
		}
		return true;
	}

	public boolean updateDataItem(T data, SQLiteDatabase database) {
		boolean result = false;
		try {
			database.beginTransaction();
			// The result is updateData's own answer, so a committed update that matched no rows
			// still returns false.
			result = updateData(data, database);
			database.setTransactionSuccessful();
		} catch (Exception excep) {
			return false;
		} finally {
			database.endTransaction();
		}
		return result;
	}

	/**
	 * All items share one transaction, so an exception on any item rolls back every insert in the
	 * list. An empty list commits nothing and returns true.
	 */
	public boolean storeDataList(List<T> dataList, SQLiteDatabase database) {
		try {
			database.beginTransaction();
			for (T t : dataList) {
				storeData(t, database);
			}
			database.setTransactionSuccessful();
		} catch (Exception excep) {
			return false;
		} finally {
			database.endTransaction();
		}
		return true;
	}

	public List<T> loadItemList(String sortOrder, SQLiteDatabase database) {
		List<T> itemList = new ArrayList<T>();
		Cursor cursor = null;
		String tableName = getTableName();
		String[] columns = getColumnList();
		// Null means the table or columns are unknown; a known table with no matching rows gives
		// an empty list instead.
		if (!TextUtils.isEmpty(tableName) && columns != null) {
			cursor = database.query(tableName, columns, null, null, null, null,
					sortOrder);
			if (cursor != null) {
				try {
					// moveToFirst is false for an empty result, so toData is never called with a
					// cursor that has no row.
					if (cursor.moveToFirst()) {
						do {
							T t = toData(cursor);
							itemList.add(t);
						} while (cursor.moveToNext());
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		} else {
			return null;
		}
		return itemList;
	}

	public List<T> loadItemList(String selection, String[] selectionArgs,
			String sortOrder, SQLiteDatabase database) {
		List<T> itemList = new ArrayList<T>();
		Cursor cursor = null;
		String tableName = getTableName();
		String[] columns = getColumnList();
		// Same as the unfiltered form, but selection and its ? placeholders are bound from
		// selectionArgs in order.
		if (!TextUtils.isEmpty(tableName) && columns != null) {
			cursor = database.query(tableName, columns, selection, selectionArgs,
					null, null, sortOrder);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						do {
							T t = toData(cursor);
							itemList.add(t);
						} while (cursor.moveToNext());
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		} else {
			return null;
		}
		return itemList;
	}

	public List<T> rawItemList(String query, String[] selectionArgs,
			SQLiteDatabase database) {
		List<T> itemList = new ArrayList<T>();
		Cursor cursor = null;
		String tableName = getTableName();
		String[] columns = getColumnList();
		// The table and column lookup only gates the call; the query text alone decides which
		// table and columns the cursor holds, and toData must cope with them.
		if (!TextUtils.isEmpty(tableName) && columns != null) {
			database.inTransaction();
			cursor = database.rawQuery(query, selectionArgs);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						do {
							T t = toData(cursor);
							itemList.add(t);
						} while (cursor.moveToNext());
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		} else {
			return null;
		}
		return itemList;
	}

	/**
	 * Returns null for a null list, as the load methods give for an unknown table, and for an
	 * empty one, so callers need only one null check.
	 */
	public T getFirstItem(List<T> list) {
		if (list != null) {
			if (list.size() > 0) {
				return list.get(0);
			}
		}
		return null;
	}

	public int deleteItem(String whereClause, String[] whereArgs,
			SQLiteDatabase database) {
		// -1 marks an unknown table; otherwise the count of deleted rows is returned, which may be
		// 0.
		int count = -1;
		String tableName = getTableName();
		if (TextUtils.isEmpty(tableName)) {
			return count;
		}
		count = database.delete(tableName, whereClause, whereArgs);
		return count;
	}

	public int deleteAllItem(SQLiteDatabase database) {
		int count = -1;
		String tableName = getTableName();
		if (TextUtils.isEmpty(tableName)) {
			return count;
		}
		// A null where clause makes SQLiteDatabase.delete remove every row.
		count = database.delete(tableName, null, null);
		return count;
	}

	public static Calendar getAsCalendar(final long timeInMillis) {
		// Uses a Calendar in the default locale; the instant itself is unchanged, so
		// getAsDate(setAsDate(d)) has the same millisecond value as d.
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		return calendar;
	}

	public static Date getAsDate(final long timeInMillis) {
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		return calendar.getTime();
	}

	public static long setAsDate(final Date date) {
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.setTime(date);
		return calendar.getTimeInMillis();
	}

	// Writes the list position into the named public int field of each item.
	public boolean setCounter(List<T> list, String fieldName) {
		try {
			// getField finds only public fields, inherited ones included. A missing name throws
			// and yields false, as does a field that cannot take an int. Items handled before a
			// failing setInt keep their new values. For example, a three-item list gets 0, 1 and
			// 2.
			Field field = typeOfT.getField(fieldName);
			if (field != null) {
				Iterator<T> iterator = list.iterator();
				int counter = 0;
				while (iterator.hasNext()) {
					field.setInt(iterator.next(), counter);
					counter++;
				}
				return true;
			}
			return false;
		} catch (Exception ex) {
			return false;
		}
	}

}
