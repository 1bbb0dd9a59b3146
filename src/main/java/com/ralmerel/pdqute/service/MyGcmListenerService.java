/*
 * Turns each incoming push message into a system notification that opens MainActivity, then starts
 * a background login when the stored transaction key or terminal id is missing. The text comes
 * from the "message" key unless a nested "notification" bundle supplies "body" and "title", and
 * the title falls back to "Message".
 */
package com.ralmerel.pdqute.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.ralmerel.pdqute.LoginActivity;
import com.ralmerel.pdqute.MainActivity;
import com.ralmerel.pdqute.OnQueryResult;
import com.ralmerel.pdqute.PDQuteAppCommon;
import com.ralmerel.pdqute.R;
import com.ralmerel.pdqute.db.DaoConfig;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // This may stay null when the data has no "message" key and no notification body replaces
        // it; the notification is still posted with that text.
        String message = data.getString("message");
        String title = "Message";

        Bundle notification = data.getBundle("notification");
        if (notification != null) {
            if (notification.containsKey("body")) {
                message = notification.getString("body");
            }
            if (notification.containsKey("title")) {
                title = notification.getString("title");
            }

        }

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        // Both branches are empty, so topic messages and direct messages are handled alike.
        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.
        }

        // show a notification indicating that a message was received
        sendNotification(message, title);

        // The config is read after the notification is posted. If either value is empty, for
        // example before any login, a login runs in the background and the callback ignores its
        // result.
        SQLiteDatabase db = PDQuteAppCommon.getApplication(getApplicationContext()).getDb();
        DaoConfig configDao = new DaoConfig();
        String tk = configDao.getValS("transaction_key", db);
        String tid = configDao.getValS("terminal_id", db);
        if (TextUtils.isEmpty(tk) || TextUtils.isEmpty(tid)) {
            //run login in background
            LoginActivity.runLoginOnBackground(getApplicationContext(), db, new OnQueryResult() {
                @Override
                public boolean onQueryResult(boolean success) {
                    return false;
                }
            });
        }
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String message, String title) {
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
        // finished instead of a new copy being stacked on them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT: the pending intent can be used once, from the latest
        // notification. The manifest's target SDK needs a mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_alarm_white_24dp)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 means each new message replaces the previous notification instead of
        // adding another one; setAutoCancel above removes the notification once it is tapped.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
