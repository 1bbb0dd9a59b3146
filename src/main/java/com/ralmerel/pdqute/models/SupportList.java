package com.ralmerel.pdqute.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Support contacts read from a JSON array of SupportItem objects. Errors are swallowed: text that
 * is not a JSON array leaves the list empty.
 */
public class SupportList {

	public List<SupportItem> mSupportItems = new ArrayList<>();

	public SupportList() {
	}

	/**
	 * The list is cleared on every parse, then filled with one SupportItem per object.
	 */
	public void Parse(String jsonArray) {
		mSupportItems.clear();
		try {
			JSONArray items = new JSONArray(jsonArray);
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				SupportItem supportItem = new SupportItem();
				supportItem.Parse(item);
				mSupportItems.add(supportItem);
			}
		} catch (Exception e) {
		}
	}
}
