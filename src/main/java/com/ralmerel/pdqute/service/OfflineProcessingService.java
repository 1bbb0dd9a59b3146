package com.ralmerel.pdqute.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode;
import com.tellalix.cardeasemobile.IOfflineListener;
import com.tellalix.cardeasemobile.OfflineProcessingManager;
import com.tellalix.cardeasemobile.OfflineRequest;
import com.ralmerel.pdqute.Logger;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class OfflineProcessingService extends IntentService {
    private static final String ACTION_OFFLINE_PROCESSING = "com.ralmerel.pdqute.service.action.offline.processing";

    public OfflineProcessingService() {
        super("OfflineProcessingService");
    }

    /**
     * Starts this service to process failed offline requests. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startOfflineProcessing(Context context) {
        Intent intent = new Intent(context, OfflineProcessingService.class);
        intent.setAction(ACTION_OFFLINE_PROCESSING);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent aIntent) {
        // The intent can be null when the system restarts the service. Other actions are ignored.
        if (aIntent != null) {
            final String action = aIntent.getAction();
            if (ACTION_OFFLINE_PROCESSING.equals(action)) {
                handleActionOfflineProcessing();
            }
        }
    }

    /**
     * Resend failed offline requests; stops starting new resends once one fails.
     */
    private void handleActionOfflineProcessing() {
        try{
            // Atomic because the flag is written from the listener callback and read by the loop.
            final AtomicBoolean run = new AtomicBoolean(true);
            Logger.logInfo("* Start offline processing..");

            OfflineProcessingManager manager = new OfflineProcessingManager();
            List<OfflineRequest> requests = manager.failedOfflineRequests();
            // A null or empty list just logs the start and end markers.
            if(requests != null && requests.size() > 0) {
                Logger.logInfo("Request to process: " + requests.size());

                run.set(true);
                for(OfflineRequest req : requests) {
                    // Each resend's callback is awaited before the next starts (the manager takes
                    // one resend at a time), so a failure stops the later requests.
                    if(run.get()) {
                        Logger.logInfo("Start resend request with amount: " + req.amount());
                        final Semaphore resent = new Semaphore(0);
                        manager.resendFailedTransactionRequest(req, new IOfflineListener() {
                            @Override
                            public void offlineRequestResent(OfflineRequest resentRequest, boolean success, List<CardEaseMobileErrorCode> errors) {
                                if(!success) {
                                    Logger.logError("Resend error.");
                                    run.set(false);
                                } else {
                                    Logger.logInfo("Resend OK.");
                                }
                                resent.release();
                            }
                        });
                        resent.tryAcquire(2, TimeUnit.MINUTES);
                    }
                }
            }
            Logger.logInfo("* End offline processing..");
        } catch (Exception exp) {
            Logger.logError("OfflineProcessing error", exp);
        }
    }
}
