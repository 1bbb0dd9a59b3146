/*
 * Wraps one statement's JSON object and keeps each field as the raw string found under its key,
 * leaving a field untouched when the key is absent. The getters convert on each call: amount
 * through Utils.parseDouble, date through Utils.convertDateTime, and status through
 * Integer.valueOf. The one exception is getCalendar, which caches its Calendar until the next
 * Parse. Unlike Statements and Video, this Parse does not call super.Parse.
 */
package com.ralmerel.pdqute.models;

import com.ralmerel.pdqute.Utils;

import java.util.Calendar;

import org.json.JSONObject;

public class Statement extends Reply {

	public String internal_id;

	public String outlet_id;

	public String trans_id;

	public String date;

	public String amount;

	public String status;

	public Calendar mCal;

	public Statement(JSONObject originalJsonData) throws Exception {
		super(originalJsonData);
	}

	@Override
	public void Parse() throws Exception {
		JSONObject data = getJson();

		if (data != null) {
			if (data.has("internal_id")) {
				internal_id = data.getString("internal_id");
			}

			if (data.has("outlet_id")) {
				outlet_id = data.getString("outlet_id");
			}

			if (data.has("trans_id")) {
				trans_id = data.getString("trans_id");
			}

			if (data.has("date")) {
				date = data.getString("date");
			}

			if (data.has("amount")) {
				amount = data.getString("amount");
			}

			if (data.has("status")) {
				status = data.getString("status");
			}
		}

		// Clearing the cache makes getCalendar convert the possibly new date string on its next
		// call.
		mCal = null;
	}

	public Double getAmount() {
		return Utils.parseDouble(amount);
	}

	public Long getDate() {
		Calendar cal = Utils.convertDateTime(date);
		if (cal != null)
			return cal.getTimeInMillis();
		// When convertDateTime returns null, the result is 0 instead of null.
		return 0l;
	}

	public Calendar getCalendar() {
		if (mCal == null) {
			mCal = Utils.convertDateTime(date);
		}
		return mCal;
	}

	public Integer getStat() {
		// Integer.valueOf throws NumberFormatException when status is null or not a whole number.
		return Integer.valueOf(status);
	}
}
