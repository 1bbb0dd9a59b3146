/*
 * Defines the on-device SQLite schema of four tables, each with an INTEGER PRIMARY KEY _id and two
 * secondary indexes. SQLiteOpenHelper calls onCreate when the database file is first made, and
 * onUpgrade when the stored version is lower than DATABASE_VERSION. The upgrade drops everything
 * and rebuilds through onCreate, so no stored data survives a version bump.
 */
package com.ralmerel.pdqute.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralmerel.pdqute.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHelper";

    // Database Version
    private static final int DATABASE_VERSION = 20;
    // Database Name
    private static final String DATABASE_NAME = "pdqute";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Create all tables into database at first time
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Any exception from these statements is logged and not rethrown, so the statements after
        // the failing one are skipped while the helper still finishes opening.
        try {

            // Create Login table
            db.execSQL("CREATE TABLE Logins ( " +
                    "_id INTEGER PRIMARY KEY, " +
                    "userName TEXT, " +
                    "userEmail TEXT, " +
                    "userPwd TEXT, " +
                    "fb_id TEXT, " +
                    "tw_id TEXT, " +
                    "current INTEGER" +
                    " );");
            db.execSQL("CREATE INDEX Logins_id_idx0 ON Logins(fb_id)");
            db.execSQL("CREATE INDEX Logins_id_idx1 ON Logins(tw_id)");

            // Create Config table
            db.execSQL("CREATE TABLE Config ( " +
                    "_id INTEGER PRIMARY KEY," +
                    " value_id INTEGER," +
                    " value_name TEXT," +
                    " value_str TEXT," +
                    " value_int INTEGER," +
                    " createDate INTEGER," +
                    " valid INTEGER" +
                    " );");
            db.execSQL("CREATE INDEX Config_id_idx0 ON Config(value_id)");
            db.execSQL("CREATE INDEX Config_id_idx1 ON Config(value_name)");

            // Create statement table
            db.execSQL("CREATE TABLE Statement ( " +
                    "_id INTEGER PRIMARY KEY," +
                    " internal_id INTEGER," +
                    " outlet_id TEXT," +
                    " trans_id TEXT," +
                    " date INTEGER," +
                    " amount TEXT," +
                    " createDate INTEGER," +
                    " status INTEGER," +
                    " valid INTEGER" +
                    " );");
            db.execSQL("CREATE INDEX Statement_idx0 ON Statement(date)");
            db.execSQL("CREATE INDEX Statement_idx1 ON Statement(outlet_id)");

            // Create transaction table
            db.execSQL("CREATE TABLE Transaction1 ( " +
                    "_id INTEGER PRIMARY KEY," +
                    " transaction_id INTEGER," +
                    " status INTEGER," +
                    " createDate INTEGER," +
                    " valid INTEGER" +
                    " );");
            // The indexes on transaction_id and status serve lookups that filter on either of
            // those columns.
            db.execSQL("CREATE INDEX Transaction1_idx0 ON Transaction1(transaction_id)");
            db.execSQL("CREATE INDEX Transaction1_idx1 ON Transaction1(status)");
        } catch (Exception e) {
            Logger.logError("DatabaseHelper - Create", e);
        }
    }

    // Upgrade database when version is changed.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The message states the effect: any upgrade, whatever the old version, discards all
        // tables instead of migrating them.
        Logger.logWarning("Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

        try {
            // Indexes are dropped before their tables, and IF EXISTS keeps each statement harmless
            // when an index was never created.
            db.execSQL("DROP INDEX IF EXISTS Logins_id_idx0");
            db.execSQL("DROP INDEX IF EXISTS Logins_id_idx1");
            db.execSQL("DROP INDEX IF EXISTS Config_id_idx0");
            db.execSQL("DROP INDEX IF EXISTS Config_id_idx1");
            db.execSQL("DROP INDEX IF EXISTS Config_id_idx1");
            db.execSQL("DROP INDEX IF EXISTS Statement_idx0");
            db.execSQL("DROP INDEX IF EXISTS Statement_idx1");
            db.execSQL("DROP INDEX IF EXISTS Transaction1_idx0");
            db.execSQL("DROP INDEX IF EXISTS Transaction1_idx1");

            // Tables go after their indexes, and onCreate then rebuilds them, so the schema after
            // an upgrade matches a fresh install's.
            db.execSQL("DROP TABLE IF EXISTS Config");
            db.execSQL("DROP TABLE IF EXISTS Logins");
            db.execSQL("DROP TABLE IF EXISTS Statement");
            db.execSQL("DROP TABLE IF EXISTS Transaction1");

            // Create tables again
            onCreate(db);
        } catch (Exception e) {
            Logger.logError("onUpgrade", e);
        }
    }

}
