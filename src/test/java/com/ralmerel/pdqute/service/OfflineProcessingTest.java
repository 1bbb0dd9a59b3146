/*
 * Seeds the gateway SDK with two failed offline requests for amounts "900" and "800", then has
 * OfflineProcessingService resend them, reading the SDK's remaining records through
 * OfflineProcessingManager. One test goes the app's way: a remembered login launches MainActivity,
 * a tab tap starts the service and StartApp runs it until no failed request is left. The other
 * starts the service directly with the server stopped and checks the records kept and their error
 * codes. Teardown closes activities and stops the SDK before AppHost.
 */
package com.ralmerel.pdqute.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.ralmerel.pdqute.MainActivity;
import com.ralmerel.pdqute.PDQuteAppCommon;
import com.ralmerel.pdqute.R;
import com.ralmerel.pdqute.db.DaoConfig;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.TransactionErrorCode;
import com.tellalix.cardeasemobile.GatewaySdk;
import com.tellalix.cardeasemobile.OfflineProcessingManager;
import com.tellalix.cardeasemobile.OfflineRequest;
import com.tellalix.cardeasemobile.StorageException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.host.AppHost;
import standin.host.Bonding;
import standin.host.StartApp;
import standin.host.Waiting;
import standin.server.GatewayHandler;
import standin.server.StandInServer;

/**
 * Job 10: the failed offline requests resent to the gateway by OfflineProcessingService as the pay
 * tab starts it, each record removed or updated as the SDK's offline manager says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bonding.Sockets.class)
public class OfflineProcessingTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
        // Two records whose amounts add to the 1700 the first test expects at the gateway.
        GatewaySdk.failedRequests("900", "800");
    }

    @After
    public void tearDown() throws Exception {
        StartApp.closeAll();
        GatewaySdk.stop();
        AppHost.stop();
    }

    /**
     * The checked StorageException is rethrown unchecked, so callers, the Waiting condition among
     * them, need not handle it.
     */
    private static List<OfflineRequest> failed() {
        try {
            return new OfflineProcessingManager().failedOfflineRequests();
        } catch (StorageException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void thePayTabResendsTheFailedRequests() throws Exception {
        // A mobile merchant's remembered login: the app logs in by itself.
        SQLiteDatabase db = ((PDQuteAppCommon) app).getDb();
        DaoConfig config = new DaoConfig();
        config.putValS("UserEmail", "mobile@merchant.example", db);
        config.putValS("UserPass", "Mobile1234", db);
        config.putValS("GCM_TOKEN", "token-1", db);
        config.putValB("UserInit", true, db);
        StartApp.launch();
        Activity main = StartApp.next(MainActivity.class);

        main.findViewById(R.id.outletsBarButton).performClick();
        // The tap on outletsBarButton is followed by runStartedServices, which runs whatever
        // service that tap started.
        StartApp.runStartedServices();
        Waiting.until("the failed requests resent", () -> failed().isEmpty());

        List<GatewayHandler.Transaction> resent = StandInServer.GATEWAY.transactions();
        assertEquals(2, resent.size());
        // The order of the resends is not asserted, only their sum: 900 + 800 = 1700.
        assertEquals(1700, resent.get(0).amount + resent.get(1).amount);
    }

    /** A resend the gateway doesn't answer keeps its record, with the new error, and stops the rest. */
    @Test
    public void aFailedResendKeepsItsRecordAndStopsTheRest() throws Exception {
        StandInServer.stop();
        OfflineProcessingService.startOfflineProcessing(app);
        Intent started = shadowOf(app).getNextStartedService();
        // onHandleIntent is called directly on the started intent, so the resend attempt is over
        // before the records are read.
        Robolectric.buildService(OfflineProcessingService.class, started).create().get().onHandleIntent(started);

        assertEquals(2, failed().size());
        for (OfflineRequest request : failed()) {
            // Only the 900 request gets the communication error; the 800 one still carries
            // OfflineRequestTooOld, showing it was not resent after the first failure.
            TransactionErrorCode expected = request.amount().equals("900")
                    ? TransactionErrorCode.ServerCommunicationError : TransactionErrorCode.OfflineRequestTooOld;
            assertEquals(request.amount(), expected.getCode(), request.errorCodes().get(0).getCode());
        }
    }
}
