/*
 * Sets up crash reporting and a shared database manager when the process starts, then gives
 * callers the database helper, two database handles and an API client through fields that are
 * filled on first use. onCreate must run before the getters, because the DatabaseManager instance
 * they rely on is initialised only there.
 */
package com.v9.easyswitch;

import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.ralmerel.pdqute.PDQuteApi;
import com.ralmerel.pdqute.PDQuteAppCommon;
import com.ralmerel.pdqute.db.DatabaseHelper;

import io.fabric.sdk.android.Fabric;

import uk.co.syravex.uitoolkit.db.DatabaseManager;

public class EasySwitchApp extends PDQuteAppCommon {

    /** Tag used when opening the database. */
    private static final String TAG = "EasySwitchApp";

    private PDQuteApi mApi;
    private DatabaseHelper mCtx;
    private SQLiteDatabase mCon, mCon1;
    private DatabaseManager<DatabaseHelper> mManager;

    /* (non-Javadoc)
     *
     * 
     * @see android.app.Application#onCreate() */
    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting is registered right after the base class setup and before any database
        // work.
        Fabric.with(this, new Crashlytics());

        // The singleton has to be initialised here, before getInstance is called below and in
        // getDb and getDb1.
        DatabaseManager.initializeInstance(new DatabaseHelper(
                getApplicationContext()));

        mManager = DatabaseManager.getInstance();
        mCtx = mManager.getHelper();
        // Opening the main handle eagerly means getDb normally returns it without opening again.
        mCon = DatabaseManager.getInstance().openDatabase(TAG);
    }

    /** (non-Javadoc)
     *
     * @see android.app.Application#onConfigurationChanged(android.content.res.Configuration) */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Gets the application.
     * 
     * @param c
     *            the context
     * @return the application */
    public static PDQuteAppCommon getApplication(Context c) {
        // The cast only succeeds when the application context is a PDQuteAppCommon subclass;
        // otherwise it throws ClassCastException.
        return (PDQuteAppCommon) c.getApplicationContext();
    }

    @Override
    public DatabaseHelper getCtx() {
        // Fetches the helper again only when it is missing and the manager exists, so before
        // onCreate this returns null.
        if (mCtx == null && mManager != null) {
            mCtx = mManager.getHelper();
        }

        return mCtx;
    }

    @Override
    public SQLiteDatabase getDb() {
        if (mCon == null) {
            mCon = DatabaseManager.getInstance().openDatabase(TAG);
        }

        return mCon;
    }

    @Override
    public SQLiteDatabase getDb1() {
        // Kept separate from mCon, so the first call opens a second handle under the same tag.
        if (mCon1 == null) {
            mCon1 = DatabaseManager.getInstance().openDatabase(TAG);
        }

        return mCon1;
    }

    @Override
    public PDQuteApi getApi() {
        // Built once on first use and reused afterwards.
        if (mApi == null) {
            mApi = new PDQuteApi(getApplicationContext(), "YOUR_APP_ID", "https://api.vendor.example/api.php/api/pdqute/", "https://api.vendor.example");
        }

        return mApi;
    }

    @Override
    public APP_TYPE getType() {
        return APP_TYPE.EASYSWITCH;
    }
}
