/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose served build is native Android code
 * only: a small working replacement over android.database.sqlite. Opens a keyed database by name
 * and brings its schema to the helper's version through onCreate or onUpgrade.
 */
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {

	private final Context context;
	private final String name;
	private final int version;
	private SQLiteDatabase database;

	public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		this.context = context;
		this.name = name;
		this.version = version;
	}

	/** Opens (or creates) the database with the key; a wrong key throws SQLiteException. */
	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		if (database != null && database.isOpen()) {
			return database;
		}
		File file = context.getDatabasePath(name);
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, password, null);
		try {
			int current = db.getVersion();
			if (current != version) {
				if (current > version) {
					throw new SQLiteException("Can't downgrade read-only database from version " + current + " to " + version);
				}
				db.beginTransaction();
				try {
					if (current == 0) {
						onCreate(db);
					} else {
						onUpgrade(db, current, version);
					}
					db.setVersion(version);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		} catch (RuntimeException e) {
			db.close();
			throw e;
		}
		database = db;
		return db;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
