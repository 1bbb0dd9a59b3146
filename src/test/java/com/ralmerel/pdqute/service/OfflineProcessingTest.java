package com.ralmerel.pdqute.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.TransactionErrorCode;
import com.tellalix.cardeasemobile.GatewaySdk;
import com.tellalix.cardeasemobile.OfflineProcessingManager;
import com.tellalix.cardeasemobile.OfflineRequest;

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
        GatewaySdk.failedRequests("900", "800");
    }

    @After
    public void tearDown() throws Exception {
        GatewaySdk.stop();
        AppHost.stop();
    }

    /** The service the pay tab started runs to its end. */
    private void serviceRuns() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OfflineProcessingService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(OfflineProcessingService.class, started).create().get().onHandleIntent(started);
    }

    @Test
    public void failedRequestsAreResentAndRemoved() throws Exception {
        OfflineProcessingService.startOfflineProcessing(app);
        serviceRuns();

        assertEquals(0, new OfflineProcessingManager().numberOfFailedRequests());
        List<GatewayHandler.Transaction> resent = StandInServer.GATEWAY.transactions();
        assertEquals(2, resent.size());
        assertEquals(1700, resent.get(0).amount + resent.get(1).amount);
    }

    /** A resend the gateway doesn't answer keeps its record, with the new error, and stops the rest. */
    @Test
    public void aFailedResendKeepsItsRecordAndStopsTheRest() throws Exception {
        StandInServer.stop();
        OfflineProcessingService.startOfflineProcessing(app);
        serviceRuns();

        List<OfflineRequest> failed = new OfflineProcessingManager().failedOfflineRequests();
        assertEquals(2, failed.size());
        for (OfflineRequest request : failed) {
            TransactionErrorCode expected = request.amount().equals("900")
                    ? TransactionErrorCode.ServerCommunicationError : TransactionErrorCode.OfflineRequestTooOld;
            assertEquals(request.amount(), expected.getCode(), request.errorCodes().get(0).getCode());
        }
    }
}
