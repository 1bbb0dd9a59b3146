/*
 * Brings the SDK up for tests in a known state. The local server is started and its records
 * cleared, and the SDK is initialised with a fixed password. It is then configured in test mode
 * with three merchant accounts and offline support, and given a TMS state that counts as recently
 * updated. Finally it is disposed and initialised again so the new instance reads those settings.
 * failedRequests builds on start to leave failed offline requests behind, stop undoes the set-up,
 * and Listener turns the SDK's completion callbacks into a queue that tests read in order.
 */
package com.tellalix.cardeasemobile;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.StorageErrorCode;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.TransactionErrorCode;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/**
 * Test set-up: the SDK initialised as the app does it (password "pass"), configured with what the
 * TMS hands a test terminal, and the stand-in server up with an empty gateway.
 */
public final class GatewaySdk {
	static final String TERMINAL_ID = "20000101";
	static final String TRANSACTION_KEY = "TK1Q2W3E4R5T6Y7U";
	/**
	 * The same acquirer, merchant and currency are repeated for each of the three payment methods;
	 * only the method attribute differs.
	 */
	static final String ACCOUNTS = "<MerchantAccounts>"
			+ account("Card") + account("Cash") + account("Cheque") + "</MerchantAccounts>";

	private GatewaySdk() {
	}

	private static String account(String method) {
		return "<Account method=\"" + method + "\"><Acquirer id=\"1002\" name=\"Example Acquirer\"/>"
				+ "<Merchant id=\"41000101\" name=\"Example Merchant Ltd\"/>"
				+ "<Currency numeric=\"826\" char=\"GBP\" exponent=\"2\" symbol=\"&#163;\"/></Account>";
	}

	/** Initialises and configures the SDK; offline processing on, with the given volume limits. */
	static CardEaseMobile start(String offlineLimits) throws Exception {
		// The server is started first, and its gateway and SOAP records are reset so a test sees
		// only its own transactions.
		StandInServer.start();
		StandInServer.GATEWAY.reset();
		StandInServer.SOAP.reset();
		initialise();

		CardEaseMobileProperties p = CardEaseMobileProperties.fetch();
		p.setLiveMode(false);
		p.setTestCardEaseTerminalId(TERMINAL_ID);
		p.setTestTransactionKey(TRANSACTION_KEY);
		p.setTestWebMISUsername("mobile101@merchant.example");
		p.setTestWebMISPassword("Web-Pass-1");
		p.setServerUrl("https://test.gateway.example/generic.cex");
		p.setServerTimeout("30");
		p.setTerminalSerialNumber("TST00101");
		p.setMerchantAccounts(ACCOUNTS);
		p.setCashSupported("Y");
		p.setChequeSupported("Y");
		p.setLinkedRefundsSupported("Y");
		p.setStandaloneRefundsSupported("Y");
		p.setOfflineSupport("2");
		p.setOfflineTransactionVolumeLimits(offlineLimits);
		p.setSoapUsername("mobile101");
		p.setSoapPassword("Soap-Pass-1");
		p.setCurrency(new Currency("826", "\u00a3", "GBP", 2));
		// Settings are saved before the TMS state and the restart below, because the new instance
		// reads what is stored when it is made.
		p.saveSettings(true);
		// What a successful TMS update leaves behind.
		TmsState tms = TmsState.getInstance();
		tms.setMinimumMinutesBetweenStatusChecks("60");
		tms.setMaximumDaysBetweenConfigUpdates("30");
		tms.recordStatusSuccess();
		tms.recordSuccessfulConfigUpdate();
		tms.setTerminalState(true);
		tms.save();
		// The instance reads the settings when it is made, as after the TMS update's restart.
		CardEaseMobile.dispose();
		initialise();
		return CardEaseMobile.getInstance();
	}

