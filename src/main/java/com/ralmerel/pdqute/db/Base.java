/*
 * Reads typed values from a JSONObject by key and returns null, rather than throwing, when the key
 * is empty or the value cannot be read. Any exception is logged through Logger before the null is
 * returned.
 */
package com.ralmerel.pdqute.db;

import android.text.TextUtils;

import com.ralmerel.pdqute.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Base {

	public String getValueS(final String key, final JSONObject json) {
		String value = null;
		try {
			if (!TextUtils.isEmpty(key)) {
				// An absent key is not an error: it leaves value null and logs nothing.
				if (json.has(key)) {
					value = json.getString(key);
				}
			}
		} catch (Exception ex) {
			Logger.logError("getValueS: " + key, ex);
		}
		return value;
	}

	public Integer getValueI(final String key, final JSONObject json) {
		Integer value = null;
		try {
			if (!TextUtils.isEmpty(key)) {
				if (json.has(key)) {
					value = json.getInt(key);
				}
			}
		} catch (Exception ex) {
			Logger.logError("getValueI: " + key, ex);
		}
		return value;
	}

	public String[] getStringArray(final String key, final JSONObject json) {
		List<String> list = new ArrayList<String>();
		String[] value = null;
		try {
			if (!TextUtils.isEmpty(key)) {
				if (json.has(key)) {
					JSONArray array = json.getJSONArray(key);
					if (array != null) {
						for (int i = 0; i < array.length(); i++) {
							list.add(array.getString(i));
						}
					}
				}
				// The array is built even when the key is absent, so a missing key gives a
				// zero-length array, while an empty key gives null.
				value = new String[list.size()];
				list.toArray(value);
			}
		} catch (Exception ex) {
			Logger.logError("getValueI: " + key, ex);
			// A failure partway through the array drops the partly filled list, so the caller gets
			// null rather than a partial array.
			value = null;
		}
		return value;
	}

}
