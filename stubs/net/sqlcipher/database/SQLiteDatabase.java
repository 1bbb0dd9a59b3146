/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose served build is native Android code
 * only: a small working replacement over android.database.sqlite. The file is not encrypted, but
 * the key is kept: a hash of it sits in the file's header (the application_id), set when a new
 * database is first keyed and changed by PRAGMA rekey. Opening with another key fails with "file
 * is not a database", as SQLCipher does; so does a non-empty key on a plain database with content.
 * ATTACH ... KEY and sqlcipher_export() copy a plain database into a keyed one.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {

	/** Makes cursors for queries; the stand-in always makes plain ones. */
	public interface CursorFactory {
	}

	private static final Pattern REKEY = Pattern.compile("(?is)\\s*PRAGMA\\s+rekey\\s*=\\s*'((?:[^']|'')*)'\\s*;?\\s*");
	private static final Pattern ATTACH = Pattern.compile("(?is)\\s*(ATTACH\\s+DATABASE\\s+.+?\\s+AS\\s+(\\w+))\\s+KEY\\s+'((?:[^']|'')*)'\\s*;?\\s*");
	private static final Pattern EXPORT = Pattern.compile("(?is)\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*");

	private final android.database.sqlite.SQLiteDatabase db;

	private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** SQLCipher loads its native libraries here; the stand-in has none. */
	public static void loadLibs(Context context) {
	}

	/** Opens the file with the key, creating it when missing; a wrong key throws. */
	public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
		android.database.sqlite.SQLiteDatabase db;
		try {
			db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
		} catch (android.database.SQLException e) {
			throw new SQLiteException(e.getMessage());
		}
		SQLiteDatabase database = new SQLiteDatabase(db);
		try {
			database.applyKey("main", password);
		} catch (SQLiteException e) {
			db.close();
			throw e;
		}
		return database;
	}

	/**
	 * Checks the key against the one the schema keeps, or keys a schema that is still empty (apart
	 * from the locale table Android adds to every database it opens).
	 */
	private void applyKey(String schema, String password) {
		int keyHash = keyHash(password);
		long stored = android.database.DatabaseUtils.longForQuery(db, "PRAGMA " + schema + ".application_id", null);
		if (stored == 0) {
			long objects = android.database.DatabaseUtils.longForQuery(db, "SELECT count(*) FROM " + schema + ".sqlite_master WHERE name <> 'android_metadata'", null);
			if (objects == 0) {
				db.execSQL("PRAGMA " + schema + ".application_id = " + keyHash);
				return;
			}
		}
		if (stored != keyHash) {
			throw new SQLiteException("file is not a database");
		}
	}

	/** 0 for no key; otherwise the first four bytes of the key's SHA-256, never 0. */
	private static int keyHash(String password) {
		if (password == null || password.length() == 0) {
			return 0;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			int hash = ((digest[0] & 0xff) << 24) | ((digest[1] & 0xff) << 16) | ((digest[2] & 0xff) << 8) | (digest[3] & 0xff);
			return hash == 0 ? 1 : hash;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String unquote(String literal) {
		return literal.replace("''", "'");
	}

	/** Runs SQLCipher's own statements (rekey, keyed attach, export) as well as plain SQL. */
	public void rawExecSQL(String sql) {
		Matcher m;
		try {
			if ((m = REKEY.matcher(sql)).matches()) {
				db.execSQL("PRAGMA main.application_id = " + keyHash(unquote(m.group(1))));
			} else if ((m = ATTACH.matcher(sql)).matches()) {
				db.execSQL(m.group(1));
				try {
					applyKey(m.group(2), unquote(m.group(3)));
				} catch (SQLiteException e) {
					db.execSQL("DETACH DATABASE " + m.group(2));
					throw e;
				}
			} else if ((m = EXPORT.matcher(sql)).matches()) {
				export(m.group(1));
			} else {
				db.execSQL(sql);
			}
		} catch (android.database.SQLException e) {
			throw new SQLiteException(e.getMessage());
		}
	}

	/** Copies the tables and indexes of the main schema, with their rows, into another schema. */
	private void export(String schema) {
		ArrayList<String[]> objects = new ArrayList<String[]>();
		android.database.Cursor c = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql IS NOT NULL AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata' ORDER BY type DESC", null);
		try {
			while (c.moveToNext()) {
				objects.add(new String[] {c.getString(0), c.getString(1), c.getString(2)});
			}
		} finally {
			c.close();
		}
		for (String[] object : objects) {
			String create = object[2].replaceFirst("(?is)^(\\s*CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX)\\s+)", "$1" + schema + ".");
			db.execSQL(create);
			if (object[0].equals("table")) {
				db.execSQL("INSERT INTO " + schema + ".\"" + object[1] + "\" SELECT * FROM main.\"" + object[1] + "\"");
			}
		}
	}

	public void execSQL(String sql) {
		try {
			db.execSQL(sql);
		} catch (android.database.SQLException e) {
			throw new SQLiteException(e.getMessage());
		}
	}

	public void execSQL(String sql, Object[] bindArgs) {
		try {
			db.execSQL(sql, bindArgs);
		} catch (android.database.SQLException e) {
			throw new SQLiteException(e.getMessage());
		}
	}

	public int getVersion() {
		return db.getVersion();
	}

	public void setVersion(int version) {
		db.setVersion(version);
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	public void close() {
		db.close();
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public long replaceOrThrow(String table, String nullColumnHack, ContentValues values) {
		try {
			return db.replaceOrThrow(table, nullColumnHack, values);
		} catch (android.database.SQLException e) {
			throw new SQLiteException(e.getMessage());
		}
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		try {
			return db.update(table, values, whereClause, whereArgs);
		} catch (android.database.SQLException e) {
			throw new SQLiteException(e.getMessage());
		}
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		try {
			return db.delete(table, whereClause, whereArgs);
		} catch (android.database.SQLException e) {
			throw new SQLiteException(e.getMessage());
		}
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		try {
			return new KeyedCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
		} catch (android.database.SQLException e) {
			throw new SQLiteException(e.getMessage());
		}
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		try {
			return new KeyedCursor(db.rawQuery(sql, selectionArgs));
		} catch (android.database.SQLException e) {
			throw new SQLiteException(e.getMessage());
		}
	}

	private static class KeyedCursor extends CursorWrapper implements Cursor {
		KeyedCursor(android.database.Cursor cursor) {
			super(cursor);
		}
	}
}
