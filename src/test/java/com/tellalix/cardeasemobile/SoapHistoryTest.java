package com.tellalix.cardeasemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.GatewayHandler;
import standin.server.StandInServer;

/**
 * Transaction history and statistics through SOAPTransactionHistory, from the SOAP stand-in that
 * reports what the stand-in gateway took.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SoapHistoryTest {
	/**
	 * Each callback adds its result and error as one pair; element 1 is null when the call
	 * succeeded.
	 */
	private final LinkedBlockingQueue<Object[]> answers = new LinkedBlockingQueue<Object[]>();
	private final ISOAPListener listener = new ISOAPListener() {
		public void retrievedTransactions(List<SOAPTransaction> transactions, CardEaseMobileErrorCode error) {
			answers.add(new Object[] {transactions, error});
		}

		public void retrievedTransactionStatistics(List<SOAPTransactionStatistics> statistics, CardEaseMobileErrorCode error) {
			answers.add(new Object[] {statistics, error});
		}

		public void retrievedTransaction(SOAPExtendedTransaction transaction, CardEaseMobileErrorCode error) {
			answers.add(new Object[] {transaction, error});
		}
	};
	private String from;
	private String to;

	@Before
	public void setUp() throws Exception {
		CardEaseMobile cem = GatewaySdk.start("10,50000");
		GatewaySdk.Listener sales = new GatewaySdk.Listener();
		cem.setListener(sales);
		cem.processCashTransaction("1250", "hist-1");
		// Each sale's answer is waited for, so all three are on the gateway before any history is
		// asked for.
		sales.next();
		cem.processChequeTransaction("400", "hist, 2");
		sales.next();
		// An amount of DECLINE_FROM gets a decline, giving the statistics a second result group.
		cem.processCashTransaction(String.valueOf(GatewayHandler.DECLINE_FROM), "hist-3");
		sales.next();
		// The window is written in UTC with Locale.US, so it covers the sales whatever the default
		// zone or locale.
		from = display(new Date(System.currentTimeMillis() - 3600000));
		to = display(new Date(System.currentTimeMillis() + 3600000));
	}

	@After
	public void tearDown() throws Exception {
		GatewaySdk.stop();
	}

	@Test
	public void historyListsTheTakenTransactionsAndOneInFull() throws Exception {
		SOAPTransactionHistory history = SOAPTransactionHistory.getInstance();
		history.getTransactions(from, to, listener);
		Object[] answer = next();
		assertNull(answer[1]);
		@SuppressWarnings("unchecked")
		List<SOAPTransaction> list = (List<SOAPTransaction>) answer[0];
		assertEquals(3, list.size());
		// 1250 minor units is reported as 12.5 in major units.
		assertEquals(12.5, list.get(0).getAmount(), 0.001);
		assertEquals("GBP", list.get(0).getCurrencyAlpha());
		assertEquals(826, list.get(0).getCurrencyCode());

		// The cheque was the second sale taken, so it is second on the gateway and in the list.
		GatewayHandler.Transaction cheque = StandInServer.GATEWAY.transactions().get(1);
		// A single transaction is asked for by its UTC date and time together with its GUID.
		history.getTransaction(list.get(1).getDateAndTimeUtc(), list.get(1).getGUID(), listener);
		SOAPExtendedTransaction full = (SOAPExtendedTransaction) next()[0];
		assertEquals(cheque.reference, full.getGUID());
		assertEquals("hist, 2", full.getUserReference());
		assertEquals(3, full.getCardTypeID().getCardTypeID());
		assertEquals(1, full.getResultID().getResultID());
		assertTrue(full.isVoidable());
		assertTrue(full.isRefundable());
	}

	@Test
	public void statisticsGroupTheTransactionsByResult() throws Exception {
		SOAPTransactionHistory.getInstance().getTransactionsStatistics(from, to, listener);
		Object[] answer = next();
		assertNull(answer[1]);
		@SuppressWarnings("unchecked")
		List<SOAPTransactionStatistics> groups = (List<SOAPTransactionStatistics>) answer[0];
		List<String> seen = new ArrayList<String>();
		for (SOAPTransactionStatistics group : groups) {
			seen.add(group.getResultID().getResultID() + ":" + group.getVolume() + ":" + group.getAmount());
		}
		assertEquals(2, groups.size());
		// The approved group holds the cash and cheque sales: 12.50 + 4.00 = 16.5.
		assertTrue(seen.toString(), seen.contains("1:2:16.5"));
		// The declined group holds the one declined sale, whose amount is DECLINE_FROM in major
		// units.
		assertTrue(seen.toString(), seen.contains("2:1:1000.0"));
	}

	@Test
	public void rangeWithoutTransactionsGivesDataNotAvailable() throws Exception {
		SOAPTransactionHistory.getInstance().getTransactions("01/01/2020 00:00:00", "02/01/2020 00:00:00", listener);
		Object[] answer = next();
		assertNull(answer[0]);
		assertEquals(CardEaseMobileErrorCode.SOAPErrorCode.DataNotAvailable, answer[1]);
		// The gateway does hold transactions, so DataNotAvailable comes from the range alone.
		assertFalse(StandInServer.GATEWAY.transactions().isEmpty());
	}

	private Object[] next() throws InterruptedException {
		// Waits up to 60 s, and a missing answer fails with "no answer" instead of a null error.
		Object[] answer = answers.poll(60, TimeUnit.SECONDS);
		assertTrue("no answer", answer != null);
		return answer;
	}

	private static String display(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
