package com.ralmerel.pdqute.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings rows read from a JSON array of SettingsItem objects, e.g. [{"settingName":"..."}].
 * Errors are swallowed: text that is not a JSON array leaves the list empty.
 */
public class SettingsList {

	public List<SettingsItem> mSettingsItems = new ArrayList<>();

	public SettingsList() {
	}

	/**
	 * The list is cleared on every parse, then filled with one SettingsItem per object.
	 */
	public void Parse(String jsonArray) {
		mSettingsItems.clear();
		try {
			JSONArray items = new JSONArray(jsonArray);
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				SettingsItem settingsItem = new SettingsItem();
				settingsItem.Parse(item);
				mSettingsItems.add(settingsItem);
			}
		} catch (Exception e) {
		}
	}

	public List<SettingsItem> getSettingsItems() {
		return mSettingsItems;
	}
}
