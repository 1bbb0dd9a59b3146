/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose served build is native Android code
 * only: a small working replacement over android.database.sqlite. The root of its SQL errors.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SQLException(String message) {
		super(message);
	}
}
