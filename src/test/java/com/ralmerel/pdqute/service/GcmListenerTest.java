/*
 * Feeds push messages to MyGcmListenerService by building the service with the message intent and
 * delivering one start command. The resulting notification is then read from the shadow
 * NotificationManager. The test stores a remembered email, password and GCM token with no terminal
 * id or key, and checks both the notification and that a login in the background fills in
 * transaction_key and terminal_id. A second message with a notification bundle must take its title
 * and text from the bundle and replace the first notification.
 */
package com.ralmerel.pdqute.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralmerel.pdqute.MainActivity;
import com.ralmerel.pdqute.PDQuteAppCommon;
import com.ralmerel.pdqute.db.DaoConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.host.AppHost;
import standin.host.Bonding;
import standin.host.Waiting;

/** Job 11, push messages: each one shown as the notification that opens the app's main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bonding.Sockets.class)
public class GcmListenerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        AppHost.stop();
    }

    /** A message as the Play services stand-in hands it on. */
    private void receive(Intent message) {
        // Every message gets "from" set to the global topic; each call builds a new service
        // instance and delivers start id 1 with flags 0.
        Robolectric.buildService(MyGcmListenerService.class, message.putExtra("from", "/topics/global"))
                .create().startCommand(0, 1);
    }

    @Test
    public void aMessageIsNotifiedAndAMissingTerminalLogsIn() throws Exception {
        // A remembered login whose terminal id and key aren't stored.
        SQLiteDatabase db = ((PDQuteAppCommon) app).getDb();
        DaoConfig config = new DaoConfig();
        config.putValS("UserEmail", "mobile@merchant.example", db);
        config.putValS("UserPass", "Mobile1234", db);
        config.putValS("GCM_TOKEN", "token-1", db);

        receive(new Intent().putExtra("message", "Your statement is ready"));

        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // The message is posted under id 0; after the second message there is still one
        // notification, and id 0 holds the new content.
        Notification shown = notifications.getNotification(0);
        assertEquals("Message", shadowOf(shown).getContentTitle());
        assertEquals("Your statement is ready", shadowOf(shown).getContentText());
        // getSavedIntent gives the intent inside the PendingIntent, so its target can be checked
        // without firing it.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // The login ends asynchronously; a non-empty transaction_key is the sign waited for before
        // terminal_id is read.
        Waiting.until("the background login", () -> !TextUtils.isEmpty(config.getValS("transaction_key", db)));
        assertEquals("20000101", config.getValS("terminal_id", db));

        // A notification bundle gives the title and text; the new message replaces the last one.
        Bundle notification = new Bundle();
        notification.putString("title", "Settlement");
        notification.putString("body", "Paid today");
        // The "message" extra is present too, but the bundle's title and body are what must show.
        receive(new Intent().putExtra("message", "ignored").putExtra("notification", notification));
        assertEquals(1, notifications.size());
        assertEquals("Settlement", shadowOf(notifications.getNotification(0)).getContentTitle());
        assertEquals("Paid today", shadowOf(notifications.getNotification(0)).getContentText());
    }
}
