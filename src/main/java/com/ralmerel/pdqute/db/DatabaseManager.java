/*
 * Process-wide holder of one DatabaseHelper that hands out its writable database behind reference
 * counters. initializeInstance must run before getInstance or getHelper, which otherwise throw
 * IllegalStateException. Ordinary callers and service callers are counted separately, but both get
 * their database from the same helper.
 */
package com.ralmerel.pdqute.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {

    private static final String TAG = "DatabaseManager";

    private AtomicInteger mOpenCounter = new AtomicInteger();
    private AtomicInteger mOpenCounterService = new AtomicInteger();

    private static DatabaseManager instance;
    private static DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;
    private SQLiteDatabase mDatabaseService;

    public static synchronized void initializeInstance(DatabaseHelper helper) {
        // Only the first call stores a helper; later calls are ignored, even when they pass a
        // different helper.
        if (instance == null) {
            instance = new DatabaseManager();
            mDatabaseHelper = helper;
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    public static DatabaseHelper getHelper()
    {
        if(mDatabaseHelper == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return mDatabaseHelper;
    }


    public synchronized SQLiteDatabase openDatabase(String caller)
    {
        // Only the open that moves the counter from 0 to 1 fetches the database, and later opens
        // reuse the cached reference. Once closeDatabase brings the count back to 0, the next open
        // calls getWritableDatabase again.
        if(mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized SQLiteDatabase openDatabaseService(String caller)
    {
        if(mOpenCounterService.incrementAndGet() == 1) {
            // Opening new database
            mDatabaseService = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabaseService;
    }

    // Only decrements the open counter; the database itself stays open
    public void closeDatabase(String caller)
    {
        // The zero check keeps extra closes from driving the count negative. The service counter
        // is not touched here.
        if(mOpenCounter.get() == 0)
            return;

        mOpenCounter.decrementAndGet();
    }
}
