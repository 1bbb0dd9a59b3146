/*
 * Key/value settings store over Config rows. Each setting is a row named by value_name that holds
 * text in value_str or a number in value_int. Every typed getter looks up rows by value_name
 * through loadItemList and reads the first match. Every putter checks existName first, then
 * inserts through storeData or rewrites by name through updateData. Booleans are kept as 0/1 in
 * value_int and doubles as text in value_str. The string constants are the setting names callers
 * pass as name.
 */
package com.ralmerel.pdqute.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralmerel.pdqute.models.Config;

import java.util.List;

public class DaoConfig extends Dao<Config> {

	// FIELDS of work
	public static final String ACCOUNT_IDENT = "AccountIdent";
	public static final String USER_EMAIL = "UserEmail";
	public static final String USER_PASS = "UserPass";
	public static final String MIS_USERNAME = "mis_username";
	public static final String CONNECTED_TERMINAL_ID = "connected_terminal_id";
	public static final String CONNECTED_TRANSACTION_KEY = "connected_transaction_key";
	public static final String CONNECTED_PIN_PAD = "connected_pin_pad";
	public static final String DEVICE_TYPE = "device_type";
	public static final String PIN_PAD_NAME = "pin_pad_name";
	public static final String IS_MOBILE = "is_mobile";
	public static final String OUTLET_ID = "outlet_id";
	public static final String OUTLET_NAME = "outlet_name";
	public static final String USES_TAXIMETR = "uses_taximeter";
	public static final String TERMINAL_ID = "terminal_id";
	public static final String TRANSACTION_KEY = "transaction_key";
	public static final String TWITTER_ID = "twitter_user_id";
	public static final String FACEBOOK_ID = "facebook_user_id";
	public static final String FLICKER_ID = "flickr_id";
	public static final String YOUTUBE_ID = "youtube_user_id";
	public static final String ANDROID_APP_URL = "android_app_url";
	public static final String SUPPORT_WEB = "support_web";
	public static final String SUPPORT_EMAIL = "support_email";
	public static final String SUPPORT_PHONE = "support_phone";
	public static final String TERMS_WEBVIEW = "terms_webview";
	public static final String PRIVACY_URL = "privacy_url";
	public static final String PRIMARY_COLOR = "primary_color";
	public static final String SECONDARY_COLOR = "secondary_color";
	public static final String BODY_COLOR = "body_color";
	public static final String LOGO_URL = "logo_url";
	public static final String LOGO_TOP_BAR_URL = "logo_top_bar_url";
	public static final String OFFLINE_PROCESSING_INTERVAL = "offline_processing";
	public static final String AQUIRING_PROFIT = "merchant_transaction_percentage";
	public static final String TRANSACTION_CHARGE = "transaction_charge";
	public static final String TRANSACTION_CHARGE_DISPLAY = "transaction_charge_display";
	public static final String RETAILER_MID = "retailer_mid";
	public static final String PRIMARY_COLOR_ALPHA = "primary_color_alpha";
	public static final String SECONDARY_COLOR_ALPHA = "secondary_color_alpha";
	public static final String USER_INITIALIZED = "UserInit";
	public static final String GCM_TOKEN = "GCM_TOKEN";
	public static final String LOGIN_COUNT = "login_count";
	public static final String RATE = "rate";
	public static final String UPDATE_DATETIME = "update_datetime";
	/* receipt template */
	public static final String RECEIPT_TEMPLATE_RECEIPT_HEADER = "receipt_template_receipt_header";
	public static final String RECEIPT_TEMPLATE_RECEIPT_HEADER_IMAGE = "receipt_template_receipt_header_image";
	public static final String RECEIPT_TEMPLATE_RECEIPT_COMPANY_NAME = "receipt_template_receipt_company_name";
	public static final String RECEIPT_TEMPLATE_RECEIPT_FOOTER = "receipt_template_receipt_footer";
	public static final String RECEIPT_TEMPLATE_RECEIPT_FOOTER_IMAGE = "receipt_template_receipt_footer_image";
	public static final String RECEIPT_TEMPLATE_LABEL_SALE = "receipt_template_label_sale";
	public static final String RECEIPT_TEMPLATE_LABEL_DATE = "receipt_template_label_date";
	public static final String RECEIPT_TEMPLATE_LABEL_CARD_NUMBER ="receipt_template_label_card_number";
	public static final String RECEIPT_TEMPLATE_LABEL_EXPIRY = "receipt_template_label_expiry";
	public static final String RECEIPT_TEMPLATE_LABEL_TIME = "receipt_template_label_time";
	public static final String RECEIPT_TEMPLATE_LABEL_TOTAL = "receipt_template_label_total";
	public static final String RECEIPT_TEMPLATE_LABEL_TIP = "receipt_template_label_tip";
	public static final String RECEIPT_TEMPLATE_LABEL_BADGE_NUMBER = "receipt_template_label_badge_number";
	public static final String RECEIPT_TEMPLATE_RECEIPT_BADGE_NUMBER = "receipt_template_receipt_badge_number";

