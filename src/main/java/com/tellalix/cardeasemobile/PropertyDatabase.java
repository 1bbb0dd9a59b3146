/*
 * Keeps the library's persistent state in one SQLCipher-encrypted SQLite database reached through
 * a shared instance: name/value property tables, a files table of downloaded binaries, a queue of
 * offline transaction records and a queue of device event requests. initialise must run first; it
 * copies any legacy unencrypted database into the encrypted file and then opens it, and
 * getInstance throws until that has happened. Opening runs onCreate or the version-stepped
 * onUpgrade, which must use their db argument because the database field is not yet assigned while
 * the constructor is still running. Lists, pairs, currencies and application data are flattened to
 * delimited strings on write and parsed back on read, while objects go through Java serialization.
 */
package com.tellalix.cardeasemobile;

import net.iharder.Base64;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import net.sqlcipher.Cursor;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.StorageErrorCode;
import com.tellalix.cardeasemobile.OfflineRequest.CEMOfflineRequestState;
import com.tellalix.cardeasemobile.OfflineTransactionRecord.Scope;

/**
 * Open helper for the encrypted file; one instance holds one writable connection in the database
 * field, and every instance method without a db parameter works through that connection.
 */
class PropertyDatabase extends SQLiteOpenHelper
{
	/**
	 * The first four names are package-visible so callers can pass them as the databaseName
	 * argument of the generic put and get methods; the last three are only touched by the
	 * dedicated file, offline record and device event methods in this class.
	 */
	class TableNames
	{
		final static String propertiesTable = "properties";
		final static String transactionDataTable = "transaction_data";
		final static String transactionDetailsTable = "transaction_details";
		final static String tmsPropertiesTable = "tms_properties";
		
		private final static String filesTable = "files";
		private final static String offlineRecordsTable = "offline_records";
		private final static String deviceEventRecordsTable = "device_event_records";
	}
	
	/**
	 * Column names shared by offline_records and device_event_records; the device event table is
	 * created with only a subset of them (no type, auth, amount, reference, mode or scope
	 * columns).
	 */
	private class OfflineRecordColumns
	{
		private static final String guidColumn = "guid";
		private static final String dateAndTimeColumn = "date_and_time";
		private static final String lastRetryDateColumn = "last_retry_date_and_time";
		private static final String serverUrlColumn = "server_url";
		private static final String serverTimeoutColumn = "server_timeout";
		private static final String requestXmlColumn = "request_xml";
		private static final String stateColumn = "state";
		private static final String typeColumn = "type";
		private static final String authTypeColumn = "auth_type";
		private static final String errorCodesColumn = "error_codes";
		private static final String amountColumn = "amount";
		private static final String gratuityColumn = "gratuity";
		private static final String referenceColumn = "reference";
		private static final String liveModeColumn = "live_mode";
		private static final String scopeColumn = "scope";
		private static final String linkedCardEaseRefColumn = "linked_card_ease_ref";
	}
	
	static final String lastTransactionDetails = "last_transaction_details";
	static final String lastRefundDetails = "last_refund_details";
	
	/**
	 * Unencrypted database from before encryption; it is only read by migrateLegacyDatabase, which
	 * deletes it afterwards, and deleteAllDatabases.
	 */
	private final static String propertiesDbName = "CardEaseMobileProperties.db";
	/**
	 * Encrypted file opened by the constructor with the caller's password; databaseNotCreated
	 * checks for it to tell whether any password has been set yet.
	 */
	private final static String encryptedDbName = "CardEaseMobilePropertiesE.db";
	private final static String tmsDbName = "TmsUpdateProperty.db";
	/**
	 * Current schema version; raising it makes the helper call onUpgrade with the stored version,
	 * so each new schema step needs its own oldVersion branch there as well as a matching change
	 * in onCreate.
	 */
	private final static int databaseVersion = 15;
	
	/**
	 * Column names of the files table; identifier is its primary key, so a file is replaced
	 * whenever another file with the same identifier is stored.
	 */
	private final static String identifierColumn = "identifier";
	private final static String versionColumn = "version";
	private final static String dataColumn = "data";
	private final static String filenameColumn = "filename";
	private final static String fileCategoryColumn = "fileCategory";
	private final static String pinpadTypeColumn = "pinpadType";
	private final static String nameColumn = "name";
	private final static String valueColumn = "value";
	
	// Shared instance
	private static PropertyDatabase instance;
	
	/**
	 * Writable connection opened by the constructor; it stays null while onCreate or onUpgrade run
	 * inside the constructor, and closeInstance closes it.
	 */
	private SQLiteDatabase database;

	/**
	 * Migration runs before the open so that the helper finds the copied data carrying its legacy
	 * version number and upgrades it from there rather than creating a fresh schema.
	 */
	static synchronized void initialise(String password, Context context) throws StorageException
	{
		migrateLegacyDatabase(password, context);
		instance = new PropertyDatabase(password, context);
	}
	
	static synchronized boolean isInitialised()
	{
		return instance != null;
	}
	
	/**
	 * Runs only when the legacy file exists; because that file is deleted at the end, a successful
	 * migration happens once per install.
	 */
	private static void migrateLegacyDatabase(String password, Context context) throws StorageException
	{
		// Determine if there is a legacy database lying around
		File dbFile = context.getDatabasePath(propertiesDbName);
		if (dbFile.exists())
		{
			Log.d("CardEaseMobile", "Migrating database");
			
			// Copy the contents and schema
			SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(dbFile, "", null);
			
			// The version is read before the export because sqlcipher_export copies schema and
			// rows but the version number has to be set separately on the encrypted copy.
			int version = legacy.getVersion();
			
			// Export the legacy contents into the encrypted database
			legacy.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY %s", context.getDatabasePath(encryptedDbName).getAbsolutePath(), DatabaseUtils.sqlEscapeString(password)));
			
			// Copies every table of the legacy database into the attached encrypted database,
			// which is keyed with the escaped password given in the ATTACH statement.
			legacy.rawExecSQL(String.format("SELECT sqlcipher_export('encrypted')"));
			// Detach and close must happen before the encrypted file is opened again by the
			// migrator helper below.
			legacy.rawExecSQL(String.format("DETACH DATABASE encrypted"));
			legacy.close();
			
			// Ensure the encrypted database gets the legacy version number
			class EncryptedDatabaseMigrator extends SQLiteOpenHelper
			{
				/**
				 * Passing the legacy version as the helper version means the helper sees the
				 * freshly exported file at a lower version and calls the empty onCreate or
				 * onUpgrade instead of building tables.
				 */
				EncryptedDatabaseMigrator(String password, int version, Context context) throws StorageException
				{
					super(context, encryptedDbName, null, version);
					
					try
					{
						// A wrong password or unreadable file surfaces here as an SQLException,
						// mapped to FailedToMigrate below.
						SQLiteDatabase database = getWritableDatabase(password);
						
						// Carry the legacy schema version over to the encrypted database
						database.setVersion(version);
						
						// Closed straight away; the real connection is opened later by the
						// PropertyDatabase constructor.
						database.close();
					}
					catch(net.sqlcipher.SQLException exp)
					{
						// The exception leaves before the delete calls below, so the legacy file
						// survives and the migration is attempted again on the next initialise.
						throw new StorageException(StorageErrorCode.FailedToMigrate);
					}
					
				}
				
				/**
				 * Nothing to do here because sqlcipher_export already copied the full schema and
				 * data.
				 */
				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
				{
					// Essentially a no-op as the database was previously copied over entirely
				}
				
				@Override
				public void onCreate(SQLiteDatabase db)
				{
					// Also a no-op
				}
			}
			
			// Constructed only for the side effect of setting the version in its constructor.
			new EncryptedDatabaseMigrator(password, version, context);
			
			// Also remove TMS update database
			context.deleteDatabase(tmsDbName);
			
			// Delete the old database
			context.deleteDatabase(propertiesDbName);
		}
	}
	
	/**
	 * getWritableDatabase runs onCreate for a new file or onUpgrade when the stored version is
	 * below databaseVersion; a wrong password fails with an SQLException reported as FailedToOpen.
	 */
	private PropertyDatabase(String password, Context context) throws StorageException
	{
		super(context, encryptedDbName, null, databaseVersion);
		
		try
		{
			database = getWritableDatabase(password);
		}
		catch(net.sqlcipher.SQLException exp)
		{
			throw new StorageException(StorageErrorCode.FailedToOpen);
		}
	}
	
	/**
	 * Throws an unchecked exception rather than returning null, so callers need no null check but
	 * must call initialise first.
	 */
	static synchronized PropertyDatabase getInstance()
	{
		if(!isInitialised())
			throw new CardEaseMobileInitialisationException("CardEaseMobile hasn't been initialised");
		
		return instance;
	}
	
	/**
	 * Closes the connection and clears the shared reference, after which getInstance throws until
	 * initialise is called again.
	 */
	static synchronized void closeInstance()
	{
		if(instance != null)
		{
			instance.database.close();
			instance = null;
		}
	}
	
