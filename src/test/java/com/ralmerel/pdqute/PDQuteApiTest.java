/*
 * Runs PDQuteApi against a JDK HttpServer on a free localhost port, whose one handler plays the
 * portal. The handler records each method name it receives and answers both initialize steps. It
 * rejects any other call without the session cookie as expired and answers login by password. The
 * tests read the recorded calls to check how the client recovers a session, and they set
 * loginHttpCode to check which exception each HTTP status becomes. The server is created before
 * each test and stopped after it.
 */
package com.ralmerel.pdqute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralmerel.pdqute.models.Login;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** PDQuteApi against a small local server: the session handshake and the HTTP error mapping. */
@RunWith(RobolectricTestRunner.class)
public class PDQuteApiTest {

    private HttpServer server;
    /**
     * Method names in the order the handler received them, compared by the tests with the expected
     * sequence.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Status used for replies that pass the cookie check; the initialize steps and the expired
     * reply keep 200.
     */
    private int loginHttpCode = 200;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which api() reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private PDQuteApi api() {
        String base = "http://localhost:" + server.getAddress().getPort();
        // The same base serves as the API root (with /api/ added) and as the plain root; partner-1
        // is the partner id the second initialize step checks.
        return new PDQuteApi(RuntimeEnvironment.getApplication(), "partner-1", base + "/api/", base);
    }

    /**
     * Lowercase hex of HMAC-SHA256 over the message, keyed by key, both encoded as UTF-8; each
     * byte gives two digits, so the 32-byte MAC becomes 64 characters.
     */
    private static String hmacHex(String key, String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8)))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        String[] path = ex.getRequestURI().getPath().split("/");   // "", "api", method, udid
        // Indexes 2 and 3 need a path of the form /api/method/udid; a shorter path throws here,
        // before the try below.
        String method = path[2];
        String udid = path[3];
        calls.add(method);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[1024];
        // Reads the whole request body in 1 KB chunks until read returns -1.
        for (int n; (n = in.read(buf)) != -1; )
            body.write(buf, 0, n);
        int code = 200;
        String reply;
        try {
            // An empty body counts as empty data; a body that is not JSON, or has no data object,
            // throws into the 400 reply.
            JSONObject data = body.size() > 0 ? new JSONObject(body.toString("UTF-8")).getJSONObject("data") : new JSONObject();
            // First handshake step: a request carrying identity_key receives the token tok-42.
            if (method.equals("initialize") && data.has("identity_key")) {
                reply = "{\"status\":true,\"access_token\":\"tok-42\"}";
            } else if (method.equals("initialize")) {
                // Second step: the client proves it holds the token by sending the HMAC of tok-42
                // keyed by its own udid, compared case-insensitively, along with partner-1. Only a
                // match sets the session cookie for that udid.
                boolean signed = "partner-1".equals(data.optString("partner_id"))
                        && hmacHex(udid, "tok-42").equalsIgnoreCase(data.optString("access_token_confirmation"));
                if (signed)
                    ex.getResponseHeaders().add("Set-Cookie", "session=s-" + udid + "; Path=/");
                reply = "{\"status\":" + signed + "}";
            } else if (!String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).contains("session=s-" + udid)) {
                reply = "{\"status\":\"false\",\"error_number\":\"00001\",\"error_msg\":\"session expired\"}";
            } else {
                // Only calls past the cookie check get the tunable status, so the handshake is
                // never affected by it.
                code = loginHttpCode;
                boolean ok = "secret".equals(data.optString("password"));
                reply = ok ? "{\"status\":true,\"outlet_id\":\"7\",\"device_type\":\"1\"}"
                        : "{\"status\":false,\"error_number\":\"10002\",\"message_display\":\"Wrong password\"}";
            }
        } catch (Exception e) {
            // Any parse failure answers 400 with an empty object.
            code = 400;
            reply = "{}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        // The declared length is the UTF-8 byte count of the reply.
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** A reply flagged as an initialize error runs the two-step handshake (its session cookie kept) and retries once. */
    @Test
    public void expiredSessionIsRenewedAndTheCallRetried() throws Exception {
        PDQuteApi api = api();

        Login login = api.login("merchant@shop.example", "secret", "token");

        // The first login has no cookie, so it gets the expired reply. The client then runs both
        // initialize steps and retries login once, giving four calls.
        assertEquals(List.of("login", "initialize", "initialize", "login"), calls);
        assertTrue(login.getStatus());
        assertEquals("7", login.outlet_id);

        // The cookie is now kept, so a wrong password costs one call (five in total). It comes
        // back as a plain failure carrying message_display, not as an initialize error.
        Login wrong = api.login("merchant@shop.example", "guess", "token");
        assertFalse(wrong.getStatus());
        assertFalse(wrong.isInitializeError());
        assertEquals("Wrong password", wrong.getMessage());
        assertEquals(5, calls.size());
    }

    /** A 500 is a ServerException (the app then logs in offline); other failures are plain exceptions. */
    @Test
    public void httpErrorsMapToTheirExceptions() throws Exception {
        PDQuteApi api = api();
        // runInit sets up the session first, so each login below goes straight to the branch that
        // uses loginHttpCode.
        api.runInit();

        loginHttpCode = 500;
        try {
            api.login("merchant@shop.example", "secret", "token");
            fail();
        } catch (ServerException expected) {
        }

        // A 403 must not be a ServerException; it surfaces as an exception whose message starts
        // with Communication error.
        loginHttpCode = 403;
        try {
            api.login("merchant@shop.example", "secret", "token");
            fail();
        } catch (ServerException wrongType) {
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage().startsWith("Communication error"));
        }

        // a missing image is an error, not its error page's bytes
        try {
            // /images/ lies outside the /api/ context, so HttpServer itself answers 404, and
            // get_binary must raise that instead of returning the error page.
            api.get_binary("http://localhost:" + server.getAddress().getPort() + "/images/missing.png");
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage().startsWith("Communication error"));
        }
    }
}
