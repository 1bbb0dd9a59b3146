/*
 * Exercises the scheduled commit of stored sales. sale stores a Transaction row under a random id,
 * and either setAlarm or a boot broadcast schedules a repeating alarm. alarmGoesOff fires it,
 * checks the receiver started BackgroundWorkerService, runs that service's onHandleIntent on the
 * test thread and checks that the wake lock was released. Outcomes are read from
 * StandInServer.PORTAL.committedTransactions and from the rows getTransActionsToSend still
 * returns. Each test logs in through the app's API once AppHost has started.
 */
package com.ralmerel.pdqute.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.ralmerel.pdqute.PDQuteAppCommon;
import com.ralmerel.pdqute.db.DaoTransaction;
import com.ralmerel.pdqute.models.Transaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.UUID;

import standin.host.AppHost;
import standin.host.Bonding;
import standin.server.StandInServer;

/**
 * Job 12: the sale's rows committed to the portal by BackgroundWorkerService, which the alarm that
 * BackgroundWorkerReceiver.setAlarm schedules starts through the receiver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bonding.Sockets.class)
public class BackgroundWorkerTest {
    private Application app;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
        db = ((PDQuteAppCommon) app).getDb();
        ((PDQuteAppCommon) app).getApi().login("mobile@merchant.example", "Mobile1234", "token-1");
    }

    @After
    public void tearDown() throws Exception {
        // One test stops StandInServer; starting it here means AppHost.stop always finds it
        // running, whichever test ran.
        StandInServer.start();
        AppHost.stop();
    }

    /** A row as FinalisePaymentActivity stores it for an approved, uncommitted sale. */
    private String sale() {
        // A random id per call keeps sales distinct, so the committed list can be compared in
        // storing order: first, then second.
        String id = UUID.randomUUID().toString();
        new DaoTransaction().storeData(new Transaction(id), db);
        return id;
    }

    private int rows() {
        // The count of rows still waiting to be sent; 0 after a run means the committed rows were
        // deleted.
        return new DaoTransaction().getTransActionsToSend(db).size();
    }

    /** The scheduled alarm goes off: the receiver starts the service, which runs to its end. */
    private void alarmGoesOff() throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // peekNextScheduledAlarm leaves the alarm in place, so later calls in the same test fire
        // the same repeating alarm again, which must repeat every fifteen minutes.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("no alarm scheduled", alarm);
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
        alarm.operation.send();
        // Sending the PendingIntent only queues the broadcast; idling the main looper runs the
        // receiver before the started service is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundWorkerService.class.getName(), started.getComponent().getClassName());
        // The service is built with the intent the receiver started and onHandleIntent is called
        // directly, so all its work is finished before the assertions that follow.
        Robolectric.buildService(BackgroundWorkerService.class, started).create().get().onHandleIntent(started);
        assertFalse("wake lock kept", ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void storedSalesAreCommittedOnScheduleAndDeleted() throws Exception {
        String first = sale();
        String second = sale();

        new BackgroundWorkerReceiver().setAlarm(app);
        // Setting the alarm also enables BootReceiver, which is what lets a restart schedule the
        // worker again, as the next test shows.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
        alarmGoesOff();

        assertEquals(Arrays.asList(first, second), StandInServer.PORTAL.committedTransactions);
        assertEquals(0, rows());
    }

    /** After a restart BootReceiver sets the schedule again. */
    @Test
    public void bootSchedulesTheWorkerAgain() throws Exception {
        // No setAlarm call is made in this test, so alarmGoesOff finds an alarm only if handling
        // this boot broadcast scheduled one; setPackage keeps the broadcast within the app.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The sale is stored after scheduling, so the run reads rows as they are when the alarm
        // fires.
        String id = sale();
        alarmGoesOff();
        assertEquals(Arrays.asList(id), StandInServer.PORTAL.committedTransactions);
    }

    /** With nothing stored the portal is not called; with the portal unreachable the rows stay. */
    @Test
    public void nothingToSendAndARefusedCommitKeepTheRows() throws Exception {
        new BackgroundWorkerReceiver().setAlarm(app);
        alarmGoesOff();
        // An empty run: nothing reaches the portal.
        assertEquals(0, StandInServer.PORTAL.committedTransactions.size());

        String id = sale();
        // With the server stopped the commit fails, and the one row stays for the next run.
        StandInServer.stop();
        alarmGoesOff();
        assertEquals(1, rows());

        StandInServer.start();
        // The same alarm fired a third time, now with the server back, commits the row and deletes
        // it.
        alarmGoesOff();
        assertEquals(Arrays.asList(id), StandInServer.PORTAL.committedTransactions);
        assertEquals(0, rows());
    }
}