    /**
     * Builds the full current schema in one go; it must produce the same tables and columns that
     * onUpgrade produces step by step for older files.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
    	Log.d("CardEaseMobile", "Creating database");
    	
    	// The three name/value tables use name as primary key, which is what lets the put methods
    	// use REPLACE INTO as an upsert.
    	db.execSQL("CREATE TABLE " + TableNames.propertiesTable + " (name TEXT PRIMARY KEY,value TEXT);");
    	db.execSQL("CREATE TABLE " + TableNames.transactionDataTable + " (name TEXT PRIMARY KEY,value TEXT);");
    	// transaction_details stores its value as a BLOB, matching putObject and getObject, which
    	// store and read serialized bytes.
    	db.execSQL("CREATE TABLE " + TableNames.transactionDetailsTable + " (name TEXT PRIMARY KEY,value BLOB);");
    	
    	// Files are keyed only by identifier; category and PIN pad type are ordinary columns used
    	// as filters.
    	String createTmsTableSql = "CREATE TABLE " + TableNames.filesTable + " ( " +
    							   identifierColumn + " TEXT PRIMARY KEY, " +
    							   versionColumn + " TEXT , " +
    							   dataColumn + " BLOB , " +
    							   filenameColumn + " TEXT , " +
    							   fileCategoryColumn + " TEXT , " +
    							   pinpadTypeColumn + " TEXT ); ";
    	
    	db.execSQL(createTmsTableSql);
    	
    	db.execSQL("CREATE TABLE " + TableNames.tmsPropertiesTable + " (name TEXT PRIMARY KEY,value TEXT);");
    	
    	// guid is AUTOINCREMENT, so rows get their ids from SQLite and insertRecord does not
    	// supply one.
    	db.execSQL("CREATE TABLE " + TableNames.offlineRecordsTable + " (" +
    			OfflineRecordColumns.guidColumn + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
    			OfflineRecordColumns.dateAndTimeColumn + " TEXT," + 
    			OfflineRecordColumns.lastRetryDateColumn + " TEXT," + 
    			OfflineRecordColumns.serverUrlColumn + " TEXT," + 
    			OfflineRecordColumns.serverTimeoutColumn + " TEXT," +
    			OfflineRecordColumns.requestXmlColumn + " TEXT," + 
    			OfflineRecordColumns.stateColumn + " TEXT," +
    			OfflineRecordColumns.typeColumn + " TEXT," +
    			OfflineRecordColumns.authTypeColumn + " TEXT," +
    			OfflineRecordColumns.errorCodesColumn + " TEXT," +
    			OfflineRecordColumns.amountColumn + " TEXT," +
    			OfflineRecordColumns.gratuityColumn + " TEXT," +
    			OfflineRecordColumns.referenceColumn + " TEXT," +
    			OfflineRecordColumns.liveModeColumn + " TEXT," +
    			OfflineRecordColumns.scopeColumn + " TEXT," + 
    			OfflineRecordColumns.linkedCardEaseRefColumn + " TEXT" +
    			" );");
    	
    	// Shared with the version 13 upgrade step so both paths create an identical device event
    	// table.
    	createDeviceEventTable(db);
	}
    
    /**
     * Steps are cumulative: every branch whose threshold is at or above oldVersion runs, in file
     * order. For example an upgrade from 9 runs the unconditional steps, then the 9, 10, 11, 12,
     * 13 and 14 branches.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    	Log.d("CardEaseMobile", "Upgrading database");
    	
    	// IF NOT EXISTS makes these statements harmless when upgrading from a version that already
    	// had the tables.
    	db.execSQL("CREATE TABLE IF NOT EXISTS " + TableNames.transactionDataTable + " (name TEXT PRIMARY KEY,value TEXT);");
    	db.execSQL("CREATE TABLE IF NOT EXISTS " + TableNames.transactionDetailsTable + " (name TEXT PRIMARY KEY,value BLOB);");
    	
    	String createTmsTableSql = "CREATE TABLE IF NOT EXISTS " + TableNames.filesTable + " ( " +
				   identifierColumn + " TEXT PRIMARY KEY, " +
				   versionColumn + " TEXT , " +
				   dataColumn + " BLOB , " +
				   filenameColumn + " TEXT , " +
				   fileCategoryColumn + " TEXT , " +
				   pinpadTypeColumn + " TEXT ); ";
    	db.execSQL(createTmsTableSql);
    	
    	// Move the kernel stored in the properties table to the files table
    	Cursor cursor = db.rawQuery("SELECT value FROM " + TableNames.propertiesTable + " WHERE name=?", new String[] {"kernel"});
    	// Stays null when there is no kernel row, which skips the whole move below.
    	String kernelStr = null;
		if((cursor != null) && (cursor.moveToFirst()))
		{
			kernelStr = cursor.getString(0);
		}
		if(cursor != null)
			cursor.close();

		// The kernel was kept as a Base64 string in the properties table and is moved to the files
		// table as raw bytes.
		if(kernelStr != null)
		{
			// The last TMS kernel version is stored along with the kernel in the files table
			cursor = db.rawQuery("SELECT value FROM " + TableNames.propertiesTable + " WHERE name=?", new String[] {"lastTmsKernelVersion"});
			String kernelVersion = null;
			if((cursor != null) && (cursor.moveToFirst()))
			{
				kernelVersion = cursor.getString(0);
			}
			if(cursor != null)
				cursor.close();
		
			// Assigned in both branches; null marks a kernel that could not be decoded.
			byte[] kernelAsByteArray;
			try
			{
				//Decode the kernel store as String in properties table into byte array.
				kernelAsByteArray = Base64.decode(kernelStr, Base64.DONT_GUNZIP);
			}
			catch(IOException localIOException)
			{
				// The stored kernel can't be decoded, so wipe the last TMS kernel version so that the kernel is downloaded again
				db.execSQL("REPLACE INTO " + TableNames.propertiesTable + " (name,value) VALUES (?,?);", new Object[] {"lastTmsKernelVersion", ""});
				// The undecodable kernel is removed along with the version reset so the files
				// table never gets a half-migrated kernel.
				db.delete(TableNames.propertiesTable, "name=?", new String[] {"kernel"});
				kernelAsByteArray = null;
			}
			
			// The row mirrors what storeFile writes, so the moved kernel can be found by the
			// normal file lookups with the Software category and THYRON PIN pad type.
			ContentValues bytesValues = new ContentValues();
			bytesValues.put(identifierColumn, "kernel");
			bytesValues.put(versionColumn, kernelVersion);
			bytesValues.put(dataColumn, kernelAsByteArray);
			bytesValues.put(filenameColumn, "f:\\boot");
			bytesValues.put(fileCategoryColumn, CardEaseMobileProperties.FileCategory.Software.toString());
			bytesValues.put(pinpadTypeColumn, CardEaseMobileProperties.PinPadModel.THYRON.toString());
		
			// An undecodable kernel is not written; with its version cleared it is fetched again
			// later.
			if(kernelAsByteArray != null)
				db.replaceOrThrow(TableNames.filesTable, null, bytesValues);
			
			// Removes the old property in both the decoded and failed cases.
			db.delete(TableNames.propertiesTable, "name=?", new String[] {"kernel"});
		}
		
		// Recreate the tms_properties table
		db.execSQL("DROP TABLE IF EXISTS " + TableNames.tmsPropertiesTable);
		// tms_properties is dropped and recreated on every upgrade, so its contents never survive
		// a version change.
		db.execSQL("CREATE TABLE " + TableNames.tmsPropertiesTable + " (name TEXT PRIMARY KEY,value TEXT);");
		
		// Tables created here lack the auth type, scope and linked reference columns; those are
		// added by the version 9 and 12 branches, which also run for this oldVersion.
		if(oldVersion <= 5)
		{
			db.execSQL("CREATE TABLE " + TableNames.offlineRecordsTable + " (" +
	    			OfflineRecordColumns.guidColumn + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
	    			OfflineRecordColumns.dateAndTimeColumn + " TEXT," + 
	    			OfflineRecordColumns.lastRetryDateColumn + " TEXT," + 
	    			OfflineRecordColumns.serverUrlColumn + " TEXT," + 
	    			OfflineRecordColumns.serverTimeoutColumn + " TEXT," +
	    			OfflineRecordColumns.requestXmlColumn + " TEXT," + 
	    			OfflineRecordColumns.stateColumn + " TEXT," +
	    			OfflineRecordColumns.typeColumn + " TEXT," +
	    			OfflineRecordColumns.errorCodesColumn + " TEXT," +
	    			OfflineRecordColumns.amountColumn + " TEXT," +
	    			OfflineRecordColumns.gratuityColumn + " TEXT," +
	    			OfflineRecordColumns.referenceColumn + " TEXT," +
	    			OfflineRecordColumns.liveModeColumn + " TEXT" +
	    			");");
		}
		
		// Only an exact version 6 database had an offline table without the gratuity column; older
		// versions get it from the CREATE above, newer ones already have it.
		if(oldVersion == 6)
		{
			db.execSQL("ALTER TABLE " + TableNames.offlineRecordsTable + " ADD "
					+ OfflineRecordColumns.gratuityColumn + " TEXT"
					+ " AFTER "
					+ OfflineRecordColumns.amountColumn
					+ ";");

			// Existing rows are given a gratuity of 0 so later reads see a value instead of NULL.
			db.execSQL("UPDATE " + TableNames.offlineRecordsTable + " SET "
					+ OfflineRecordColumns.gratuityColumn +"=0");
		}
		
		// Migrate over generic signature check required setting to TMS properties
		if(oldVersion <= 7)
		{
			// Four legacy booleans are packed into one integer, one bit each. For example ICC
			// refund and contactless magstripe checks set give 1 | 8 = 9.
			FlagSet amountConfig = new FlagSet();
			
			// First check they aren't using a newer version that already has been migrated
			String iccRefundSignatureCheckRequired = getString(db, TableNames.propertiesTable, "iccRefundSignatureCheckRequired", null);
		
			// The bit packing only runs when the old key still exists; a database that was already
			// migrated has no such key and is left alone.
			if(iccRefundSignatureCheckRequired != null)
			{
				if(getBoolean(db, TableNames.propertiesTable, "iccRefundSignatureCheckRequired", false))
				{
					amountConfig.bits |= 1;
				}
				
				if(getBoolean(db, TableNames.propertiesTable, "swipeRefundSignatureCheckRequired", false))
				{
					amountConfig.bits |= 2;
				}
				
				if(getBoolean(db, TableNames.propertiesTable, "contactlessIccSignatureCheckRequired", false))
				{
					amountConfig.bits |= 4;
				}
				
				if(getBoolean(db, TableNames.propertiesTable, "contactlessMagstripeSignatureCheckRequired", false))
				{
					amountConfig.bits |= 8;
				}
				
				// The new value is written before the old keys are deleted, so a failed write
				// leaves the old keys in place and only logs.
				try
				{
					putInt(db, TableNames.propertiesTable, "refundSignatureCheckRequired", amountConfig.bits);
					
					db.delete(TableNames.propertiesTable, "name=?", new String[] {"iccRefundSignatureCheckRequired"});
					db.delete(TableNames.propertiesTable, "name=?", new String[] {"swipeRefundSignatureCheckRequired"});
					db.delete(TableNames.propertiesTable, "name=?", new String[] {"contactlessIccSignatureCheckRequired"});
					db.delete(TableNames.propertiesTable, "name=?", new String[] {"contactlessMagstripeSignatureCheckRequired"});
				}
				catch(StorageException tmsException)
				{
					Log.d("CardEaseMobile-Database", "Failed to save migrated to TMS property SignatureCheckRequired");
					tmsException.printStackTrace();
				}
			}
			
			// A fresh flag set for the second group; emvEnabled and magstripeEnabled default to
			// true, so a missing key there counts as enabled. With only the defaults the value is
			// 1 | 2 = 3.
			amountConfig = new FlagSet();
			
			// First check they aren't using a newer version that already has been migrated
			String emvEnabled = getString(db, TableNames.propertiesTable, "emvEnabled", null);
		
			if(emvEnabled != null)
			{
				if(getBoolean(db, TableNames.propertiesTable, "emvEnabled", true))
				{
					amountConfig.bits |= 1;
				}
				
				if(getBoolean(db, TableNames.propertiesTable, "magstripeEnabled", true))
				{
					amountConfig.bits |= 2;
				}
				
				if(getBoolean(db, TableNames.propertiesTable, "contactlessEmvEnabled", false))
				{
					amountConfig.bits |= 4;
				}
				
				if(getBoolean(db, TableNames.propertiesTable, "contactlessMagstripeEnabled", false))
				{
					amountConfig.bits |= 8;
				}
				
				try
				{
					// Same write-then-delete order as the signature settings, with failures logged
					// and the old keys kept.
					putInt(db, TableNames.propertiesTable, "cardDataInputCapability", amountConfig.bits);
					
					db.delete(TableNames.propertiesTable, "name=?", new String[] {"emvEnabled"});
					db.delete(TableNames.propertiesTable, "name=?", new String[] {"magstripeEnabled"});
					db.delete(TableNames.propertiesTable, "name=?", new String[] {"contactlessEmvEnabled"});
					db.delete(TableNames.propertiesTable, "name=?", new String[] {"contactlessMagstripeEnabled"});
				}
				catch(StorageException tmsException)
				{
					Log.d("CardEaseMobile-Database", "Failed to save migrated to TMS property CardDataInputCapability");
					tmsException.printStackTrace();
				}
			}
		}
		
		// Upgrade stored offline records
		if(oldVersion <= 9)
		{
			// Adds the auth type column, then gives every existing row the EMPTY type so the enum
			// lookup in the record queries can parse it.
			db.execSQL("ALTER TABLE " + TableNames.offlineRecordsTable + " ADD "
					+ OfflineRecordColumns.authTypeColumn + " TEXT" + " AFTER "
					+ OfflineRecordColumns.typeColumn);
					
			db.execSQL("UPDATE " + TableNames.offlineRecordsTable + " SET "
					+ OfflineRecordColumns.authTypeColumn + "='"
					+ OfflineTransactionRecord.AuthType.EMPTY.name() + "';");
		}

		// Remove RKI key available property and request a full config update
		if(oldVersion <= 10)
		{
			// The RKI key property is dropped and two flags in tms_properties ask for a full
			// configuration update on next use.
			db.delete(TableNames.propertiesTable, "name=?", new String[] {"rkiKeyAvailable"});
			
			db.execSQL("REPLACE INTO " + TableNames.tmsPropertiesTable + " (name,value) VALUES (?,?);", new Object[] { "requireFullConfigUpdate", true });
			db.execSQL("REPLACE INTO " + TableNames.tmsPropertiesTable + " (name,value) VALUES (?,?);", new Object[] { "configUpdateRequired", true });
		}
		
		if(oldVersion <= 11)
		{
			// Replace a stored PIN pad connection timeout of -1 with the default
			int pinpadTimeout = getInt(TableNames.propertiesTable, "pinPadConnectionTimeout", 300, db);
			
			// Only an explicit stored -1 is rewritten; a missing key already returns the default
			// 300.
			if(pinpadTimeout == -1)
			{
				try
				{
					putInt(db, TableNames.propertiesTable, "pinPadConnectionTimeout", 300);
				}
				catch(StorageException ex)
				{
					Log.d("CardEaseMobile-Database", "Failed to save migrated to TMS property PinPadConnectionTimeout");
					ex.printStackTrace();
				}
			}
		}
		
		// Adds scope and linked reference columns and renames old single-letter state and auth
		// type codes to the enum names the record queries expect.
		if(oldVersion <= 12)
		{
			//
			// Update the offline transactions table, migrating the previous state values into the new format.
			//
			
			// Add the new scope column and set it to public
			db.execSQL("ALTER TABLE " + TableNames.offlineRecordsTable + " ADD " + OfflineRecordColumns.scopeColumn + " TEXT" + " AFTER " + OfflineRecordColumns.liveModeColumn);
					
			// Every existing row becomes PUBLIC, which the scope filter in queryRecords and the
			// counting methods requires.
			db.execSQL("UPDATE " + TableNames.offlineRecordsTable + " SET " + OfflineRecordColumns.scopeColumn + "='" + OfflineTransactionRecord.Scope.PUBLIC + "';");
			
			// Add the linked card ease ref column and don't set anything in it
			db.execSQL("ALTER TABLE " + TableNames.offlineRecordsTable + " ADD " + OfflineRecordColumns.linkedCardEaseRefColumn + " TEXT" + " AFTER " + OfflineRecordColumns.scopeColumn);
			
			// Map the old state values onto the current state names
			db.execSQL("UPDATE " + TableNames.offlineRecordsTable + " SET " + OfflineRecordColumns.stateColumn + " =? WHERE " + OfflineRecordColumns.stateColumn + "=?",  new String[] { CEMOfflineRequestState.Pending.toString(), "a" });
			// State codes a and b become Pending and Failed; any other code is left unchanged.
			db.execSQL("UPDATE " + TableNames.offlineRecordsTable + " SET " + OfflineRecordColumns.stateColumn + " =? WHERE " + OfflineRecordColumns.stateColumn + "=?",  new String[] { CEMOfflineRequestState.Failed.toString(), "b" });
			
			// Similarly for the auth type, what was A is now EMPTY and B is now OFFLINE.
			db.execSQL("UPDATE " + TableNames.offlineRecordsTable + " SET " + OfflineRecordColumns.authTypeColumn + " =? WHERE " + OfflineRecordColumns.authTypeColumn + "=?", new String[] { OfflineTransactionRecord.AuthType.EMPTY.name(), "a" });
			// Auth codes b, c and d map to OFFLINE, VOICE_REFERRAL and DEFERRED_AUTH, with a
			// mapped to EMPTY on the line above.
			db.execSQL("UPDATE " + TableNames.offlineRecordsTable + " SET " + OfflineRecordColumns.authTypeColumn + " =? WHERE " + OfflineRecordColumns.authTypeColumn + "=?", new String[] { OfflineTransactionRecord.AuthType.OFFLINE.name(), "b" });
			db.execSQL("UPDATE " + TableNames.offlineRecordsTable + " SET " + OfflineRecordColumns.authTypeColumn + " =? WHERE " + OfflineRecordColumns.authTypeColumn + "=?", new String[] { OfflineTransactionRecord.AuthType.VOICE_REFERRAL.name(), "c" });
			db.execSQL("UPDATE " + TableNames.offlineRecordsTable + " SET " + OfflineRecordColumns.authTypeColumn + " =? WHERE " + OfflineRecordColumns.authTypeColumn + "=?", new String[] { OfflineTransactionRecord.AuthType.DEFERRED_AUTH.name(), "d" });
		}
		
		// Versions up to 13 had no device event table; the create has no IF NOT EXISTS, so it
		// relies on this branch running only for those versions.
		if(oldVersion <= 13)
		{
			createDeviceEventTable(db);
		}
		
		// The inner checks split this branch: the scope fix is only for 13 and 14, the retry reset
		// only for 14, and the confirmation cleanup for everything up to 14.
		if(oldVersion <= 14)
		{
			// Databases at 12 or below had every row set to PUBLIC by the version 12 step, so only
			// 13 and 14 can still hold rows with a NULL scope.
			if(oldVersion > 12)
			{
				// Mark records that were stored without a scope as public
				db.execSQL("UPDATE " + TableNames.offlineRecordsTable + " SET " + OfflineRecordColumns.scopeColumn + "='" + OfflineTransactionRecord.Scope.PUBLIC + "' WHERE " + OfflineRecordColumns.scopeColumn + " IS NULL;");
			}
			
			// Remove confirmation records that failed with error 5029
			removeConfirmedRecords(db);
			
			// Put failed records whose only error is 5107 back to pending
			if(oldVersion == 14)
			{
				// Runs for version 14 alone, after the confirmation records were removed by the
				// call above.
				migrateRetryStates(db);
			}
		}
	}
	
	/**
	 * Finds PUBLIC records in the Failed state whose error list is exactly the single code 5107
	 * and that were not last retried more than 30 days after creation, then sets them back to
	 * Pending with no error codes.
	 */
	private void migrateRetryStates(SQLiteDatabase db)
	{
		Cursor cursor = db.query(TableNames.offlineRecordsTable,
				new String[] { OfflineRecordColumns.guidColumn, OfflineRecordColumns.lastRetryDateColumn, OfflineRecordColumns.dateAndTimeColumn, OfflineRecordColumns.errorCodesColumn },
				String.format("%s=? AND %s=?", OfflineRecordColumns.stateColumn, OfflineRecordColumns.scopeColumn),
				new String[] { CEMOfflineRequestState.Failed.toString(), OfflineTransactionRecord.Scope.PUBLIC.name() },
				null,
				null,
				null);

		// Construct a list of the failed records
		ArrayList<Integer> failedRecordsToRetry = new ArrayList<Integer>();

		// Ids are gathered first and updated after the cursor is closed, so rows are not changed
		// while the query is being read.
		if((cursor != null) && (cursor.moveToFirst()))
		{
			do
			{
				String lastRetryDate = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.lastRetryDateColumn));
				
				// A record never retried skips the age check and goes straight to the error-code
				// test.
				if((lastRetryDate != null) && (lastRetryDate.length() > 0))
				{
					try
					{
						// Both timestamps use this fixed UTC pattern; a value that fails to parse
						// drops to the empty catch and the record still goes on to the error-code
						// check.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
						dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
						
					    Date lastRetryDateObject = dateFormat.parse(lastRetryDate);
					    
					    Date originalDateObject = dateFormat.parse(cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.dateAndTimeColumn)));

					    long timeDifferenceMs = lastRetryDateObject.getTime() - originalDateObject.getTime();
					    
					    // 30 × 24 × 60 × 60 = 2,592,000 seconds. For example a retry 31 days after
					    // creation gives 2,678,400 seconds, which is greater, so the record stays
					    // failed.
					    long relevantExpiryTimeSeconds = 30 * 24 * 60 * 60; // 30 days in seconds
					    // continue in a do-while jumps to the moveToNext condition, so the loop
					    // moves on to the next row.
					    if (timeDifferenceMs/1000 > relevantExpiryTimeSeconds)
					    {
					    	// Retried too long after the original request, leave it as failed
					    	continue;
					    }
					}
					catch (ParseException e)
					{
						
					}
				}
				
				String errorCodes = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.errorCodesColumn));
				
				// Codes are stored comma-separated; empty pieces are skipped below. For example
				// "5107" gives [5107] and qualifies, while "5107,1" gives two codes and does not.
				String[] errorCodesArray = errorCodes.split(",");

				List<Integer> errorCodeList = new ArrayList<Integer>();
				for(String code : errorCodesArray)
				{
					if(code.length() > 0)
					{
						errorCodeList.add(Integer.parseInt(code));
					}
				}
				
				// Only a list holding exactly one code equal to 5107 qualifies.
				if(errorCodeList.size() == 1 && errorCodeList.get(0) == 5107)
				{
					failedRecordsToRetry.add(cursor.getInt(cursor.getColumnIndex(OfflineRecordColumns.guidColumn)));
				}
			}
			while(cursor.moveToNext());
		}
		
		// Closed before the updates so the read cursor is released first.
		cursor.close();
		
		// Set each one back to pending
		if(failedRecordsToRetry.size() > 0)
		{
			for(Integer recordGuid : failedRecordsToRetry)
			{
				// Clearing the error codes along with the state makes a reset record look like a
				// fresh pending one.
				db.execSQL("UPDATE " + TableNames.offlineRecordsTable
						+ " SET " + OfflineRecordColumns.stateColumn + "='" + CEMOfflineRequestState.Pending.toString() + "' , " + OfflineRecordColumns.errorCodesColumn + " = NULL"
								+ " WHERE " + OfflineRecordColumns.guidColumn + "=?",
								new String[] { recordGuid.toString() });
			}
		}
	}
	
	/**
	 * Deletes SaleConf and RefundConf records, in any state and scope, whose error-code text
	 * contains 5029; ids are collected first and deleted after the cursor is closed.
	 */
	private void removeConfirmedRecords(SQLiteDatabase db)
	{
		Cursor cursor = db.query(TableNames.offlineRecordsTable,
				new String[] { OfflineRecordColumns.guidColumn, OfflineRecordColumns.errorCodesColumn },
				String.format("%s=? OR %s=?", OfflineRecordColumns.typeColumn, OfflineRecordColumns.typeColumn),
				new String[] { CEMInternalOfflineRequestType.SaleConf.toString(), CEMInternalOfflineRequestType.RefundConf.toString() },
				null,
				null,
				null);

		// Construct a list of the failed records
		ArrayList<Integer> failedRefPresentedRecords = new ArrayList<Integer>();

		if((cursor != null) && (cursor.moveToFirst()))
		{
			do
			{
				String errorCodes = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.errorCodesColumn));
				
				// A confirmation with no stored errors is kept and the loop moves on to the next
				// row.
				if(errorCodes == null)
				{
					// we don't give up on processing but we also won't do anything with this record
					continue;
				}
				
				// A plain substring test on the comma-separated code string, not a parse of
				// individual codes.
				if(errorCodes.contains("5029"))
				{
					failedRefPresentedRecords.add(cursor.getInt(cursor.getColumnIndex(OfflineRecordColumns.guidColumn)));
				}
			}
			while(cursor.moveToNext());
		}
		
		cursor.close();
		
		// Remove each one from the database
		if(failedRefPresentedRecords.size() > 0)
		{
			for(Integer recordGuid : failedRefPresentedRecords)
			{
				try
				{
					// Uses the db overload because this runs inside onUpgrade, before the instance
					// connection exists.
					deleteRecordById(recordGuid, db);
				}
				catch(StorageException tmsException)
				{
					// A failed delete is logged and the loop carries on with the remaining ids.
					Log.d("CardEaseMobile-Database", "Failed to remove already confirmed record");
					tmsException.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Has no IF NOT EXISTS, so it must run only where the table is known to be missing: onCreate
	 * and the version 13 upgrade step.
	 */
	private void createDeviceEventTable(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE " + TableNames.deviceEventRecordsTable + " (" +
    			OfflineRecordColumns.guidColumn + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
    			OfflineRecordColumns.dateAndTimeColumn + " TEXT," + 
    			OfflineRecordColumns.lastRetryDateColumn + " TEXT," + 
    			OfflineRecordColumns.serverUrlColumn + " TEXT," + 
    			OfflineRecordColumns.serverTimeoutColumn + " TEXT," +
    			OfflineRecordColumns.requestXmlColumn + " TEXT," + 
    			OfflineRecordColumns.errorCodesColumn + " TEXT," +
    			OfflineRecordColumns.stateColumn + " TEXT" +
    			");");
	}
	
	/**
	 * Checks a password by opening the encrypted file with it. A missing file accepts any
	 * non-empty password; otherwise true means the open succeeded, false means it failed, and in
	 * both cases the shared instance is closed and cleared afterwards.
	 */
	static boolean initialiseWithPassword(String password, Context context)
	{
		if(password == null)
			throw new IllegalArgumentException("Password cannot be null");
		if(password.length() == 0)
			throw new IllegalArgumentException("Password cannot be empty");
		
		// If the database hasn't been created yet, accept the password
		if(databaseNotCreated(context))
			return true;
		
		try
		{
			// Sets the shared static field directly, so the finally block below must close it
			// again.
			instance = new PropertyDatabase(password, context);
		}
		catch(StorageException creationException)
		{
			// A StorageException from the constructor, such as a wrong password, is the only
			// failure reported as false.
			return false;
		}
		finally
		{
			// After this the shared instance is null, so callers must still call initialise to use
			// the database.
			if(instance != null)
				closeInstance();
		}
		
		return true;
	}
	
	/**
	 * Only the encrypted file is checked; a legacy unencrypted file does not count as created.
	 */
	static boolean databaseNotCreated(Context context)
	{
		return !context.getDatabasePath(encryptedDbName).exists();
	}
	
	boolean rekey(String password)
	{
		if(password == null)
			throw new IllegalArgumentException("Password cannot be null");
		if(password.length() == 0)
			throw new IllegalArgumentException("Password cannot be empty");
		
		database.rawExecSQL(String.format("PRAGMA rekey = %s", DatabaseUtils.sqlEscapeString(password)));
		
		return true;
	}
	
	/**
	 * A null list gives null and an empty list gives "". For example ["a","b"] with ',' gives
	 * "a,b".
	 */
	private static String joinStrings(Vector<String> list, char delim)
	{
		String ret = null;

		if(list != null)
		{
			StringBuffer stringList = new StringBuffer();

			boolean isFirst = true;

			for(String listItem : list)
			{
				if(isFirst)
					isFirst = false;
				else
					stringList.append(delim);

				stringList.append(listItem);
			}

			ret = stringList.toString();
		}

		return ret;
	}
	
	/**
	 * Inverse of joinStrings: null gives null and "" gives an empty vector. "a,,b" gives [a, "",
	 * b], but a trailing delimiter adds no empty element: "a," gives [a].
	 */
	private static Vector<String> splitStrings(String str, char delim)
	{
		Vector<String> list;

		if(str != null)
		{
			list = new Vector<String>();

			int start = 0;
			int end = str.indexOf(delim);

			while(end != -1)
			{
				list.addElement(str.substring(start, end));
				start = end + 1;
				end = str.indexOf(delim, start);
			}

			if(start < str.length())
				list.addElement(str.substring(start));
		}
		else
		{
			list = null;
		}

		return list;
	}
	
	/**
	 * Joins pairs as key,value separated by '|'. For example (k1,v1) and (k2,v2) give
	 * "k1,v1|k2,v2"; null gives null.
	 */
	private static String joinPairs(Vector<CardEaseMobileProperties.ConfigPair> list)
	{
		String ret = null;

		if(list != null)
		{
			StringBuilder listStr = new StringBuilder();

			boolean firstEntry = true;
			for(CardEaseMobileProperties.ConfigPair entry : list)
			{
				if(firstEntry)
					firstEntry = false;
				else
					listStr.append('|');

				listStr.append(entry.key);
				listStr.append(',');
				listStr.append(entry.value);
			}

			ret = listStr.toString();
		}

		return ret;
	}
	
	/**
	 * Expects numeric code, character code, exponent and symbol separated by commas. For example
	 * "840,USD,2,$" gives numeric "840", char code "USD", exponent 2 and symbol "$". The symbol
	 * takes the rest of the string, and null or empty input gives null.
	 */
	private static Currency parseCurrency(String str)
	{
		Currency ret;

		if((str != null) && (str.length() > 0))
		{
			int start = 0;
			int end = str.indexOf(',');
			String numericCode = str.substring(start, end);

			start = end + 1;
			end = str.indexOf(',', start);
			String charCode = str.substring(start, end);

			start = end + 1;
			end = str.indexOf(',', start);
			String exponent = str.substring(start, end);

			start = end + 1;
			end = str.length();
			String symbol = str.substring(start, end);

			ret = new Currency(numericCode, symbol, charCode, Integer.parseInt(exponent));
		}
		else
		{
			ret = null;
		}

		return ret;
	}
	
	/**
	 * Field order must match parseCurrency: numeric code, char code, exponent, symbol.
	 */
	private static String serializeCurrency(Currency currency)
	{
		String ret = null;

		if(currency != null)
		{
			ret = new StringBuffer().append(currency.getNumericCode()).append(',').append(currency.getCharCode()).append(',').append(currency.getExponent()).append(',').append(currency.getSymbol()).toString();
		}

		return ret;
	}
	
	/**
	 * Writes five comma-separated fields per entry, entries separated by '|';
	 * parseApplicationDataEntry reads five fields back in the same order.
	 */
	private static String serializeApplicationData(Vector<CardEaseMobileProperties.AidTacEntry> list)
	{
		String str = null;

		if(list != null)
		{
			StringBuffer listStr = new StringBuffer();

			boolean isFirst = true;

			for(CardEaseMobileProperties.AidTacEntry listItem : list)
			{
				if(isFirst)
					isFirst = false;
				else
					listStr.append('|');

				listStr.append(listItem.aid);
				listStr.append(',');
				listStr.append(listItem.applicationVersion);
				listStr.append(',');
				listStr.append(listItem.tacDefault);
				listStr.append(',');
				listStr.append(listItem.tacDenial);
				listStr.append(',');
				listStr.append(listItem.tacOnline);
			}

			str = listStr.toString();
		}

		return str;
	}
	
	/**
	 * Each entry is split at its first comma, so a key cannot contain a comma but a value can. For
	 * example "k1,v1|k2,a,b" gives (k1,v1) and (k2,"a,b").
	 */
	private static Vector<CardEaseMobileProperties.ConfigPair> parsePairs(String str)
	{
		Vector<CardEaseMobileProperties.ConfigPair> list;

		if(str != null)
		{
			list = new Vector<CardEaseMobileProperties.ConfigPair>();

			int start = 0;
			int end = str.indexOf('|');

			while(end != -1)
			{
				String entry = str.substring(start, end);

				int delim = entry.indexOf(',');
				String field1 = entry.substring(0, delim);
				String field2 = entry.substring(delim + 1);
				list.addElement(new CardEaseMobileProperties.ConfigPair(field1, field2));

				start = end + 1;
				end = str.indexOf('|', start);
			}

			if(start < str.length())
			{
				String entry = str.substring(start);

				int delim = entry.indexOf(',');
				String field1 = entry.substring(0, delim);
				String field2 = entry.substring(delim + 1);
				list.addElement(new CardEaseMobileProperties.ConfigPair(field1, field2));
			}
		}
		else
		{
			list = null;
		}

		return list;
	}
	
	/**
	 * The first four fields end at a comma and the fifth takes the rest; they are passed to the
	 * AidTacEntry constructor in the order they were written by serializeApplicationData.
	 */
	private static CardEaseMobileProperties.AidTacEntry parseApplicationDataEntry(String str)
	{
		CardEaseMobileProperties.AidTacEntry entry;

		int start = 0;
		int end = str.indexOf(',');
		String applicationName = str.substring(start, end);

		start = end + 1;
		end = str.indexOf(',', start);
		String applicationVendor = str.substring(start, end);

		start = end + 1;
		end = str.indexOf(',', start);
		String applicationVersion = str.substring(start, end);

		start = end + 1;
		end = str.indexOf(',', start);
		String applicationDescription = str.substring(start, end);

		start = end + 1;
		end = str.length();
		String applicationIdentifier = str.substring(start, end);

		entry = new CardEaseMobileProperties.AidTacEntry(applicationName, applicationVendor, applicationVersion, applicationDescription, applicationIdentifier);

		return entry;
	}
	
	/**
	 * Same splitting on '|' as splitStrings, with each piece parsed as one entry; a trailing '|'
	 * adds no entry, and null gives null.
	 */
	private static Vector<CardEaseMobileProperties.AidTacEntry> parseApplicationData(String str)
	{
		Vector<CardEaseMobileProperties.AidTacEntry> list;

		if(str != null)
		{
			list = new Vector<CardEaseMobileProperties.AidTacEntry>();

			int start = 0;
			int end = str.indexOf('|');

			while(end != -1)
			{
				list.addElement(parseApplicationDataEntry(str.substring(start, end)));
				start = end + 1;
				end = str.indexOf('|', start);
			}

			if(start < str.length())
				list.addElement(parseApplicationDataEntry(str.substring(start)));
		}
		else
		{
			list = null;
		}

		return list;
	}
	
	/**
	 * Stored as one comma-joined string under a fixed key; a null vector stores NULL.
	 */
	void putReceiptCopyEmails(String databaseName, Vector<String> emails) throws StorageException
	{
		putString(databaseName, "receiptCopyToEmailAddresses", joinStrings(emails, ','));
	}
	
	/**
	 * Stored under the caller's key in the pipe and comma format read back by getList.
	 */
	void putList(String databaseName, String key, Vector<CardEaseMobileProperties.ConfigPair> value) throws StorageException
	{
		putString(databaseName, key, joinPairs(value));
	}
	
	/**
	 * Stored under the fixed key currency; a null currency stores NULL, which getCurrency turns
	 * back into null.
	 */
	void putCurrency(String databaseName, Currency value) throws StorageException
	{
		putString(databaseName, "currency", serializeCurrency(value));
	}
	
	/**
	 * Binds the serialized bytes as the value; if serialization fails serialize returns null and
	 * the row is written with a NULL value.
	 */
	void putObject(String databaseName, String key, Serializable value) throws StorageException
	{
		try
		{
			database.execSQL("REPLACE INTO " + databaseName + " (name,value) VALUES (?,?);", new Object[] {key, serialize(value)});
		}
		catch(net.sqlcipher.SQLException exp)
		{
			throw new StorageException(StorageErrorCode.FailedToWrite);
		}
	}
	
	void putApplicationData(String databaseName, Vector<CardEaseMobileProperties.AidTacEntry> value) throws StorageException
	{
		putString(databaseName, "applicationData", serializeApplicationData(value));
	}
	
	/**
	 * Uses '|' rather than ',' so items may contain commas; getStringList splits on the same
	 * character.
	 */
	void putStringList(String databaseName, String key, Vector<String> value) throws StorageException
	{
		putString(databaseName, key, joinStrings(value, '|'));
	}
	
	/**
	 * REPLACE INTO relies on name being the primary key, so a second write to the same key
	 * overwrites the row. The table name is concatenated into the SQL, so databaseName must be one
	 * of the TableNames values.
	 */
	void putString(String databaseName, String key, String value) throws StorageException
	{
		try
		{
			database.execSQL("REPLACE INTO " + databaseName + " (name,value) VALUES (?,?);", new Object[] {key, value});
		}
		catch(net.sqlcipher.SQLException exp)
		{
			throw new StorageException(StorageErrorCode.FailedToWrite);
		}
	}
	
	void putBoolean(String databaseName, String key, boolean value) throws StorageException
	{
		try
		{
			database.execSQL("REPLACE INTO " + databaseName + " (name,value) VALUES (?,?);", new Object[] {key, value});
		}
		catch(net.sqlcipher.SQLException exp)
		{
			throw new StorageException(StorageErrorCode.FailedToWrite);
		}
	}
	
	void putInt(String databaseName, String key, int value) throws StorageException
	{
		putInt(database, databaseName, key, value);
	}
	
	/**
	 * Overload taking the connection so onUpgrade can write through its db argument while the
	 * instance field is still null.
	 */
	void putInt(SQLiteDatabase db, String databaseName, String key, int value) throws StorageException
	{
		try
		{
			db.execSQL("REPLACE INTO " + databaseName + " (name,value) VALUES (?,?);", new Object[] {key, value});
		}
		catch(net.sqlcipher.SQLException exp)
		{
			throw new StorageException(StorageErrorCode.FailedToWrite);
		}
	}
	
	void putLong(String databaseName, String key, long value) throws StorageException
	{
		try
		{
			database.execSQL("REPLACE INTO " + databaseName + " (name,value) VALUES (?,?);", new Object[] {key, value});
		}
		catch(net.sqlcipher.SQLException exp)
		{
			throw new StorageException(StorageErrorCode.FailedToWrite);
		}
	}
	
	/**
	 * replaceOrThrow replaces any row with the same identifier, whatever its category or PIN pad
	 * type, and an SQL failure becomes FailedToWrite.
	 */
	void storeFile(String identifier, CardEaseMobileProperties.FileCategory category, byte[] data, String version, String filename, CardEaseMobileProperties.PinPadModel pinpadType) throws StorageException
	{
		ContentValues bytesValues = new ContentValues();
		bytesValues.put(identifierColumn, identifier);
		bytesValues.put(versionColumn, version);
		bytesValues.put(dataColumn, data);
		bytesValues.put(filenameColumn, filename);
		bytesValues.put(fileCategoryColumn, category.toString());
		bytesValues.put(pinpadTypeColumn, pinpadType.toString());
		try
		{
			database.replaceOrThrow(TableNames.filesTable, null, bytesValues);
		}
		catch(net.sqlcipher.SQLException exp)
		{
			throw new StorageException(StorageErrorCode.FailedToWrite);
		}
	}
	
	/**
	 * The default is joined and split again when the key is absent, so the caller gets a new
	 * vector rather than the default object itself.
	 */
	Vector<String> getReceiptCopyEmails(String databaseName, Vector<String> defaultValue)
	{
		return splitStrings(getString(databaseName, "receiptCopyToEmailAddresses", joinStrings(defaultValue, ',')), ',');
	}
	
	/**
	 * The default goes through serializeCurrency and parseCurrency when the key is missing, giving
	 * back an equal but new Currency.
	 */
	Currency getCurrency(String databaseName, Currency defaultValue)
	{
		return parseCurrency(getString(databaseName, "currency", serializeCurrency(defaultValue)));
	}
	
	Vector<CardEaseMobileProperties.ConfigPair> getList(String databaseName, String key, Vector<CardEaseMobileProperties.ConfigPair> defaultValue)
	{
		return parsePairs(getString(databaseName, key, joinPairs(defaultValue)));
	}
	
	Vector<CardEaseMobileProperties.AidTacEntry> getApplicationData(String databaseName, Vector<CardEaseMobileProperties.AidTacEntry> defaultValue)
	{
		return parseApplicationData(getString(databaseName, "applicationData", serializeApplicationData(defaultValue)));
	}
	
	boolean getBoolean(String databaseName, String key, boolean defaultValue)
	{
		return getBoolean(database, databaseName, key, defaultValue);
	}
	
	/**
	 * The default is turned into "1" or "0" for the lookup, and only a stored value of exactly "1"
	 * reads as true.
	 */
	boolean getBoolean(SQLiteDatabase db, String databaseName, String key, boolean defaultValue)
	{
		boolean value;

		String str = getString(db, databaseName, key, defaultValue ? "1" : "0");
		if("1".equals(str))
			value = true;
		else
			value = false;

		return value;
	}
	
	String getString(String databaseName, String key, String defaultValue)
	{
		return getString(database, databaseName, key, defaultValue);
	}
	
	/**
	 * The default is used only when no row matches; a row whose value is NULL returns null.
	 */
	String getString(SQLiteDatabase db, String databaseName, String key, String defaultValue)
	{
		String value = defaultValue;

		Cursor cursor = db.rawQuery("SELECT value FROM " + databaseName + " WHERE name=?", new String[] {key});
		if((cursor != null) && (cursor.moveToFirst()))
			value = cursor.getString(0);

		if(cursor != null)
			cursor.close();

		return value;
	}
	
	/**
	 * Connection-taking overload for use during upgrades. A missing key yields the default through
	 * getString, and a non-numeric or NULL stored value falls back to the default in the catch.
	 */
	int getInt(String databaseName, String key, int defaultValue, SQLiteDatabase db)
	{
		int value;

		String str = getString(db, databaseName,key, Integer.toString(defaultValue));

		try
		{
			value = Integer.parseInt(str);
		}
		catch(NumberFormatException exp)
		{
			value = defaultValue;
		}

		return value;
	}
	
	int getInt(String databaseName, String key, int defaultValue)
	{
		return getInt(databaseName, key, defaultValue, database);
	}
	
	/**
	 * Same fallback rules as getInt: a missing, non-numeric or NULL value gives the default.
	 */
	long getLong(String databaseName, String key, long defaultValue)
	{
		long value;

		String str = getString(databaseName, key, String.valueOf(defaultValue));

		try
		{
			value = Long.parseLong(str);
		}
		catch(NumberFormatException exp)
		{
			value = defaultValue;
		}

		return value;
	}
	
	Vector<String> getStringList(String databaseName, String key, Vector<String> defaultValue)
	{
		return splitStrings(getString(databaseName, key, joinStrings(defaultValue, '|')), '|');
	}
	
	Object getObject(String databaseName, String key)
	{
		return getObject(databaseName, key, database);
	}

	/**
	 * Reads the value as a blob and deserializes it; a missing row, a NULL value or a failed
	 * deserialization all give null.
	 */
	Object getObject(String databaseName, String key, SQLiteDatabase db)
	{
		Object ret;

		byte[] objectArray = null;
		Cursor cursor = db.rawQuery("SELECT value FROM " + databaseName + " WHERE name=?", new String[] {key});
		if((cursor != null) && (cursor.moveToFirst()))
			objectArray = cursor.getBlob(0);
		if(cursor != null)
			cursor.close();

		if(objectArray != null)
			ret = deserialize(objectArray);
		else
			ret = null;

		return ret;
	}
	
	/**
	 * Exactly one row must match identifier, category and PIN pad type; zero matches, or more than
	 * one, are reported as FailedToWrite.
	 */
	void deleteFile(String identifier, CardEaseMobileProperties.FileCategory category, CardEaseMobileProperties.PinPadModel pinpadType) throws StorageException
	{
		int itemsDeleted = database.delete(TableNames.filesTable, String.format("%s=? AND %s=? AND %s=?", identifierColumn, fileCategoryColumn, pinpadTypeColumn), new String[] {identifier, category.toString(), pinpadType.toString()});
		if(itemsDeleted != 1)
			throw new StorageException(StorageErrorCode.FailedToWrite);
	}
	
	boolean fileExists(String identifier, CardEaseMobileProperties.FileCategory category, CardEaseMobileProperties.PinPadModel pinpadType)
	{
		// Positional arguments follow the placeholder order in the format string: identifier, PIN
		// pad type, then category.
		long recordCount = DatabaseUtils.longForQuery(database, String.format("SELECT COUNT(%2$s) FROM %1$s WHERE %2$s=? AND %3$s=? AND %4$s=?", TableNames.filesTable, identifierColumn, pinpadTypeColumn, fileCategoryColumn), new String[] {identifier, pinpadType.toString(), category.toString()});
		
		return (recordCount > 0);
	}
	
	/**
	 * Maps identifier to version for one category and PIN pad type; an empty map means no files of
	 * that kind are stored.
	 */
	HashMap<String, String> getFileVersions(CardEaseMobileProperties.FileCategory category, CardEaseMobileProperties.PinPadModel pinpadType)
	{
		Cursor cursor = database.query(TableNames.filesTable, 
									   new String[] {identifierColumn, versionColumn},
									   String.format("%s=? AND %s=?", fileCategoryColumn, pinpadTypeColumn),
									   new String[] {category.toString(), pinpadType.toString()},
									   null,
									   null,
									   null,
									   null);

		HashMap<String, String> fileVersions = new HashMap<String, String>();

		if((cursor != null) && (cursor.moveToFirst()))
		{
			do
			{
				String identifier = cursor.getString(cursor.getColumnIndex(identifierColumn));
				String version = cursor.getString(cursor.getColumnIndex(versionColumn));

				fileVersions.put(identifier, version);
			}
			while(cursor.moveToNext());
		}

		if(cursor != null)
			cursor.close();

		return fileVersions;
	}
	
	/**
	 * Maps file name to version; two rows with the same file name leave only the last one read.
	 */
	HashMap<String, String> getFileNames(CardEaseMobileProperties.FileCategory fileCategory, CardEaseMobileProperties.PinPadModel pinPadType)
	{
		Cursor cursor = database.query(TableNames.filesTable, 
									   new String[] {filenameColumn, versionColumn},
									   String.format("%s=? AND %s=?", fileCategoryColumn, pinpadTypeColumn),
									   new String[] {fileCategory.toString(), pinPadType.toString()},
									   null,
									   null,
									   null,
									   null);

		HashMap<String, String> fileNames = new HashMap<String,String>();

		if((cursor != null) && (cursor.moveToFirst()))
		{
			do
			{
				String fileName = cursor.getString(cursor.getColumnIndex(filenameColumn));
				String version = cursor.getString(cursor.getColumnIndex(versionColumn));

				fileNames.put(fileName, version);
			}
			while(cursor.moveToNext());
		}

		if(cursor != null)
			cursor.close();

		return fileNames;
	}
	
	/**
	 * A null version leaves out the version condition, so the file name of any matching version
	 * can be returned.
	 */
	String getFileName(String identifier, CardEaseMobileProperties.FileCategory category, CardEaseMobileProperties.PinPadModel pinpadType, String version)
	{
		StringBuilder getFileNameQueryBuf = new StringBuilder();
		getFileNameQueryBuf.append(String.format("SELECT %1$s FROM %2$s WHERE %3$s=? AND " +
											" %4$s=? AND %5$s=?",
								   filenameColumn,
								   TableNames.filesTable,
								   identifierColumn,
								   pinpadTypeColumn,
								   fileCategoryColumn));

		String[] queryArgs;
		if(version != null)
		{
			getFileNameQueryBuf.append(String.format(" AND %s=?",versionColumn));
			queryArgs = new String[] { identifier, pinpadType.toString(), category.toString(), version };
		}
		else
			queryArgs = new String[] {identifier, pinpadType.toString(), category.toString()};

		return DatabaseUtils.stringForQuery(database, getFileNameQueryBuf.toString(), queryArgs);
	}
	
	/**
	 * Fetches the blob in slices of at most one million bytes using substr, building the result in
	 * a ByteAccumulator so no single query returns the whole blob. For example a 2,500,000-byte
	 * blob is read as bytes 1–1,000,000, then 1,000,001–2,000,000, then 2,000,001–2,500,000.
	 */
	byte[] getFileData(String identifier , CardEaseMobileProperties.FileCategory category , String version, CardEaseMobileProperties.PinPadModel pinpadType)
	{
		StringBuilder getFileDataQueryBuf = new StringBuilder();

		getFileDataQueryBuf.append(String.format(" %s=? AND %s=? AND %s=?",
								   identifierColumn,
								   pinpadTypeColumn,
								   fileCategoryColumn));

		String[] queryArgs;
		if(version != null)
		{
			getFileDataQueryBuf.append(String.format(" AND %s=? ", versionColumn));
			queryArgs = new String[] { identifier, pinpadType.toString(), category.toString(), version };
		}
		else
			queryArgs = new String[] {identifier, pinpadType.toString(), category.toString()};

		// Slice size used both as the substr length and as the step between slice start positions.
		final long maxCharactersToReadPerQuery = 1000000;

		String getFileDataLengthQuery = String.format("SELECT length(%1$s) FROM %2$s WHERE %3$s",
						  dataColumn,
						  TableNames.filesTable,
						  getFileDataQueryBuf.toString());

		ByteAccumulator dataAccumulator = new ByteAccumulator();

		// Total blob length; a zero length skips the loop and leads to a null result.
		long remainingBytes = DatabaseUtils.longForQuery(database,getFileDataLengthQuery + "", queryArgs);
		long lastByteRead;
		long firstByteToRead = 1;

		// The first slice ends at the chunk size or at the blob end, whichever comes first.
		if(remainingBytes > maxCharactersToReadPerQuery)
			lastByteRead = maxCharactersToReadPerQuery;
		else
			lastByteRead = remainingBytes;

		// Read the data in chunks
		while(firstByteToRead <= lastByteRead)
		{
			// substr positions are 1-based, which is why firstByteToRead starts at 1; the last
			// slice asks for a full chunk and receives only what remains.
			Cursor byteCursor = database.query(TableNames.filesTable, new String[] {"substr(" + dataColumn + ","
								+ firstByteToRead + "," + maxCharactersToReadPerQuery + ") as " + dataColumn}, getFileDataQueryBuf.toString() , queryArgs, null, null, null, null);

			if(byteCursor != null)
			{
				try
				{
					if(byteCursor.moveToFirst())
					{
						byte currentByte[] = byteCursor.getBlob(byteCursor.getColumnIndex(dataColumn));
						dataAccumulator.append(currentByte, 0, currentByte.length);
					}
				}
				finally
				{
					byteCursor.close();
				}
			}

			// The next slice starts just past the last byte read, and its end is capped at
			// remainingBytes so the loop condition fails once the end has been reached.
			firstByteToRead = lastByteRead+1;
			if((remainingBytes - lastByteRead) > maxCharactersToReadPerQuery)
				lastByteRead = lastByteRead + maxCharactersToReadPerQuery ;
			else
				lastByteRead = remainingBytes;
		}

		byte returnArray[] = null;
		// An empty accumulator is returned as null rather than as an empty array.
		if(dataAccumulator.length() > 0)
		{
			returnArray = dataAccumulator.toByteArray();
		}

		return returnArray;
	}
	
	/**
	 * Transaction calls must be paired: beginTransaction, then setTransactionSuccessful if the
	 * work succeeded, then endTransaction, which commits only when marked successful and otherwise
	 * rolls back.
	 */
	void beginTransaction()
	{
		database.beginTransaction();
	}
	
	void setTransactionSuccessful()
	{
		database.setTransactionSuccessful();
	}
	
	void endTransaction()
	{
		database.endTransaction();
	}
	
	/**
	 * Removes only the encrypted file; a later initialise then starts from an empty schema unless
	 * a legacy file is still present.
	 */
	static void deleteEncryptedDatabase(Context context)
	{
		context.deleteDatabase(encryptedDbName);
	}
	
	/**
	 * Removes the legacy, encrypted and update databases by name.
	 */
	static void deleteAllDatabases(Context context)
	{
		context.deleteDatabase(propertiesDbName);
		context.deleteDatabase(encryptedDbName);
		context.deleteDatabase(tmsDbName);
	}
	
	List<OfflineTransactionRecord> getPendingRecords(Scope scope) throws StorageException
	{
		return queryRecords(CEMOfflineRequestState.Pending, scope);
	}
	
	List<OfflineTransactionRecord> getFailedRecords(Scope scope) throws StorageException
	{
		return queryRecords(CEMOfflineRequestState.Failed, scope);
	}
	
	/**
	 * Filters by state, by the current live-mode flag stored as YES or NO, and by scope name, so
	 * records written in the other mode are not returned.
	 */
	private List<OfflineTransactionRecord> queryRecords(CEMOfflineRequestState requestState, Scope scope) throws StorageException
	{
		Cursor cursor = database.query(TableNames.offlineRecordsTable,
								   new String[] {OfflineRecordColumns.guidColumn,
												 OfflineRecordColumns.dateAndTimeColumn,
												 OfflineRecordColumns.lastRetryDateColumn,
												 OfflineRecordColumns.serverUrlColumn,
												 OfflineRecordColumns.serverTimeoutColumn,
												 OfflineRecordColumns.requestXmlColumn,
												 OfflineRecordColumns.amountColumn,
												 OfflineRecordColumns.gratuityColumn,
												 OfflineRecordColumns.referenceColumn,
												 OfflineRecordColumns.typeColumn,
												 OfflineRecordColumns.authTypeColumn,
												 OfflineRecordColumns.errorCodesColumn,
												 OfflineRecordColumns.scopeColumn,
												 OfflineRecordColumns.linkedCardEaseRefColumn},
								   String.format("%s=? AND %s=? AND %s=?", OfflineRecordColumns.stateColumn, OfflineRecordColumns.liveModeColumn, OfflineRecordColumns.scopeColumn),
								   new String[] { requestState.toString(), CardEaseMobileProperties.fetch().isLiveMode() ? "YES" : "NO", scope.name() },
								   null,
								   null,
								   null);

		// A null cursor is reported as FailedToRead; an empty result gives an empty list.
		if(cursor == null)
			throw new StorageException(StorageErrorCode.FailedToRead);

		List<OfflineTransactionRecord> records = new ArrayList<>();

		if(cursor.moveToFirst())
		{
			do
			{
				int guid = cursor.getInt(cursor.getColumnIndex(OfflineRecordColumns.guidColumn));
				String date = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.dateAndTimeColumn));
				String lastRetryDate = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.lastRetryDateColumn));
				String serverUrl = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.serverUrlColumn));
				// The timeout is stored as text and parsed here; the enum columns below are read
				// with valueOf, so they must hold exact enum names.
				int serverTimeout = Integer.parseInt(cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.serverTimeoutColumn)));
				String requestXml = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.requestXmlColumn));
				String amount = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.amountColumn));
				String gratuity = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.gratuityColumn));
				String reference = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.referenceColumn));
				String typeStr = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.typeColumn));
				OfflineTransactionRecord.AuthType authType = Enum.valueOf(OfflineTransactionRecord.AuthType.class, cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.authTypeColumn)));
				CEMInternalOfflineRequestType type = Enum.valueOf(CEMInternalOfflineRequestType.class, typeStr);
				String errorCodes = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.errorCodesColumn));
				OfflineTransactionRecord.Scope scopeEnumVal = Enum.valueOf(OfflineTransactionRecord.Scope.class, cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.scopeColumn)));
				String linkedCardEaseRef = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.linkedCardEaseRefColumn));

				// The state passed in is used for every record, since the query already filtered
				// on it.
				OfflineTransactionRecord record = new OfflineTransactionRecord(date, amount, gratuity, reference, serverUrl, serverTimeout, type, requestState, requestXml, authType, scopeEnumVal, linkedCardEaseRef);

				record.setGuid(guid);
				record.setLastRetryDate(lastRetryDate);
				// guid, retry date and errors are set after construction because the constructor
				// does not take them.
				record.decodeErrorCodes(errorCodes);

				records.add(record);
			}
			while(cursor.moveToNext());
		}

		cursor.close();
		
		return records;
	}
	
	/**
	 * Filters by linked reference, type and live mode only, so records of any state and scope are
	 * returned. A null linkedRef becomes the text "null" through the string concatenation.
	 */
	List<OfflineTransactionRecord> getRecordsByLinkedRef(String linkedRef, CEMInternalOfflineRequestType typeEnum) throws StorageException
	{
		Cursor cursor = database.query(TableNames.offlineRecordsTable,
				   new String[] {OfflineRecordColumns.guidColumn,
								 OfflineRecordColumns.dateAndTimeColumn,
								 OfflineRecordColumns.lastRetryDateColumn,
								 OfflineRecordColumns.serverUrlColumn,
								 OfflineRecordColumns.serverTimeoutColumn,
								 OfflineRecordColumns.requestXmlColumn,
								 OfflineRecordColumns.amountColumn,
								 OfflineRecordColumns.gratuityColumn,
								 OfflineRecordColumns.referenceColumn,
								 OfflineRecordColumns.typeColumn,
								 OfflineRecordColumns.authTypeColumn,
								 OfflineRecordColumns.stateColumn,
								 OfflineRecordColumns.errorCodesColumn,
								 OfflineRecordColumns.scopeColumn,
								 OfflineRecordColumns.linkedCardEaseRefColumn},
				   String.format("%s=? AND %s=? AND %s=?", OfflineRecordColumns.linkedCardEaseRefColumn, OfflineRecordColumns.typeColumn, OfflineRecordColumns.liveModeColumn),
				   new String[] { linkedRef + "", typeEnum.toString() + "", CardEaseMobileProperties.fetch().isLiveMode() ? "YES" : "NO" },
				   null,
				   null,
				   null);

		if(cursor == null)
			throw new StorageException(StorageErrorCode.FailedToRead);

		List<OfflineTransactionRecord> records = new ArrayList<>();

		if(cursor.moveToFirst())
		{
			do
			{
				int guid = cursor.getInt(cursor.getColumnIndex(OfflineRecordColumns.guidColumn));
				String date = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.dateAndTimeColumn));
				String lastRetryDate = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.lastRetryDateColumn));
				String serverUrl = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.serverUrlColumn));
				int serverTimeout = Integer.parseInt(cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.serverTimeoutColumn)));
				String requestXml = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.requestXmlColumn));
				String amount = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.amountColumn));
				String gratuity = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.gratuityColumn));
				String reference = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.referenceColumn));

				String typeStr = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.typeColumn));
				OfflineTransactionRecord.AuthType authType = Enum.valueOf(OfflineTransactionRecord.AuthType.class, cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.authTypeColumn)));
				// Unlike queryRecords, the state is read from each row because this query does not
				// filter on it.
				CEMOfflineRequestState requestState = Enum.valueOf(CEMOfflineRequestState.class, cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.stateColumn)));
				CEMInternalOfflineRequestType type = Enum.valueOf(CEMInternalOfflineRequestType.class, typeStr);
				String errorCodes = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.errorCodesColumn));
				OfflineTransactionRecord.Scope scopeEnumVal = Enum.valueOf(OfflineTransactionRecord.Scope.class, cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.scopeColumn)));
				String linkedCardEaseRefReturned = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.linkedCardEaseRefColumn));

				OfflineTransactionRecord record = new OfflineTransactionRecord(date, amount, gratuity, reference, serverUrl, serverTimeout, type, requestState, requestXml, authType, scopeEnumVal, linkedCardEaseRefReturned);

				record.setGuid(guid);
				record.setLastRetryDate(lastRetryDate);
				record.decodeErrorCodes(errorCodes);

				records.add(record);
			}
			while(cursor.moveToNext());
		}

		cursor.close();
		
		return records;
	}
	
	/**
	 * Returns the record with this guid in the current live mode, or null when there is none.
	 */
	OfflineTransactionRecord getRecord(int guid) throws StorageException
	{
		Cursor cursor = database.query(TableNames.offlineRecordsTable,
				   new String[] {OfflineRecordColumns.guidColumn,
								 OfflineRecordColumns.dateAndTimeColumn,
								 OfflineRecordColumns.lastRetryDateColumn,
								 OfflineRecordColumns.serverUrlColumn,
								 OfflineRecordColumns.serverTimeoutColumn,
								 OfflineRecordColumns.requestXmlColumn,
								 OfflineRecordColumns.amountColumn,
								 OfflineRecordColumns.gratuityColumn,
								 OfflineRecordColumns.referenceColumn,
								 OfflineRecordColumns.typeColumn,
								 OfflineRecordColumns.authTypeColumn,
								 OfflineRecordColumns.stateColumn,
								 OfflineRecordColumns.errorCodesColumn,
								 OfflineRecordColumns.scopeColumn,
								 OfflineRecordColumns.linkedCardEaseRefColumn},
				   String.format("%s=? AND %s=?", OfflineRecordColumns.guidColumn, OfflineRecordColumns.liveModeColumn),
				   new String[] { guid + "", CardEaseMobileProperties.fetch().isLiveMode() ? "YES" : "NO" },
				   null,
				   null,
				   null);

		if(cursor == null)
			throw new StorageException(StorageErrorCode.FailedToRead);

		OfflineTransactionRecord record = null;
		if(cursor.moveToFirst())
		{
			int guidReturned = cursor.getInt(cursor.getColumnIndex(OfflineRecordColumns.guidColumn));
			String date = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.dateAndTimeColumn));
			String lastRetryDate = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.lastRetryDateColumn));
			String serverUrl = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.serverUrlColumn));
			int serverTimeout = Integer.parseInt(cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.serverTimeoutColumn)));
			String requestXml = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.requestXmlColumn));
			String amount = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.amountColumn));
			String gratuity = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.gratuityColumn));
			String reference = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.referenceColumn));
			String typeStr = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.typeColumn));
			OfflineTransactionRecord.AuthType authType = Enum.valueOf(OfflineTransactionRecord.AuthType.class, cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.authTypeColumn)));
			CEMInternalOfflineRequestType type = Enum.valueOf(CEMInternalOfflineRequestType.class, typeStr);
			CEMOfflineRequestState requestState = Enum.valueOf(CEMOfflineRequestState.class, cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.stateColumn)));
			String errorCodes = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.errorCodesColumn));
			OfflineTransactionRecord.Scope scopeEnumVal = Enum.valueOf(OfflineTransactionRecord.Scope.class, cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.scopeColumn)));
			String linkedCardEaseRefReturned = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.linkedCardEaseRefColumn));

			record = new OfflineTransactionRecord(date, amount, gratuity, reference, serverUrl, serverTimeout, type, requestState, requestXml, authType, scopeEnumVal, linkedCardEaseRefReturned);

			record.setGuid(guidReturned);
			record.setLastRetryDate(lastRetryDate);
			record.decodeErrorCodes(errorCodes);
		}

		cursor.close();
		return record;
	}
	
	int countPendingRecords(Scope scopeEnumVal) throws StorageException
	{
		return countRecords(CEMOfflineRequestState.Pending, scopeEnumVal);
	}
	
	int countFailedRecords(Scope scopeEnumVal) throws StorageException
	{
		return countRecords(CEMOfflineRequestState.Failed, scopeEnumVal);
	}
	
	/**
	 * Counts rows with the same state, live-mode and scope filter used by queryRecords, so the
	 * count matches the size of that list.
	 */
	private int countRecords(CEMOfflineRequestState requestState, Scope scopeEnumVal) throws StorageException
	{
		int totalCount = 0;

		Cursor cursor = database.rawQuery("SELECT Count(*) FROM " + TableNames.offlineRecordsTable + " WHERE " + OfflineRecordColumns.stateColumn + "=? AND " + OfflineRecordColumns.liveModeColumn + "=? AND " + OfflineRecordColumns.scopeColumn + "=?",
				new String[] { requestState.toString(), CardEaseMobileProperties.fetch().isLiveMode() ? "YES" : "NO", scopeEnumVal.name() });
		if(cursor == null)
			throw new StorageException(StorageErrorCode.FailedToRead);

		if(cursor.moveToFirst())
		{
			totalCount = cursor.getInt(0);
		}

		cursor.close();
		
		return totalCount;
	}

	/**
	 * Collects the dates of pending records and sorts them as strings; with the fixed-width
	 * yyyy-MM-dd-HH-mm-ss format parsed in migrateRetryStates, text order is time order, so the
	 * first is the oldest. No pending records gives null.
	 */
	String getOldestPendingDate(Scope scopeEnumVal) throws StorageException
	{
		Cursor cursor = database.query(TableNames.offlineRecordsTable,
									   new String[] {OfflineRecordColumns.dateAndTimeColumn},
									   String.format("%s=? AND %s=? AND %s=?", OfflineRecordColumns.stateColumn, OfflineRecordColumns.liveModeColumn, OfflineRecordColumns.scopeColumn),
									   new String[] { CEMOfflineRequestState.Pending.toString(), CardEaseMobileProperties.fetch().isLiveMode() ? "YES" : "NO", scopeEnumVal.name() },
									   null,
									   null,
									   null);

		if(cursor == null)
			throw new StorageException(StorageErrorCode.FailedToRead);

		List<String> dates = new ArrayList<String>();

		if(cursor.moveToFirst())
		{
			do
			{
				dates.add(cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.dateAndTimeColumn)));
			}
			while(cursor.moveToNext());
		}

		cursor.close();

		String oldestPendingDate = null;
		if(dates.size() > 0)
		{
			Collections.sort(dates);
			oldestPendingDate = dates.get(0);
		}

		return oldestPendingDate;
	}

	int getPendingAmountTotal(Scope scope) throws StorageException
	{
		return sumAmounts(CEMOfflineRequestState.Pending, scope);
	}

	int getFailedAmountTotal(Scope scope) throws StorageException
	{
		return sumAmounts(CEMOfflineRequestState.Failed, scope);
	}

	/**
	 * Amounts are stored as text and parsed one by one with Integer.parseInt, then added into an
	 * int total; no matching rows gives 0.
	 */
	int sumAmounts(CEMOfflineRequestState requestState, Scope scope) throws StorageException
	{
		int totalAmount = 0;

		Cursor cursor = database.query(TableNames.offlineRecordsTable,
									   new String[] {OfflineRecordColumns.amountColumn},
									   String.format("%s=? AND %s=? AND %s=?", OfflineRecordColumns.stateColumn, OfflineRecordColumns.liveModeColumn, OfflineRecordColumns.scopeColumn),
									   new String[] { requestState.toString(), CardEaseMobileProperties.fetch().isLiveMode() ? "YES" : "NO", scope.name() },
									   null,
									   null,
									   null);

		if(cursor == null)
			throw new StorageException(StorageErrorCode.FailedToRead);

		if(cursor.moveToFirst())
		{
			do
			{
				int amount = Integer.parseInt(cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.amountColumn)));

				totalAmount += amount;
			}
			while(cursor.moveToNext());
		}

		cursor.close();
		
		return totalAmount;
	}

	/**
	 * The live-mode flag comes from the current properties, not from the record, and the guid is
	 * left to AUTOINCREMENT and not written back to the record object.
	 */
	void insertRecord(OfflineTransactionRecord record) throws StorageException
	{
		ContentValues values = new ContentValues();

		values.put(OfflineRecordColumns.dateAndTimeColumn, record.getDateAndTime());
		values.put(OfflineRecordColumns.serverUrlColumn, record.getServerUrl());
		values.put(OfflineRecordColumns.serverTimeoutColumn, record.getServerTimeout());
		values.put(OfflineRecordColumns.requestXmlColumn, record.getRequestXml());
		values.put(OfflineRecordColumns.stateColumn, record.getState().toString());
		values.put(OfflineRecordColumns.typeColumn, record.getRequestType().toString());
		values.put(OfflineRecordColumns.authTypeColumn, record.getAuthType().name());
		values.put(OfflineRecordColumns.errorCodesColumn, record.encodeErrorCodes());
		values.put(OfflineRecordColumns.amountColumn, record.getAmount());
		values.put(OfflineRecordColumns.gratuityColumn, record.getGratuity());
		values.put(OfflineRecordColumns.referenceColumn, record.getReference());
		values.put(OfflineRecordColumns.liveModeColumn, CardEaseMobileProperties.fetch().isLiveMode() ? "YES" : "NO");
		values.put(OfflineRecordColumns.scopeColumn, record.getScope().name());
		values.put(OfflineRecordColumns.linkedCardEaseRefColumn, record.getLinkedCardEaseRef());

		// insert reports failure by returning -1 rather than throwing.
		long result = database.insert(TableNames.offlineRecordsTable, null, values);

		if(result == -1)
		{
			throw new StorageException(StorageErrorCode.FailedToWrite);
		}
	}

	void deleteRecord(OfflineTransactionRecord record) throws StorageException
	{
		deleteRecordById(record.getGuid());
	}

	/**
	 * Overload taking the connection so removeConfirmedRecords can delete during an upgrade;
	 * deletes by guid without a live-mode filter.
	 */
	void deleteRecordById(int id, SQLiteDatabase db) throws StorageException
	{
		long result = db.delete(TableNames.offlineRecordsTable, OfflineRecordColumns.guidColumn + "=?", new String[] {id + ""});

		if(result == -1)
		{
			throw new StorageException(StorageErrorCode.FailedToWrite);
		}
	}

	void deleteRecordById(int id) throws StorageException
	{
		deleteRecordById(id, database);
	}

	/**
	 * Changes only state and error codes, located by the record's guid.
	 */
	void markRecordFailed(OfflineTransactionRecord record) throws StorageException
	{
		ContentValues values = new ContentValues();

		values.put(OfflineRecordColumns.stateColumn, CEMOfflineRequestState.Failed.toString());
		values.put(OfflineRecordColumns.errorCodesColumn, record.encodeErrorCodes());

		long result = database.update(TableNames.offlineRecordsTable, values, OfflineRecordColumns.guidColumn + "=?", new String[] { "" + record.getGuid()});

		if(result == -1)
		{
			throw new StorageException(StorageErrorCode.FailedToWrite);
		}
	}

	/**
	 * Stores the record's retry date and current error list; the state is left unchanged.
	 */
	void updateRetryDate(OfflineTransactionRecord record) throws StorageException
	{
		ContentValues values = new ContentValues();

		values.put(OfflineRecordColumns.lastRetryDateColumn, record.getLastRetryDate());
		values.put(OfflineRecordColumns.errorCodesColumn, record.encodeErrorCodes());

		long result = database.update(TableNames.offlineRecordsTable, values, OfflineRecordColumns.guidColumn + "=?", new String[] { "" + record.getGuid()});

		if(result == -1)
		{
			throw new StorageException(StorageErrorCode.FailedToWrite);
		}
	}

	/**
	 * Checks for the guid within the current live mode only.
	 */
	boolean recordExists(int rowId) throws StorageException
	{
		Cursor cursor = database.query(TableNames.offlineRecordsTable,
									   new String[] {OfflineRecordColumns.guidColumn},
									   String.format("%s=? AND %s=?", OfflineRecordColumns.guidColumn, OfflineRecordColumns.liveModeColumn),
									   new String[] {rowId + "", CardEaseMobileProperties.fetch().isLiveMode() ? "YES" : "NO"},
									   null,
									   null,
									   null);

		if(cursor == null)
			throw new StorageException(StorageErrorCode.FailedToRead);

		boolean success = cursor.moveToFirst();

		cursor.close();

		return success;
	}
	
	HashMap<CEMInternalOfflineRequestType, Integer> getPendingCountsByType(Scope scope) throws StorageException
	{
		return countsByType(CEMOfflineRequestState.Pending, scope);
	}

	HashMap<CEMInternalOfflineRequestType, Integer> getFailedCountsByType(Scope scope) throws StorageException
	{
		return countsByType(CEMOfflineRequestState.Failed, scope);
	}

	/**
	 * Groups matching records by type and counts each group. All six types are put in first with
	 * 0, so a type with no records still appears with a count of 0.
	 */
	HashMap<CEMInternalOfflineRequestType, Integer> countsByType(CEMOfflineRequestState requestState, Scope scope) throws StorageException
	{
		Cursor cursor = database.rawQuery("SELECT " + OfflineRecordColumns.typeColumn + ",Count(*) FROM " + TableNames.offlineRecordsTable + " WHERE " + OfflineRecordColumns.stateColumn + "=? AND " + OfflineRecordColumns.liveModeColumn + "=? AND " + OfflineRecordColumns.scopeColumn + "=? GROUP BY " + OfflineRecordColumns.typeColumn,
				new String[] { requestState.toString(), CardEaseMobileProperties.fetch().isLiveMode() ? "YES" : "NO", scope.name()});

		if(cursor == null)
			throw new StorageException(StorageErrorCode.FailedToRead);

		HashMap<CEMInternalOfflineRequestType, Integer> recordsByType = new HashMap<CEMInternalOfflineRequestType, Integer>();

		recordsByType.put(CEMInternalOfflineRequestType.Sale, 0);
		recordsByType.put(CEMInternalOfflineRequestType.SaleConf, 0);
		recordsByType.put(CEMInternalOfflineRequestType.SaleVoid, 0);
		recordsByType.put(CEMInternalOfflineRequestType.Refund, 0);
		recordsByType.put(CEMInternalOfflineRequestType.RefundConf, 0);
		recordsByType.put(CEMInternalOfflineRequestType.RefundVoid, 0);

		if(cursor.moveToFirst())
		{
			do
			{
				String typeStr = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.typeColumn));
				CEMInternalOfflineRequestType transactionRecordType = Enum.valueOf(CEMInternalOfflineRequestType.class, typeStr);
				// The count is read as text and parsed to an int.
				int count = Integer.parseInt(cursor.getString(1));

				recordsByType.put(transactionRecordType, count);
			}
			while(cursor.moveToNext());
		}

		cursor.close();

		return recordsByType;
	}

	HashMap<CEMInternalOfflineRequestType, Integer> getPendingAmountsByType(Scope scope) throws StorageException
	{
		return amountsByType(CEMOfflineRequestState.Pending, scope);
	}

	HashMap<CEMInternalOfflineRequestType, Integer> getFailedAmountsByType(Scope scope) throws StorageException
	{
		return amountsByType(CEMOfflineRequestState.Failed, scope);
	}

	/**
	 * Same shape as countsByType but with sum over the amount column; the local named count holds
	 * that sum, read as text and parsed to an int.
	 */
	HashMap<CEMInternalOfflineRequestType, Integer> amountsByType(CEMOfflineRequestState requestState, Scope scope) throws StorageException
	{
		Cursor cursor = database.rawQuery("SELECT " + OfflineRecordColumns.typeColumn + ",sum(" + OfflineRecordColumns.amountColumn + ") FROM " + TableNames.offlineRecordsTable + " WHERE " + OfflineRecordColumns.stateColumn + "=? AND " + OfflineRecordColumns.liveModeColumn + "=? AND " + OfflineRecordColumns.scopeColumn + "=? GROUP BY " + OfflineRecordColumns.typeColumn,
				new String[] { requestState.toString(), CardEaseMobileProperties.fetch().isLiveMode() ? "YES" : "NO", scope.name()});

		if(cursor == null)
			throw new StorageException(StorageErrorCode.FailedToRead);

		HashMap<CEMInternalOfflineRequestType, Integer> recordsByType = new HashMap<CEMInternalOfflineRequestType, Integer>();

		recordsByType.put(CEMInternalOfflineRequestType.Sale, 0);
		recordsByType.put(CEMInternalOfflineRequestType.SaleConf, 0);
		recordsByType.put(CEMInternalOfflineRequestType.SaleVoid, 0);
		recordsByType.put(CEMInternalOfflineRequestType.Refund, 0);
		recordsByType.put(CEMInternalOfflineRequestType.RefundConf, 0);
		recordsByType.put(CEMInternalOfflineRequestType.RefundVoid, 0);

		if(cursor.moveToFirst())
		{
			do
			{
				String typeStr = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.typeColumn));
				CEMInternalOfflineRequestType transactionRecordType = Enum.valueOf(CEMInternalOfflineRequestType.class, typeStr);
				int count = Integer.parseInt(cursor.getString(1));

				recordsByType.put(transactionRecordType, count);
			}
			while(cursor.moveToNext());
		}

		cursor.close();

		return recordsByType;
	}
	
	List<QueuedRequest> getPendingDeviceEvents() throws StorageException
	{
		return queryDeviceEvents(CEMOfflineRequestState.Pending);
	}

	/**
	 * Device events are filtered by state only; they have no live-mode or scope column.
	 */
	private List<QueuedRequest> queryDeviceEvents(CEMOfflineRequestState requestState) throws StorageException
	{
		Cursor cursor = database.query(TableNames.deviceEventRecordsTable,
									   new String[] {OfflineRecordColumns.guidColumn,
													 OfflineRecordColumns.dateAndTimeColumn,
													 OfflineRecordColumns.lastRetryDateColumn,
													 OfflineRecordColumns.serverUrlColumn,
													 OfflineRecordColumns.serverTimeoutColumn,
													 OfflineRecordColumns.requestXmlColumn,
													 OfflineRecordColumns.errorCodesColumn},
									   String.format("%s=?", OfflineRecordColumns.stateColumn),
									   new String[] {requestState.toString()},
									   null,
									   null,
									   null);

		if(cursor == null)
			throw new StorageException(StorageErrorCode.FailedToRead);

		List<QueuedRequest> events = new ArrayList<QueuedRequest>();

		if(cursor.moveToFirst())
		{
			do
			{
				int guid = cursor.getInt(cursor.getColumnIndex(OfflineRecordColumns.guidColumn));
				String date = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.dateAndTimeColumn));
				String lastRetryDate = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.lastRetryDateColumn));
				String serverUrl = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.serverUrlColumn));
				int serverTimeout = Integer.parseInt(cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.serverTimeoutColumn)));
				String requestXml = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.requestXmlColumn));
				String errorCodes = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.errorCodesColumn));

				// Built from the stored fields, with guid, retry date and error codes set
				// afterwards as for offline records.
				QueuedRequest event = new QueuedRequest(requestXml, date, serverUrl, serverTimeout, requestState);

				event.setGuid(guid);
				event.setLastRetryDate(lastRetryDate);
				event.decodeErrorCodes(errorCodes);

				events.add(event);
			}
			while(cursor.moveToNext());
		}

		cursor.close();

		return events;
	}

	/**
	 * The guid is assigned by AUTOINCREMENT; insert returns -1 on failure, which becomes
	 * FailedToWrite.
	 */
	void insertDeviceEvent(QueuedRequest record) throws StorageException
	{
		ContentValues values = new ContentValues();

		values.put(OfflineRecordColumns.dateAndTimeColumn, record.getDateAndTime());
		values.put(OfflineRecordColumns.serverUrlColumn, record.getServerUrl());
		values.put(OfflineRecordColumns.serverTimeoutColumn, record.getServerTimeout());
		values.put(OfflineRecordColumns.requestXmlColumn, record.getRequestXml());
		values.put(OfflineRecordColumns.stateColumn, record.getState().toString());
		values.put(OfflineRecordColumns.errorCodesColumn, record.encodeErrorCodes());

		long result = database.insert(TableNames.deviceEventRecordsTable, null, values);

		if(result == -1)
		{
			throw new StorageException(StorageErrorCode.FailedToWrite);
		}
	}

	/**
	 * Deletes by the event's guid in the device event table.
	 */
	void deleteDeviceEvent(QueuedRequest record) throws StorageException
	{
		long result = database.delete(TableNames.deviceEventRecordsTable, OfflineRecordColumns.guidColumn + "=?", new String[] {record.getGuid() + ""});

		if(result == -1)
		{
			throw new StorageException(StorageErrorCode.FailedToWrite);
		}
	}

	/**
	 * Moves the event to Failed and stores its current error list.
	 */
	void markDeviceEventFailed(QueuedRequest record) throws StorageException
	{
		ContentValues values = new ContentValues();

		values.put(OfflineRecordColumns.stateColumn, CEMOfflineRequestState.Failed.toString());
		values.put(OfflineRecordColumns.errorCodesColumn, record.encodeErrorCodes());

		long result = database.update(TableNames.deviceEventRecordsTable, values, OfflineRecordColumns.guidColumn + "=?", new String[] { "" + record.getGuid()});

		if(result == -1)
		{
			throw new StorageException(StorageErrorCode.FailedToWrite);
		}
	}

	/**
	 * Stores the retry date and error list; the state is unchanged.
	 */
	void updateDeviceEventRetry(QueuedRequest record) throws StorageException
	{
		ContentValues values = new ContentValues();

		values.put(OfflineRecordColumns.lastRetryDateColumn, record.getLastRetryDate());
		values.put(OfflineRecordColumns.errorCodesColumn, record.encodeErrorCodes());

		long result = database.update(TableNames.deviceEventRecordsTable, values, OfflineRecordColumns.guidColumn + "=?", new String[] { "" + record.getGuid()});

		if(result == -1)
		{
			throw new StorageException(StorageErrorCode.FailedToWrite);
		}
	}
	
	/**
	 * Returns null if writing fails. The byte array is taken after the finally block because
	 * closing the ObjectOutputStream flushes its buffered data into byteOutputStream.
	 */
	private static byte[] serialize(Serializable object)
	{
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = null;

		try
		{
			objectOutputStream = new ObjectOutputStream(byteOutputStream);
			objectOutputStream.writeObject(object);
		}
		catch(IOException exception)
		{
			Log.e("serializeObject", "error", exception);
			
			return null;
		}
		finally
		{
			try
			{
				objectOutputStream.close();
			}
			catch(IOException exception) {}
		}
		
		return byteOutputStream.toByteArray();
	}
	
	/**
	 * Any exception while reading, including a missing class or corrupt bytes, is swallowed and
	 * gives null, so callers cannot tell a failed read from a stored null.
	 */
	private static Object deserialize(byte[] buffer)
	{
		ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
		ObjectInputStream objectStream = null;

		Object deserializedObject = null;

		try
		{
			objectStream = new ObjectInputStream(byteStream);
			deserializedObject = objectStream.readObject();
		}
		catch(Exception exception){}
		finally
		{
			try
			{
				if(objectStream != null)
				{
					objectStream.close();
				}
			}
			catch(IOException ourException){}
		}
		
		return deserializedObject;
	}
}
