/*
 * Starts the app with a remembered login but no GCM_TOKEN stored, lets StartApp reach
 * MainActivity, then asks InstanceID for the token under the app's sender id and checks that the
 * same value was stored under GCM_TOKEN. Reaching MainActivity shows the login went on after
 * registering.
 */
package com.ralmerel.pdqute.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.iid.InstanceID;
import com.ralmerel.pdqute.MainActivity;
import com.ralmerel.pdqute.PDQuteAppCommon;
import com.ralmerel.pdqute.R;
import com.ralmerel.pdqute.db.DaoConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.host.AppHost;
import standin.host.Bonding;
import standin.host.StartApp;

/** Job 11, registration: the login screen registers for push messages, and the login goes on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bonding.Sockets.class)
public class RegistrationTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        StartApp.closeAll();
        AppHost.stop();
    }

    @Test
    public void theTokenIsStoredAndTheRememberedLoginGoesOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A login remembered before any push token was had (the login stores the token it had).
        SQLiteDatabase db = ((PDQuteAppCommon) app).getDb();
        DaoConfig config = new DaoConfig();
        config.putValS("UserEmail", "mobile@merchant.example", db);
        config.putValS("UserPass", "Mobile1234", db);
        config.putValB("UserInit", true, db);

        StartApp.launch();
        StartApp.next(MainActivity.class);

        // The token is asked for with the same sender id resource and "GCM" scope, so the stored
        // value must match what this registration returns.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
        assertEquals(token, config.getValS("GCM_TOKEN", db));
    }
}
