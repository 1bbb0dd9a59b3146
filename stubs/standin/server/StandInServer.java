/*
 * Stand-in for the remote HTTPS services that the code calls: one HTTPS server on this machine
 * (loopback, port 443) that hands each request to the handler routed for its Host header. The JVM
 * that runs the app maps the code's host names here with -Djdk.net.hosts.file=stubs/hosts and
 * trusts the certificate with -Djavax.net.ssl.trustStore=stubs/standin-truststore.p12 (pom.xml).
 * Start it in-process with StandInServer.start() (idempotent), or as a program from the project
 * root: java -cp <the test class path> standin.server.StandInServer
 *
 * The key and trust stores are remade in stubs/ with (a new host needs a dns: entry and a line in
 * stubs/hosts):
 *   keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -startdate 2020/01/01 -validity 36500
 *     -dname "CN=stand-in server" -keystore standin-keystore.p12 -storetype PKCS12
 *     -storepass standin -keypass standin -ext "SAN=dns:api.vendor.example,dns:support.vendor.example,
 *     dns:helpdesk.example,dns:support.helpdesk.example,dns:www.payments.example,dns:tms.payments.example,
 *     dns:testtms.payments.example,dns:soap.payments.example,dns:testsoap.payments.example,
 *     dns:live.gateway.example,dns:test.gateway.example,dns:tms.terminal-config.example,
 *     dns:testtms.terminal-config.example"
 *   keytool -exportcert -alias standin -keystore standin-keystore.p12 -storepass standin -rfc -file standin.pem
 *   keytool -importcert -noprompt -alias standin -file standin.pem -keystore standin-truststore.p12
 *     -storetype PKCS12 -storepass standin
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    public static final int PORT = 443;
    static final String KEYSTORE = "stubs/standin-keystore.p12";
    static final char[] PASSWORD = "standin".toCharArray();

    // Robolectric loads this class once per sandbox, so the running server and the routes are
    // kept where every class loader of the JVM finds them (JDK types only).
    private static final String SERVER_KEY = "standin.server.instance";
    private static final Map<String, HttpHandler> ROUTES = shared("standin.server.routes");
    // This class loader's handlers; start() makes them the ones that answer.
    private static final Map<String, HttpHandler> OWN = new LinkedHashMap<>();

    // One line a host.
    public static final PortalHandler PORTAL = route("api.vendor.example", new PortalHandler());
    public static final GatewayHandler GATEWAY = route("test.gateway.example", new GatewayHandler());
    public static final SoapHandler SOAP = route("testsoap.payments.example", new SoapHandler(GATEWAY));
    public static final TmsHandler TMS = route("testtms.terminal-config.example", new TmsHandler());
    public static final ReceiptsHandler RECEIPTS = route("testtms.payments.example", new ReceiptsHandler(TMS));

    private StandInServer() {
    }

    /** Routes the requests for host (the Host header without port) to handler. */
    public static synchronized <H extends HttpHandler> H route(String host, H handler) {
        OWN.put(host.toLowerCase(Locale.ROOT), handler);
        ROUTES.put(host.toLowerCase(Locale.ROOT), handler);
        return handler;
    }

    /** Binds the server unless it runs in this JVM already; either way this loader's handlers answer. */
    public static void start() throws IOException {
        Properties props = System.getProperties();
        synchronized (props) {
            ROUTES.putAll(OWN);
            if (props.get(SERVER_KEY) != null)
                return;
            SSLContext context = sslContext();
            // Loads the TLS classes now, with the providers in today's order.
            context.createSSLEngine();
            HttpsServer server;
            try {
                // Binds where the hosts file points the code's host names (a loopback address).
                server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.vendor.example"), PORT), 0);
            } catch (BindException e) {
                throw new IOException("port " + PORT + " is held by another process (another stand-in server?)", e);
            }
            server.setHttpsConfigurator(new HttpsConfigurator(context));
            server.createContext("/", StandInServer::dispatch);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            props.put(SERVER_KEY, server);
        }
    }

    /** Stops the server of this JVM, if one runs (the services are then unreachable). */
    public static void stop() {
        Properties props = System.getProperties();
        synchronized (props) {
            Object server = props.remove(SERVER_KEY);
            if (server != null)
                ((HttpServer) server).stop(0);
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in server on port " + PORT + " for " + ROUTES.keySet());
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        HttpHandler handler = ROUTES.get(host);
        try {
            if (handler != null) {
                handler.handle(exchange);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (IOException | RuntimeException ignored) {
                // headers went out already
            }
        } finally {
            exchange.close();
        }
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD);
            // The first TLS provider in line: under Robolectric that is Conscrypt, and the JDK's
            // own TLS classes fail to load once Conscrypt stands before them.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("stand-in server key store " + KEYSTORE, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, HttpHandler> shared(String key) {
        Properties props = System.getProperties();
        synchronized (props) {
            Object map = props.get(key);
            if (map == null) {
                map = new ConcurrentHashMap<String, HttpHandler>();
                props.put(key, map);
            }
            return (Map<String, HttpHandler>) map;
        }
    }
}
