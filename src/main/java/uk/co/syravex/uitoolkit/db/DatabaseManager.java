package uk.co.syravex.uitoolkit.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager<T>
{
	private final static String TAG = "DatabaseManager";
	/**
	 * The instance for database object
	 */
	private static DatabaseManager instance;
	
	/**
	 * The open database helper
	 */
	private SQLiteOpenHelper mDatabaseHelper;
	
	/**
	 * The shared database connection
	 */
	private SQLiteDatabase mDatabase;
	
	/**
	 * Counter for open and close connections - must be 0 if all closed.
	 */
	private AtomicInteger mOpenCounter = new AtomicInteger(0);

	/**
	 * Constructor of the class.
	 * @param helper - SQLiteOpenHelper instance.
	 */
	public DatabaseManager(T helper)
	{
		// The helper must be a SQLiteOpenHelper, or this cast throws.
		mDatabaseHelper = (SQLiteOpenHelper)helper; 
	}

	/**
	 * Initialization of the singleton instance.
	 * @param helper - SQLiteOpenHelper instance.
	 */
	public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
		// Only the first helper is kept; later calls do nothing.
		if (instance == null) {
			instance = new DatabaseManager(helper);
		}
	}

	/**
	 * Returns the singleton Manager instance.
	 */
	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
					" is not initialized, call initializeInstance(..) method first.");
		}

		return instance;
	}

	/**
	 * Returns the helper.
	 */
	public T getHelper() 
	{
		if (mDatabaseHelper == null)
		{
			throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
					" is not initialized, call initializeInstance(..) method first.");			
		}
		return (T) mDatabaseHelper;
	}
	
	/**
	 * Open write database and returns it to caller.
	 * @param caller - the caller.
	 * @return SqLiteDatabase - a database.
	 */
	public synchronized SQLiteDatabase openDatabase(String caller) 
	{
		// Read and write opens share one counter, so only the first opener chooses the connection
		// and later callers get that same one.
		if (mOpenCounter.incrementAndGet() == 1) {
			mDatabase = mDatabaseHelper.getWritableDatabase();
		}
		
		return mDatabase;
	}

	/**
	 * Open read database and returns it to caller.
	 * @param caller - the caller.
	 * @return SqLiteDatabase - a database.
	 */
	public synchronized SQLiteDatabase openDatabaseRead(String caller) 
	{
		if (mOpenCounter.incrementAndGet() == 1) {
			// Opening new database
			mDatabase = mDatabaseHelper.getReadableDatabase();
		}
		
		return mDatabase;
	}
	
	/**
	 * Release a use of the database; the connection itself stays open.
	 * @param caller - the caller.
	 */
	public void closeDatabase(String caller) 
	{
		// Extra closes are ignored so the counter never drops below zero. Every open should still
		// be matched by one close.
		if (mOpenCounter.get() == 0) 
		{
			return;
		}
		
		mOpenCounter.decrementAndGet();
	}
}
