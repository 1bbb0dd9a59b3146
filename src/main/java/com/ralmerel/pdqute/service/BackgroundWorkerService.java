/*
 * Worker started by BackgroundWorkerReceiver through a wakeful start. It takes the API client and
 * the database from the application object and uses DaoTransaction to read and delete pending
 * transaction rows. completeWakefulIntent is called after the catch-all block, which only logs, so
 * it runs whether or not the work throws.
 */
package com.ralmerel.pdqute.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.ralmerel.pdqute.Logger;
import com.ralmerel.pdqute.PDQuteApi;
import com.ralmerel.pdqute.PDQuteAppCommon;
import com.ralmerel.pdqute.db.DaoTransaction;
import com.ralmerel.pdqute.models.Reply;
import com.ralmerel.pdqute.models.Transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class BackgroundWorkerService extends IntentService {

    private static final String TAG = "BackgroundWorkerService";
    
    public BackgroundWorkerService() {
        super("BackgroundWorkerService");
    }

    /**
     * Sends all pending transaction IDs in one request, then deletes those rows locally inside a
     * single database transaction; then releases the wake lock BackgroundWorkerReceiver took.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Logger.logInfo("Start BackgroundWorkerService");

        try {
            PDQuteApi api = PDQuteAppCommon.getApplication(getApplicationContext()).getApi();
            SQLiteDatabase db = PDQuteAppCommon.getApplication(getApplicationContext()).getDb1();

            final List<String> listForSend = new ArrayList<>();
            DaoTransaction daoTrans = new DaoTransaction();
            final List<Transaction> listTransactionsForSend = daoTrans.getTransActionsToSend(db);
            Logger.logInfo(String.format("Send %d uncommitted transactions.", listTransactionsForSend.size()));
            // With nothing pending, no request is made and the run only logs a count of 0.
            if (listTransactionsForSend.size() > 0) {
                for (Transaction t : listTransactionsForSend) {
                    listForSend.add(t.transaction_id);
                }

                Reply res = api.commit_transactions(listForSend);
                // A null reply keeps the rows for the next run. Any non-null reply deletes them,
                // even one whose status reports failure; that failure is only logged below.
                if (res != null) {
                    // the server answered, drop the sent transactions
                    try {
                        // Doing the deletes in one transaction means an exception partway through
                        // leaves every row in place, because endTransaction without
                        // setTransactionSuccessful rolls back.
                        db.beginTransaction();
                        for (Transaction t : listTransactionsForSend) {
                            daoTrans.deleteTransaction(t.transaction_id, db);
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
                if (res != null && !res.getStatus()) {
                    Logger.logError("An error has occurred: " + res.getMessage());
                }
            }
        }
        catch (Exception e) {
            Logger.logError(TAG, e);
        }
        BackgroundWorkerReceiver.completeWakefulIntent(intent);
    }
}
