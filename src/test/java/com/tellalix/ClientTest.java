/*
 * Runs the gateway XML exchange over real HTTPS: keytool makes a key pair for an HttpsServer on a
 * loopback port, and the default HttpsURLConnection socket factory is swapped for one trusting
 * only that certificate. request builds each message, one Client writes it as a string and a
 * second Client sends that string. TransferMode and ReliabilityMode are set to 1 before every test
 * and cleared after the class. The server passes exchanges to GatewayHandler, except that while
 * notificationAnswer is set, POSTs to OPERATION_PATH get that body instead.
 */
package com.tellalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.GatewayHandler;

/**
 * The gateway exchange through Client as CardEaseXmlTransactionClient makes it (a request written
 * by getRequestAsString, sent with processRequest(String) under the options CardEaseMobile sets),
 * against the stand-in gateway on an HTTPS server on a free localhost port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ClientTest
{
	/**
	 * Serves as both store and key password, when keytool makes the keystore and when it is loaded
	 * back.
	 */
	private static final char[] PASSWORD = "test-store".toCharArray();
	private static HttpsServer server;
	private static GatewayHandler gateway;
	/** When set, the server answers the notification with this body instead of the stand-in's. */
	private static volatile String notificationAnswer;
	/**
	 * The default socket factory in place before the swap, restored in stopGateway.
	 */
	private static SSLSocketFactory savedFactory;
	/**
	 * The server's address, with the port picked when the server binds.
	 */
	private static String url;

	/**
	 * Started from the first test, once Robolectric has put its TLS provider (Conscrypt) first: the
	 * JDK's own TLS classes fail to load after that, so both ends use the first provider in line.
	 */
	private static void startGateway() throws Exception
	{
		File dir = Files.createTempDirectory("gateway-test").toFile();
		File store = new File(dir, "gateway.p12");
		// deleteOnExit deletes in reverse order of registration, so the store, registered last,
		// goes first and the directory is empty when its turn comes.
		dir.deleteOnExit();
		store.deleteOnExit();
		// keytool from the running JDK makes a 2048-bit RSA key valid for two days, named
		// localhost both in CN and in the SAN, which hostname verification checks against the
		// localhost in url.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
			"-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
			"-ext", "SAN=dns:localhost", "-keystore", store.getPath(), "-storetype", "PKCS12",
			"-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).inheritIO().start();
		// A nonzero exit from keytool fails the test here, before the missing store is opened.
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store))
		{
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext serverContext = SSLContext.getInstance("TLS");
		// No trust managers on the server side: it asks nothing of the client's certificate.
		serverContext.init(kmf.getKeyManagers(), null, null);

		KeyStore trust = KeyStore.getInstance("PKCS12");
		// Loading with nulls creates an empty store, which then holds only the gateway
		// certificate.
		trust.load(null, null);
		trust.setCertificateEntry("gateway", keys.getCertificate("gateway"));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext clientContext = SSLContext.getInstance("TLS");
		clientContext.init(null, tmf.getTrustManagers(), null);
		savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		// The default applies to every HttpsURLConnection in the JVM until stopGateway puts the
		// saved factory back.
		HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

		gateway = new GatewayHandler();
		// Port 0 takes a free port, and backlog 0 leaves the queue length to the system.
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		server.createContext("/", exchange ->
		{
			if (notificationAnswer != null && "POST".equals(exchange.getRequestMethod())
				&& GatewayHandler.OPERATION_PATH.equals(exchange.getRequestURI().getPath()))
			{
				byte[] body = notificationAnswer.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			else
			{
				gateway.handle(exchange);
			}
			// Closed after both branches, so every exchange ends whichever way it was answered.
			exchange.close();
		});
		server.start();
		// The host is written as localhost, not the loopback address, to match the name in the
		// certificate.
		url = "https://localhost:" + server.getAddress().getPort() + "/generic.cex";
	}

	@AfterClass
	public static void stopGateway()
	{
		server.stop(0);
		HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
		for (String key : new String[] {"TransferMode", "ReliabilityMode"})
		{
			// Setting null clears the two options, so later test classes do not inherit them.
			Client.setConfigOption(key, null);
		}
	}

	@Before
	public void setUp() throws Exception
	{
		if (null == server)
		{
			// The server is null only before the first test; later tests reuse it and only reset
			// the handler and the notification answer.
			startGateway();
		}
		gateway.reset();
		notificationAnswer = null;
		// As the CardEaseMobile constructor sets them.
		Client.setConfigOption("TransferMode", 1);
		Client.setConfigOption("ReliabilityMode", 1);
	}

	private static Request request(RequestType type, String amount)
	{
		Request request = new Request();
		request.setSoftwareName("CardEaseMobile");
		request.setSoftwareVersion("1.0");
		request.setTerminalID("99999999");
		request.setTransactionKey("KEY");
		request.setRequestType(type);
		request.addExtendedProperty(new ExtendedProperty("mpos", "true"));
		if (amount != null)
		{
			request.setAmount(amount);
			request.setAmountUnit(AmountUnit.Minor);
			request.setAmountType(AmountType.Actual);
			request.setCurrencyCode("826");
			request.setTrack2("4761739001010010=25122011143804400000");
		}
		return request;
	}

	private static Response send(Request request) throws Exception
	{
		// The writer produces the XML text as getRequestAsString does; the sender, given the URL
		// with 30000, posts it through processRequest(String).
		Client writer = new Client();
		writer.setRequest(request);
		String xml = writer.getRequestAsString();
		Client client = new Client();
		client.addServerURL(url, 30000);
		client.processRequest(xml);
		return client.getResponse();
	}

	@Test
	public void authIsApprovedThenConfirmed() throws Exception
	{
		Request auth = request(RequestType.Auth, "1234");
		// With auto confirm off the sale stays Pending, so a separate Conf request is needed to
		// confirm it.
		auth.setAutoConfirm(false);
		Response response = send(auth);

		assertEquals(ResultCode.Approved, response.getResultCode());
		assertEquals(0, response.getErrors().size());
		assertTrue(response.getAuthCode().matches("\\d{6}"));
		// "1234" in minor units with exponent 2 comes back as "12.34"; the PAN comes back with
		// only its last four digits shown.
		assertEquals("12.34", response.getAmountOnlineApproved());
		assertEquals("GBP", response.getCurrencyData().getCharCode());
		assertEquals("\u00a3", response.getCurrencyData().getSymbol());
		assertEquals(2, response.getCurrencyData().getExponent());
		assertEquals("************0010", response.getPAN());
		GatewayHandler.Transaction taken = gateway.find(response.getCardEaseReference());
		assertEquals("Pending", taken.state);
		assertEquals(1234, taken.amount);

		Request conf = request(RequestType.Conf, null);
		conf.setCardEaseReference(response.getCardEaseReference());
		assertEquals(ResultCode.Approved, send(conf).getResultCode());
		// taken is the handler's own record, so the Conf's effect shows on it without another
		// find.
		assertEquals("Confirmed", taken.state);
	}

	@Test
	public void largeAmountIsDeclined() throws Exception
	{
		Response response = send(request(RequestType.Auth, String.valueOf(GatewayHandler.DECLINE_FROM)));

		assertEquals(ResultCode.Declined, response.getResultCode());
		assertEquals("05", response.getAcquirerResponseCode());
		assertEquals("Declined", gateway.find(response.getCardEaseReference()).result);
	}

	@Test
	public void rejectedNotificationAsksForVoidOfTheAnnouncedTransaction() throws Exception
	{
		// A "FAIL" body fails the notification step, so send throws
		// CardEaseXMLCommunicationException carrying the Void recovery and the reference the
		// gateway announced.
		notificationAnswer = "FAIL";
		try
		{
			send(request(RequestType.Auth, "500"));
			fail("a rejected notification must fail the request");
		}
		catch (CardEaseXMLCommunicationException e)
		{
			assertEquals(RecoveryAction.Void, e.recoveryAction);
			GatewayHandler.Transaction taken = gateway.find(e.operationReference);
			assertNotNull(taken);

			// The recovery void the SDK stores and resends names the announced reference.
			notificationAnswer = null;
			Request recovery = request(RequestType.Void, null);
			recovery.setCardEaseReference(e.operationReference);
			recovery.setVoidReason(VoidReason.TransactionFailure);
			assertEquals(ResultCode.Approved, send(recovery).getResultCode());
			assertEquals("Voided", taken.state);
		}
	}

	@Test
	public void testMessageIsAnsweredTestOK() throws Exception
	{
		Response response = send(request(RequestType.Test, null));

		assertEquals(ResultCode.TestOK, response.getResultCode());
		// A Test request creates no transaction at the gateway.
		assertEquals(0, gateway.transactions().size());
	}
}
