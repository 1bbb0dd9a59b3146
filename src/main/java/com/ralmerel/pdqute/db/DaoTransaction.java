/*
 * Maps Transaction objects to and from database rows through the Dao base class. toData turns the
 * current cursor row into an object, while storeData and updateData build the same four-column
 * ContentValues for an insert or an update. The remaining methods select or delete rows by status
 * or transaction_id through the inherited loadItemList and deleteItem. Every method works on an
 * SQLiteDatabase opened by the caller and does not close it.
 */
package com.ralmerel.pdqute.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralmerel.pdqute.models.Transaction;

import java.util.List;

public class DaoTransaction extends Dao<Transaction> {

    @Override
    public Transaction toData(Cursor cursor) {
        Transaction transaction = new Transaction();
        transaction._id = DbUtils.getValueI("_id", cursor);
        transaction.transaction_id = DbUtils.getValueS("transaction_id", cursor);
        transaction.status = DbUtils.getValueI("status", cursor);
        transaction.createDate = DbUtils.getValueL("createDate", cursor);
        transaction.valid = DbUtils.getValueI("valid", cursor);
        return transaction;
    }

    @Override
    public long storeData(Transaction transaction, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("transaction_id", transaction.transaction_id);
        values.put("status", transaction.status);
        values.put("createDate", transaction.createDate);
        values.put("valid", transaction.valid);
        // _id is not put, so the database picks the row id; insert returns that new id, or -1 when
        // the insert fails.
        return db.insert(getTableName(), null, values);
    }

    @Override
    public boolean updateData(Transaction transaction, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("transaction_id", transaction.transaction_id);
        values.put("status", transaction.status);
        values.put("createDate", transaction.createDate);
        values.put("valid", transaction.valid);
        String sqlCondition = "_id=?";
        String[] sqlConditionArgs = new String[]{String.valueOf(transaction._id)};

        // True only when at least one row carries this _id; an object whose _id matches no row
        // gives false.
        return db.update(getTableName(), values, sqlCondition, sqlConditionArgs) > 0;
    }

    public List<Transaction> getTransActionsToSend(SQLiteDatabase db) {
        String selection = "status = ?";
        // Selects only rows whose status is 0.
        String[] selectionArgs = { String.valueOf(0) };

        return loadItemList(selection, selectionArgs, "createDate", db);
    }

    public boolean existTransAction(String transId, SQLiteDatabase db) {
        String selection = "transaction_id = ?";
        String[] selectionArgs = {transId};

        List<Transaction> transactionList = loadItemList(selection, selectionArgs, "createDate", db);
        // A null result from loadItemList counts the same as an empty list, meaning no match.
        if (transactionList != null && transactionList.size() > 0)
            return true;

        return false;
    }

    public boolean deleteTransaction(String transId, SQLiteDatabase db) {
        String selection = "transaction_id = ?";
        String[] selectionArgs = {transId};

        return deleteItem(selection, selectionArgs, db) > 0;
    }
}
