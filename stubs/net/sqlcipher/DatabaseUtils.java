/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose served build is native Android code
 * only: a small working replacement over android.database.sqlite. The query helpers it calls.
 */
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class DatabaseUtils {

	/** Quotes a string as an SQL literal. */
	public static String sqlEscapeString(String value) {
		return android.database.DatabaseUtils.sqlEscapeString(value);
	}

	/** The first column of the first row as a number; a query with no rows throws. */
	public static long longForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
		Cursor cursor = firstRow(db, query, selectionArgs);
		try {
			return cursor.getLong(0);
		} finally {
			cursor.close();
		}
	}

	/** The first column of the first row as text; a query with no rows throws. */
	public static String stringForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
		Cursor cursor = firstRow(db, query, selectionArgs);
		try {
			return cursor.getString(0);
		} finally {
			cursor.close();
		}
	}

	private static Cursor firstRow(SQLiteDatabase db, String query, String[] selectionArgs) {
		Cursor cursor = db.rawQuery(query, selectionArgs);
		if (!cursor.moveToFirst()) {
			cursor.close();
			throw new SQLiteException("not an error: query returned no rows");
		}
		return cursor;
	}
}
