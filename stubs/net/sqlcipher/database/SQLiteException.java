/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose served build is native Android code
 * only: a small working replacement over android.database.sqlite. An error from the database,
 * such as "file is not a database" for a wrong key.
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {

	private static final long serialVersionUID = 1L;

	public SQLiteException(String message) {
		super(message);
	}
}