	public DaoConfig() {
	}

	@Override
	public Config toData(Cursor cursor) {
		// _id and value_id are read as Integer and value_int as Long through DbUtils, so they can
		// be null for SQL NULL columns.
		Config config = new Config();
		config._id = DbUtils.getValueI("_id", cursor);
		config.value_id = DbUtils.getValueI("value_id", cursor);
		config.value_name = DbUtils.getValueS("value_name", cursor);
		config.value_str = DbUtils.getValueS("value_str", cursor);
		config.value_int = DbUtils.getValueL("value_int", cursor);
		return config;
	}

	@Override
	public long storeData(Config data, SQLiteDatabase database) {
		long id = -1;
		ContentValues values = new ContentValues();
		// _id is left out so SQLite assigns it. value_id is written only on insert, because
		// updateData never sets it.
		values.put("value_id", data.value_id);
		values.put("value_name", data.value_name);
		values.put("value_str", data.value_str);
		values.put("value_int", data.value_int);
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
		id = database.insert(getTableName(), null, values);
		return id;
	}

	@Override
	public boolean updateData(Config data, SQLiteDatabase database) {
		int ret = -1;
		ContentValues values = new ContentValues();
		// value_str and value_int are both always written. A put of one kind therefore clears the
		// other column, for example putValS after putValI leaves value_int null.
		values.put("value_name", data.value_name);
		values.put("value_str", data.value_str);
		values.put("value_int", data.value_int);
		// Rows are matched by value_name, not _id, so every row with that name is rewritten. True
		// means at least one row changed.
		ret = database.update(getTableName(), values, "value_name=?",
				new String[] { String.valueOf(data.value_name) });
		if (ret > 0) {
			return true;
		} else {
			return false;
		}
	}

	// Get value string by name Name.
	public String getValS(final String name, SQLiteDatabase database) {
		// Null covers both a missing setting and an unknown table, because getFirstItem accepts
		// the null list that loadItemList returns then.
		List<Config> itemList = loadItemList("value_name=?",
				new String[] { name }, null, database);
		Config item = getFirstItem(itemList);
		if (item != null) {
			return item.value_str;
		} else {
			return null;
		}
	}

	public Long getValI(final String name, SQLiteDatabase database) {
		List<Config> itemList = loadItemList("value_name=?",
				new String[] { name }, null, database);
		Config item = getFirstItem(itemList);
		if (item != null) {
			// A row written by putValS or putValD holds a null value_int, so this can return null
			// even when the setting exists.
			return item.value_int;
		} else {
			return null;
		}
	}
	
	/**
	 * The default is used only when no row exists. An existing row with a null value_int still
	 * returns null.
	 */
	public Long getValIDefaultValue(final String name, SQLiteDatabase database, Long defaultValue) {
		List<Config> itemList = loadItemList("value_name=?",
				new String[] { name }, null, database);
		Config item = getFirstItem(itemList);
		if (item != null) {
			return item.value_int;
		} else {
			return defaultValue;
		}
	}


	public Integer getValInt(final String name, SQLiteDatabase database) {
		List<Config> itemList = loadItemList("value_name=?",
				new String[] { name }, null, database);
		Config item = getFirstItem(itemList);
		if (item != null) {
			// Narrowing keeps the low 32 bits of the long, so a stored 4294967297 reads back as 1.
			return (int) item.value_int.intValue();
		} else {
			return null;
		}
	}

	public Integer getValIntDefaultValue(final String name, SQLiteDatabase database, int defaultValue) {
		List<Config> itemList = loadItemList("value_name=?",
				new String[] { name }, null, database);
		Config item = getFirstItem(itemList);
		if (item != null) {
			// As in getValInt, the stored long is narrowed to int; defaultValue applies only when
			// no row has this name.
			return (int) item.value_int.intValue();
		} else {
			return defaultValue;
		}
	}

	public Boolean getValB(final String name, SQLiteDatabase database) {
		List<Config> itemList = loadItemList("value_name=?",
				new String[] { name }, null, database);
		Config item = getFirstItem(itemList);
		if (item != null) {
			// Only exactly 1 reads as true. 0 and any other number, for example 2, read as false,
			// matching the 1/0 that putValB writes.
			return item.value_int.longValue() == 1 ? true : false;
		} else {
			return null;
		}
	}
	
