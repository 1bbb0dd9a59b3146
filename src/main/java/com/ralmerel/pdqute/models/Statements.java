/*
 * Parses a list reply. After the base Reply parse, it rebuilds mStatements from the statement
 * array inside statements_data, creating one Statement per element. It does this only when
 * getStatus reports success.
 */
package com.ralmerel.pdqute.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Statements extends Reply {

	public List<Statement> mStatements;

	public String mis_username;

	public Statements(JSONObject originalJsonData) throws Exception {
		super(originalJsonData);
	}

	@Override
	public void Parse() throws Exception {
		super.Parse();	// parse standard stuff, success, message ect.

		if (mStatements == null) {
			mStatements = new ArrayList<>();
		}
		// Clearing before the status check keeps a repeated Parse, or a failed reply, from leaving
		// stale entries.
		mStatements.clear();

		if (getStatus()) {
			JSONObject data = getJson();
			if (data != null) {
				if (data.has("statements_data")) {
					JSONObject statements = data.getJSONObject("statements_data");
					if (statements.has("statement")) {
						JSONArray statement = statements.getJSONArray("statement");
						for (int i = 0; i < statement.length(); i++) {
							// An element that is not an object makes getJSONObject throw, leaving
							// the list with only the earlier elements.
							JSONObject item = statement.getJSONObject(i);
							Statement statement1 = new Statement(item);
							mStatements.add(statement1);
						}
					}
				}
			}
		}
	}

	public List<Statement> getStatements() {
		return mStatements;
	}
}
