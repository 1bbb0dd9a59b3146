/*
 * Application that, on startup, registers a DatabaseHelper with the process-wide DatabaseManager
 * singleton and opens a connection under its tag. The getters return cached handles and, if a
 * field is null, fetch the helper or open a connection again from the singleton. getApi returns
 * the mApi field, which onCreate does not assign.
 */
package com.ralmerel.pdqute;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;

import com.ralmerel.pdqute.db.DatabaseHelper;

import uk.co.syravex.uitoolkit.db.DatabaseManager;

public class PDQuteApplicationOld extends Application {
    /**
     * Tag passed to every openDatabase call made by this class.
     */
    private static final String TAG = "PDQuteApplication";

    private DatabaseHelper mCtx;
    private SQLiteDatabase mCon;
    private SQLiteDatabase mCon1;
    private DatabaseManager<DatabaseHelper> mManager;
    private PDQuteApi mApi;

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize the DatabaseManager inside a Singleton
        DatabaseManager.initializeInstance(new DatabaseHelper(getApplicationContext()));

        // now after we initialized the singleton, later on or in other classes
        // when we want to access the DatabaseManager methods we must get the instance
        mManager = DatabaseManager.getInstance();
        mCtx = mManager.getHelper();
        // The connection is opened at startup, so getDb normally returns this cached handle
        // without reopening.
        mCon = DatabaseManager.getInstance().openDatabase(TAG);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    public static PDQuteApplicationOld getApplication(Context context) {
        return (PDQuteApplicationOld) context.getApplicationContext();
    }

    public DatabaseHelper getCtx() {
        // The helper can be recovered only once onCreate has set mManager; before that this
        // returns null.
        if (mCtx == null) {
            if (mManager != null)
                mCtx = mManager.getHelper();
        }
        return mCtx;
    }

    public SQLiteDatabase getDb() {
        if (mCon == null) {
            mCon = DatabaseManager.getInstance().openDatabase(TAG);
        }
        return mCon;
    }

    /**
     * Second handle kept in its own field; it is opened lazily on first use with the same tag as
     * getDb.
     */
    public SQLiteDatabase getDb1() {
        if (mCon1 == null) {
            mCon1 = DatabaseManager.getInstance().openDatabase(TAG);
        }
        return mCon1;
    }

    public PDQuteApi getApi() {
        return mApi;
    }
}