	public Boolean getValBDefaultValue(final String name, SQLiteDatabase database, boolean defaultValue) {
		List<Config> itemList = loadItemList("value_name=?",
				new String[] { name }, null, database);
		Config item = getFirstItem(itemList);
		if (item != null) {
			return item.value_int.longValue() == 1 ? true : false;
		} else {
			return defaultValue;
		}
	}

	public Double getValD(final String name, SQLiteDatabase database) {
		List<Config> itemList = loadItemList("value_name=?",
				new String[] { name }, null, database);
		Config item = getFirstItem(itemList);
		// A row stored by putValI or putValB, or by putValD with null, has no text and reads as null.
		if (item != null && item.value_str != null) {
			// Text that is not a number, such as a value written by putValS, makes parseDouble
			// throw NumberFormatException.
			return Double.parseDouble(item.value_str);
		} else {
			return null;
		}
	}

	public Double getValDDefaultValue(final String name, SQLiteDatabase database, Double defaultValue) {
		List<Config> itemList = loadItemList("value_name=?",
				new String[] { name }, null, database);
		Config item = getFirstItem(itemList);
		// The default covers both a missing row and a row whose text is null.
		if (item != null && item.value_str != null) {
			return Double.parseDouble(item.value_str);
		} else {
			return defaultValue;
		}
	}

	/**
	 * True when at least one row has this name, which is the test the putters use to choose
	 * between insert and update.
	 */
	public boolean existName(final String name, SQLiteDatabase database) {
		Config item;
		List<Config> itemList = loadItemList("value_name=?",
				new String[] { name }, null, database);
		item = getFirstItem(itemList);
		if (item != null) {
			return true;
		} else {
			return false;
		}
	}

	// Store configuration key on database.
	public boolean putValS(final String name, final String value,
			SQLiteDatabase database) {
		boolean success = false;
		Config config = new Config();
		config.value_name = name;
		config.value_str = value;
		// A new name is inserted and an existing one is updated in place, which keeps one row per
		// name.
		if (!existName(name, database)) {
			long id = storeData(config, database);
			// An id of -1 from a failed insert is reported as false.
			if (id > 0) {
				success = true;
			} else {
				success = false;
			}
		} else {
			success = updateData(config, database);
		}
		return success;
	}

	// Store integer configuration on database.
	public boolean putValI(final String name, final Long value,
			SQLiteDatabase database) {
		// Same insert-or-update flow as putValS, but only value_int is set, so value_str is
		// written as null.
		boolean success = false;
		Config config = new Config();
		config.value_name = name;
		config.value_int = value;
		
		if (!existName(name, database)) {
			long id = storeData(config, database);
			if (id > 0) {
				success = true;
			} else {
				success = false;
			}
		} else {
			success = updateData(config, database);
		}
		return success;
	}
	
	// Store integer configuration on database.
		public boolean putValI(final String name, final int value,
				SQLiteDatabase database) {
			boolean success = false;
			Config config = new Config();
			config.value_name = name;
			// The int widens to long without loss, so getValI reads the same number back.
			config.value_int = (long)value;
			
			if (!existName(name, database)) {
				long id = storeData(config, database);
				if (id > 0) {
					success = true;
				} else {
					success = false;
				}
			} else {
				success = updateData(config, database);
			}
			return success;
		}

	public boolean putValD(final String name, final Double value,
			SQLiteDatabase database) {
		boolean success = false;
		Config config = new Config();
		config.value_name = name;
		// Doubles are kept as text, e.g. 2.5 becomes "2.5" and is parsed back by getValD. A null
		// value is stored as null.
		config.value_str = value != null ? String.valueOf(value) : null;
		
		if (!existName(name, database)) {
			long id = storeData(config, database);
			if (id > 0) {
				success = true;
			} else {
				success = false;
			}
		} else {
			success = updateData(config, database);
		}
		return success;
	}

	public boolean putValB(final String name, boolean value, SQLiteDatabase database) {
		boolean success = false;
		// true is stored as 1 and false as 0, the values getValB and getValBDefaultValue test for.
		int boolValue = 0;
		if (value == true){
			boolValue = 1;
		} else {
			boolValue = 0;
		}
		Config config = new Config();
		config.value_name = name;
		config.value_int = (long) boolValue;
		
		if (!existName(name, database)) {
			long id = storeData(config, database);
			if (id > 0) {
				success = true;
			} else {
				success = false;
			}
		} else {
			success = updateData(config, database);
		}
		return success;
	}
	
}
