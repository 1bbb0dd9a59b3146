/*
 * Drives the server-only transactions through the SDK against the local gateway handler, and
 * checks both the listener's report and what the gateway recorded. Each test starts from
 * GatewaySdk.start with a fresh listener. Some tests swap the handler for the gateway host to
 * force declines or refused notifications, and tearDown routes the host back before stopping. Two
 * tests call the XML transaction client directly: one builds a request that is refused before
 * sending, and one holds a card sale for closeTransaction. The offline paths are checked through
 * the pending records in the property database and by running the offline queue.
 */
package com.tellalix.cardeasemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.tellalix.RequestType;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.TransactionErrorCode;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.GatewayHandler;
import standin.server.StandInServer;

/**
 * The server-only transactions of CardEaseMobile (cash, cheque, their refunds, closing a held
 * card sale, the connection test) through the XML gateway client, against the stand-in gateway.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GatewayTransactionTest {
	private static final String GATEWAY_HOST = "test.gateway.example";
	private CardEaseMobile cem;
	private GatewaySdk.Listener listener;

	@Before
	public void setUp() throws Exception {
		cem = GatewaySdk.start("10,50000");
		listener = new GatewaySdk.Listener();
		cem.setListener(listener);
	}

	@After
	public void tearDown() throws Exception {
		// Tests may leave another handler routed for the gateway host, so the default handler is
		// restored before the next set-up.
		StandInServer.route(GATEWAY_HOST, StandInServer.GATEWAY);
		GatewaySdk.stop();
	}

	@Test
	public void cashSaleAndChequeRefundAreTakenByTheGateway() throws Exception {
		cem.processCashTransaction("1500", "cash-1");
		Object[] cash = listener.next();
		assertEquals("cash", cash[0]);
		TransactionResult result = (TransactionResult) cash[1];
		assertEquals(TransactionResultEnum.Approved, result.transactionResult());
		// The reference in the result is what links the SDK's report to the gateway's record.
		GatewayHandler.Transaction sale = StandInServer.GATEWAY.find(result.cardEaseReference());
		assertEquals("Auth", sale.messageType);
		assertEquals("Cash", sale.subType);
		assertEquals(1500, sale.amount);
		assertEquals("Confirmed", sale.state);
		assertEquals(GatewaySdk.TERMINAL_ID, sale.terminalId);

		cem.processChequeRefundTransaction("700", "cheque-r", null);
		Object[] cheque = listener.next();
		assertEquals("cheque", cheque[0]);
		GatewayHandler.Transaction refund = StandInServer.GATEWAY.find(((TransactionResult) cheque[1]).cardEaseReference());
		assertEquals("Refund", refund.messageType);
		assertEquals("Cheque", refund.subType);
		assertEquals(700, refund.amount);
	}

	@Test
	public void closeTransactionConfirmsWithTipOrVoidsAtZero() throws Exception {
		String held = heldCardSale("2000");
		// Closing with amount 2500 and tip 300 confirms the held 2000 sale at 2500, as the asserts
		// below check.
		cem.closeTransaction(held, "2500", "300", "close-1");
		Object[] closed = listener.next();
		assertEquals(Boolean.TRUE, closed[1]);
		GatewayHandler.Transaction confirmed = StandInServer.GATEWAY.find(held);
		assertEquals("Confirmed", confirmed.state);
		assertEquals(2500, confirmed.amount);
		assertEquals(300, confirmed.tip);

		String other = heldCardSale("1000");
		// A zero amount closes the held sale as a void rather than a confirmation.
		cem.closeTransaction(other, "0", "0", "");
		assertEquals(Boolean.TRUE, listener.next()[1]);
		assertEquals("Voided", StandInServer.GATEWAY.find(other).state);
	}

	@Test
	public void testCheckReachesTheGateway() throws Exception {
		cem.testCheck();
		Object[] check = listener.next();
		assertEquals("test", check[0]);
		assertEquals(Boolean.TRUE, check[1]);
		// A passing check reports true and no error list at all, not an empty one.
		assertNull(check[2]);
	}

	@Test
	public void declinedSaleAndGatewayErrorsAreReported() throws Exception {
		// The amount comes from the handler's DECLINE_FROM constant, and the gateway records the
		// sale as declined.
		cem.processCashTransaction(String.valueOf(GatewayHandler.DECLINE_FROM), "big");
		TransactionResult declined = (TransactionResult) listener.next()[1];
		assertEquals(TransactionResultEnum.Declined, declined.transactionResult());
		assertEquals("Declined", StandInServer.GATEWAY.find(declined.cardEaseReference()).result);

		cem.refundTransactionWithReference("100", "r", "00000000-0000-0000-0000-000000000000", "0010", null);
		Object[] refund = listener.next();
		// A failed refund reports no result, only the error list.
		assertNull(refund[1]);
		assertTrue(((List<?>) refund[2]).contains(TransactionErrorCode.TransactionNotFound));
	}

	@Test
	public void atmCashOnlyCardIsRefusedBeforeTheGateway() {
		CardEaseXmlTransactionClient client = new CardEaseXmlTransactionClient(CardEaseMobileProperties.fetch());
		// The exception is thrown while the request is built, so nothing reaches the gateway;
		// buildRequestXml is called directly to see it.
		TransactionException refused = assertThrows(TransactionException.class, () -> client.buildRequestXml(
				RequestType.Offline, "1000", CardEaseMobileAmountTypeEnum.Actual, null, null, null,
				"4761739001010010=25121031000012345678", null, false, null, null, PinPad.InterfaceType.ContactMag));
		assertEquals(TransactionErrorCode.AtmCashOnlyCard, refused.getTransactionErrorCode());
	}

	@Test
	public void retryableProviderDeclineIsKeptOfflineAndFinalOneDeclines() throws Exception {
		// Every payment is declined with the given provider error; with this one the sale is still
		// reported approved and kept as one pending public record.
		StandInServer.route(GATEWAY_HOST, new ProviderDecline("host_connection_timeout"));
		cem.processCashTransaction("1800", "retry");
		assertEquals(TransactionResultEnum.Approved, ((TransactionResult) listener.next()[1]).transactionResult());
		List<OfflineTransactionRecord> queued = PropertyDatabase.getInstance().getPendingRecords(OfflineTransactionRecord.Scope.PUBLIC);
		assertEquals(1, queued.size());
		assertEquals("1800", queued.get(0).getAmount());

		StandInServer.route(GATEWAY_HOST, new ProviderDecline("config_error"));
		cem.processCashTransaction("1900", "final");
		assertEquals(TransactionResultEnum.Declined, ((TransactionResult) listener.next()[1]).transactionResult());
		// With this provider error the sale is declined, and the pending count stays at one, so
		// nothing new was queued.
		assertEquals(1, PropertyDatabase.getInstance().countPendingRecords(OfflineTransactionRecord.Scope.PUBLIC));
	}

	@Test
	public void unconfirmedExchangeIsVoidedAndTheSaleResent() throws Exception {
		// The gateway takes the sale but the client's notification is refused: the client can't
		// know the outcome, so it stores a void of the operation and keeps the sale offline.
		StandInServer.route(GATEWAY_HOST, exchange -> {
			if ("POST".equals(exchange.getRequestMethod())
					&& GatewayHandler.OPERATION_PATH.equals(exchange.getRequestURI().getPath())) {
				send(exchange, "Busy");
			} else {
				StandInServer.GATEWAY.handle(exchange);
			}
		});
		cem.processCashTransaction("2100", "recover");
		assertEquals(TransactionResultEnum.Approved, ((TransactionResult) listener.next()[1]).transactionResult());
		// The first recorded transaction is the sale the gateway took before the notification was
		// refused.
		GatewayHandler.Transaction unconfirmed = StandInServer.GATEWAY.transactions().get(0);
		List<OfflineTransactionRecord> voids = PropertyDatabase.getInstance().getPendingRecords(OfflineTransactionRecord.Scope.PRIVATE);
		// The void is stored in the private scope, apart from the public records that hold queued
		// sales.
		assertEquals(CEMInternalOfflineRequestType.RecoveryVoid, voids.get(0).getRequestType());

		StandInServer.route(GATEWAY_HOST, StandInServer.GATEWAY);
		// The default handler is routed back before the offline queue runs, and the manager is
		// stopped even if the wait fails.
		OfflineManager manager = new OfflineManager(1, 2, 0);
		try {
			OfflineQueueTest.awaitEmptyQueue();
		} finally {
			manager.stop();
		}
		assertEquals("Voided", unconfirmed.state);
		List<GatewayHandler.Transaction> taken = StandInServer.GATEWAY.transactions();
		// Once the queue has run, the void has cancelled the first sale, and the resent sale is a
		// second, confirmed transaction for 2100.
		assertEquals(2, taken.size());
		assertEquals("Confirmed", taken.get(1).state);
		assertEquals(2100, taken.get(1).amount);
	}

	/** A card sale as the pin pad drivers send it, held for closeTransaction; its reference. */
	private String heldCardSale(String amount) {
		CardEaseXmlTransactionClient client = new CardEaseXmlTransactionClient(CardEaseMobileProperties.fetch());
		// Sending the sale through the client directly leaves it held, with outcome CANCELLED and
		// gateway state Pending, for closeTransaction to settle later.
		ResponseDetails auth = client.sendTransaction(new OnlineRequest(TransactionTypeEnum.SALE, amount,
				CardEaseMobileAmountTypeEnum.Actual, null, "held", "4761739001010010=25121011000012345678", null, null,
				PinPad.InterfaceType.ContactMag, null, null, false));
		assertEquals(ProcessingOutcome.CANCELLED, auth.getResultStatus());
		assertEquals("Pending", StandInServer.GATEWAY.find(auth.getCardEaseReference()).state);
		return auth.getCardEaseReference();
	}

	private static void send(HttpExchange exchange, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The header carries the UTF-8 byte length, not the character count.
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/** A gateway that declines every payment with the payment provider's error message. */
	private static final class ProviderDecline implements HttpHandler {
		private final String providerError;

		ProviderDecline(String providerError) {
			this.providerError = providerError;
		}

		public void handle(HttpExchange exchange) throws java.io.IOException {
			String method = exchange.getRequestMethod();
			boolean operation = GatewayHandler.OPERATION_PATH.equals(exchange.getRequestURI().getPath());
			// HEAD requests get an operation GUID and token in headers and no body, since a length
			// of -1 sends none.
			if ("HEAD".equals(method)) {
				exchange.getResponseHeaders().set("CardEaseV2-OperationGUID", "0F0F0F0F-0000-0000-0000-000000000001");
				exchange.getResponseHeaders().set("CardEaseV2-OperationToken", "token");
				exchange.sendResponseHeaders(200, -1);
			} else if ("POST".equals(method) && operation) {
				send(exchange, "OK");
			} else if ("POST".equals(method)) {
				exchange.getRequestBody().readAllBytes();
				exchange.sendResponseHeaders(200, -1);
			} else {
				// Any other request is answered with a declined result that carries the provider
				// error code.
				send(exchange, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><TransactionDetails>"
						+ "<CardEaseReference>0F0F0F0F-0000-0000-0000-000000000001</CardEaseReference></TransactionDetails>"
						+ "<Result><ResultCode>Declined</ResultCode><PaymentProviderErrorCode>" + providerError
						+ "</PaymentProviderErrorCode></Result></Response>");
			}
		}
	}
}