	private static void initialise() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		// Initialisation reports on a callback, so the latch turns it into a blocking call; it
		// counts down whatever the success flag says, so only completion within 20 seconds is
		// checked.
		final CountDownLatch initialised = new CountDownLatch(1);
		CardEaseMobile.initialise(new ICardEaseMobileInitialisationListener() {
			// Both password prompts answer with the same password, so this opens a new store or an
			// existing one alike.
			public void newPasswordRequired() {
				CardEaseMobile.setPassword("pass", context);
			}

			public void passwordRequired(int attemptsLeft) {
				CardEaseMobile.setPassword("pass", context);
			}

			public void cemInitialisationCompleted(boolean success, StorageErrorCode error) {
				initialised.countDown();
			}
		}, context, "FAREPAY");
		assertTrue(initialised.await(20, TimeUnit.SECONDS));
	}

	/**
	 * Cash sales of these amounts that the gateway never answered, kept offline past the storage
	 * limit (one second) and so failed by the offline queue's run as too old.
	 */
	public static void failedRequests(String... amounts) throws Exception {
		CardEaseMobile cem = start("10,50000");
		Listener listener = new Listener();
		cem.setListener(listener);
		CardEaseMobileProperties p = CardEaseMobileProperties.fetch();
		p.setOfflineStorageLimit("1");
		p.saveSettings(false);
		// With the server stopped the sales can't reach the gateway and are kept offline; each
		// sale's completion is awaited before the next one starts.
		StandInServer.stop();
		for (String amount : amounts) {
			cem.processCashTransaction(amount, "old-" + amount);
			listener.next();
		}
		// Waits just over two seconds, so every stored sale is older than the one-second limit set
		// above.
		Thread.sleep(2100);
		OfflineManager queue = new OfflineManager(1, 2, 0);
		OfflineProcessingManager manager = new OfflineProcessingManager();
		try {
			long until = System.currentTimeMillis() + 20000;
			// Polls every 100 ms until the manager counts one failed request per amount or 20
			// seconds pass; nothing is asserted here, so callers check the count themselves.
			while (manager.numberOfFailedRequests() < amounts.length && System.currentTimeMillis() < until) {
				Thread.sleep(100);
			}
		} finally {
			// The offline queue is stopped even if the wait is interrupted, and the server is
			// restarted for the rest of the test.
			queue.stop();
		}
		StandInServer.start();
	}

	public static void stop() throws Exception {
		// Starting the server again covers tests that stopped it, before the SDK is disposed.
		StandInServer.start();
		CardEaseMobile.dispose();
	}

	/** The listener the app would set: each completion is queued as {what, result, errors}. */
	static class Listener implements ICardEaseMobileListener {
		final LinkedBlockingQueue<Object[]> completed = new LinkedBlockingQueue<Object[]>();

		/**
		 * Waits up to 60 seconds for the next completion and fails the test if none arrives.
		 */
		Object[] next() throws InterruptedException {
			Object[] event = completed.poll(60, TimeUnit.SECONDS);
			assertTrue("no completion", event != null);
			return event;
		}

		public void cashTransactionCompleted(TransactionResult result, List<CardEaseMobileErrorCode> errors) {
			completed.add(new Object[] {"cash", result, errors});
		}

		public void chequeTransactionCompleted(TransactionResult result, List<CardEaseMobileErrorCode> errors) {
			completed.add(new Object[] {"cheque", result, errors});
		}

		public void refundCompleted(TransactionResult result, List<TransactionErrorCode> errors) {
			completed.add(new Object[] {"refund", result, errors});
		}

		public void testCheckComplete(boolean success, List<TransactionErrorCode> errors) {
			// For the test check and close completions the second element is a Boolean, not a
			// TransactionResult.
			completed.add(new Object[] {"test", success, errors});
		}

		public void closeTransactionCompleted(boolean success, String cardEaseReference, List<TransactionErrorCode> errors) {
			completed.add(new Object[] {"close", success, errors});
		}

		/**
		 * The remaining callbacks are not recorded, so a test that needs one overrides it in a
		 * subclass.
		 */
		public void progressUpdated(ProcessUpdate processUpdate) {
		}

		public void voiceReferral(boolean operatorPinRequired, String telephoneNumber, boolean idRequired) {
		}

		public void verifySignature(boolean signatureRequired, boolean onPinPad, boolean operatorPinRequired, ReceiptData receiptData) {
		}

		public void verifyID(boolean operatorPinRequired) {
		}

		public void forceAcceptance(boolean operatorPinRequired) {
		}

		public void deferredAuthorization(boolean online, boolean approved, DeferredAuthorizationReason reason) {
		}

		public void confirmPartialApproval(String amount, boolean operatorPinRequired) {
		}

		public void standaloneTransactionCompleted(StandaloneTransactionResult result, List<CardEaseMobileErrorCode> errors) {
		}

		public void cardDetails(String pan, String expiryDate, String cardholderName, boolean manualEntry, List<CardEaseMobileErrorCode> errors) {
		}
	}
}
