/*
 * Row of the table Transaction1 holding a transaction id. The id constructor stamps the current
 * time in epoch milliseconds and sets status 0 and valid 1.
 */
package com.ralmerel.pdqute.models;

import com.ralmerel.pdqute.db.DbField;
import com.ralmerel.pdqute.db.DbTable;

import java.util.Date;

@DbTable(name = "Transaction1")
public class Transaction {

	@DbField(name = "_id", isPrimaryKey = true)
	public int _id;

	public String transaction_id;

	public int status;

	public long createDate;

	public int valid;

	public Transaction() {
		;
	}

	public Transaction(String transaction_id) {
		this.transaction_id = transaction_id;
		this.status = 0;
		this.createDate = new Date().getTime();
		this.valid = 1;
	}

	public Date getDate() {
		return new Date(createDate);
	}
}
