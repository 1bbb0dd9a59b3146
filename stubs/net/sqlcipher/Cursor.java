/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose served build is native Android code
 * only: a small working replacement over android.database.sqlite. Its query result.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
