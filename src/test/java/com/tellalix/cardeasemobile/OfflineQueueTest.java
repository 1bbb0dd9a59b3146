package com.tellalix.cardeasemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralmerel.pdqute.service.OfflineProcessingService;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.TransactionErrorCode;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.GatewayHandler;
import standin.server.StandInServer;

/**
 * Cash sales the gateway never answered: kept in the offline queue within its limits, resent by
 * the queue's own run, and, once failed, by OfflineProcessingService through
 * OfflineProcessingManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OfflineQueueTest {

	@After
	public void tearDown() throws Exception {
		GatewaySdk.stop();
	}

	@Test
	public void unansweredSaleIsQueuedAndResentLater() throws Exception {
		CardEaseMobile cem = GatewaySdk.start("10,50000");
		GatewaySdk.Listener listener = new GatewaySdk.Listener();
		cem.setListener(listener);
		// With the gateway down the sale gets no answer, which is what sends it to the offline
		// queue.
		StandInServer.stop();
		cem.processCashTransaction("1200", "offline-1");
		// Element 1 of a listener answer is the TransactionResult; a queued sale is still reported
		// as approved.
		assertEquals(TransactionResultEnum.Approved, ((TransactionResult) listener.next()[1]).transactionResult());
		OfflineProcessingManager manager = new OfflineProcessingManager();
		assertEquals(1, manager.numberOfStoredRequests());
		assertEquals(1200, manager.totalAmountStored());

		StandInServer.start();
		// Starting the queue's own run is what resends the stored sale; it is stopped in the
		// finally block even if the wait times out.
		OfflineManager queue = new OfflineManager(1, 2, 0);
		try {
			awaitEmptyQueue();
		} finally {
			queue.stop();
		}
		// The resent sale is the first transaction the restarted gateway took, carrying the amount
		// and reference of the original sale, now confirmed.
		GatewayHandler.Transaction resent = StandInServer.GATEWAY.transactions().get(0);
		assertEquals("Cash", resent.subType);
		assertEquals(1200, resent.amount);
		assertEquals("offline-1", resent.userReference);
		assertEquals("Confirmed", resent.state);
	}

	@Test
	public void requestTooOldFailsAndTheServiceResendsIt() throws Exception {
		// Seeds two requests that have already failed, so the service has work without a live
		// queue run.
		GatewaySdk.failedRequests("900", "800");
		OfflineProcessingManager manager = new OfflineProcessingManager();
		List<OfflineRequest> failed = manager.failedOfflineRequests();
		assertEquals(2, failed.size());
		assertEquals(OfflineRequest.CEMOfflineRequestType.Sale, failed.get(0).type());
		assertEquals("900", failed.get(0).amount());
		// The first failed request carries OfflineRequestTooOld as its first error code.
		assertEquals(TransactionErrorCode.OfflineRequestTooOld.getCode(), failed.get(0).errorCodes().get(0).getCode());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfflineProcessingService.class)
				.setAction("com.ralmerel.pdqute.service.action.offline.processing");
		// create() then startCommand() runs the service as the system would for this intent.
		Robolectric.buildService(OfflineProcessingService.class, intent).create().startCommand(0, 1);
		long until = System.currentTimeMillis() + 20000;
		// Polls every 100 ms for up to 20 s; the assertion below reports a timeout as a failure.
		while (manager.numberOfFailedRequests() > 0 && System.currentTimeMillis() < until) {
			Thread.sleep(100);
		}
		assertEquals(0, manager.numberOfFailedRequests());
		List<GatewayHandler.Transaction> resent = StandInServer.GATEWAY.transactions();
		assertEquals(2, resent.size());
		// The two amounts are summed so the order of resending does not matter: 900 + 800 = 1700.
		assertEquals(1700, resent.get(0).amount + resent.get(1).amount);
	}

	@Test
	public void queueKeepsToItsCountAndAmountLimits() throws Exception {
		CardEaseMobile cem = GatewaySdk.start("1,5000");
		GatewaySdk.Listener listener = new GatewaySdk.Listener();
		cem.setListener(listener);
		StandInServer.stop();

		// With limits "1,5000", 6000 is over the amount limit, so nothing is stored: the result is
		// null and ServerCommunicationError is reported.
		cem.processCashTransaction("6000", "too-much");
		Object[] overAmount = listener.next();
		assertNull(overAmount[1]);
		assertTrue(((List<?>) overAmount[2]).contains(TransactionErrorCode.ServerCommunicationError));

		cem.processCashTransaction("3000", "fits");
		assertEquals(TransactionResultEnum.Approved, ((TransactionResult) listener.next()[1]).transactionResult());

		// 100 fits the amount, but the single slot already holds the 3000 sale, so it is refused
		// and the count stays at 1.
		cem.processCashTransaction("100", "no-room");
		assertNull(listener.next()[1]);
		assertEquals(1, new OfflineProcessingManager().numberOfStoredRequests());
	}

	/** Waits until the offline queue holds no pending record. */
	static void awaitEmptyQueue() throws Exception {
		// Both scopes must be empty; polls every 100 ms and fails with an AssertionError after 30
		// s.
		PropertyDatabase db = PropertyDatabase.getInstance();
		long until = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < until) {
			if (db.countPendingRecords(OfflineTransactionRecord.Scope.PUBLIC) == 0
					&& db.countPendingRecords(OfflineTransactionRecord.Scope.PRIVATE) == 0) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("the offline queue was not emptied");
	}
}
