/*
 * Fetches a push token for the app's sender id, stores it in the config table and subscribes it to
 * each topic in TOPICS, then records the outcome in default shared preferences. On success or
 * failure it ends with a REGISTRATION_COMPLETE local broadcast, and the SENT_TOKEN_TO_SERVER flag
 * tells listeners which one happened.
 */
package com.ralmerel.pdqute.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.ralmerel.pdqute.PDQuteAppCommon;
import com.ralmerel.pdqute.R;
import com.ralmerel.pdqute.db.DaoConfig;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);

            Log.i(TAG, "GCM Registration Token received");

            // store the token locally
            sendRegistrationToServer(token);

            // Subscribe to topic channels
            subscribeTopics(token);

            // remember whether the token was stored
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
        } catch (Exception e) {
            // Any exception sets the flag to false, including a failed topic subscription that
            // happens after the token was already stored.
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        // Notify that registration has completed.
        Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToServer(String aToken) {
        //get database
        SQLiteDatabase db = ((PDQuteAppCommon)getApplication()).getDb();
        // An empty or null token is not written, so any earlier GCM_TOKEN value stays in place.
        if(!TextUtils.isEmpty(aToken)) {
            //store GCM token
            DaoConfig configDao = new DaoConfig();
            configDao.putValS("GCM_TOKEN", aToken, db);
        }
    }

    /**
     * Subscribe to the GCM topics listed in TOPICS.
     * @param token - GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            // Each topic name gets the "/topics/" prefix, so "global" becomes "/topics/global"; an
            // IOException stops the loop and reaches the catch in onHandleIntent.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
