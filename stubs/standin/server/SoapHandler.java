/*
 * Stand-in for the transaction history SOAP service (https://testsoap.payments.example/SOAP.asmx)
 * that com.tellalix.cardeasemobile.TransactionService calls: a plain stand-in for a payment
 * service, answering from the transactions the gateway stand-in (GatewayHandler) took.
 *
 * Every request is a POST of one SOAP operation, CallNameValue, naming a call and its arguments
 * (as SoapRequestBuilder writes them). The caller must give HTTP Basic credentials (any non-empty
 * user and password; without them the answer is a 401 challenge). The calls:
 *   LogOnWithDevice(MerchantID, TerminalID)  opens a session for the terminal (a cookie); "true"
 *   LogOn                                    "true" while the cookie's session lives, else "false"
 *   Transactions(FromDateTime, ToDateTime)   the terminal's transactions in the range (UTC),
 *                                            records "guid,utc,GBP,826,12.34,last4,local" split by |
 *   TransactionStatistics(From.., To..)      "result,state,type,GBP,826,volume,amount" a group
 *   ExtendedTransaction(DateTime, GUID)      the 18 fields of one transaction
 * The answer is CallNameValueResponse/CallNameValueResult (empty when there is no data) or
 * Error/Code (LogOnDenied without a session or without merchant and terminal id, InvalidCall,
 * InvalidDateTime). Dates are yyyy-MM-dd-HH-mm-ss; amounts in major units, the refunded amount in
 * minor units. The stand-in's own ids: result 1 approved, 2 declined; state 1 pending, 2 committed,
 * 3 voided, 4 declined; type 1 sale, 2 refund; card type 1 card, 2 cash, 3 cheque; settlement 1
 * unsettled (it settles nothing); scheme 1 Visa, 2 MasterCard, 3 Maestro, 0 other.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SoapHandler implements HttpHandler {
    public static final String PATH = "/SOAP.asmx";
    static final String COOKIE = "SessionId";
    /** A session unused for this long is gone. */
    static final long SESSION_MS = 20 * 60 * 1000;

    private final GatewayHandler gateway;
    /** Terminal id and last use of each session, by cookie value. */
    private final Map<String, Object[]> sessions = new ConcurrentHashMap<>();

    public SoapHandler(GatewayHandler gateway) {
        this.gateway = gateway;
    }

    /** Forgets every session. */
    public void reset() {
        sessions.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!PATH.equalsIgnoreCase(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!authorised(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"transaction history\"");
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        String call;
        Map<String, String> values = new LinkedHashMap<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body));
            Element operation = (Element) doc.getElementsByTagNameNS("*", "CallNameValue").item(0);
            call = child(operation, "Name").getTextContent();
            NodeList pairs = operation.getElementsByTagNameNS("*", "NameValue");
            for (int i = 0; i < pairs.getLength(); i++) {
                Element pair = (Element) pairs.item(i);
                values.put(child(pair, "Name").getTextContent(), child(pair, "Value").getTextContent());
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }

        String sessionId = cookie(exchange.getRequestHeaders().getFirst("Cookie"));
        Object[] session = sessionId == null ? null : sessions.get(sessionId);
        if (session != null && System.currentTimeMillis() - (Long) session[1] > SESSION_MS) {
            sessions.remove(sessionId);
            session = null;
        }
        if (session != null) session[1] = System.currentTimeMillis();

        switch (call) {
            case "LogOnWithDevice": {
                String merchant = values.get("MerchantID");
                String terminal = values.get("TerminalID");
                if (merchant == null || merchant.isEmpty() || terminal == null || terminal.isEmpty()) {
                    send(exchange, error("LogOnDenied"));
                    return;
                }
                String id = UUID.randomUUID().toString();
                sessions.put(id, new Object[]{terminal, System.currentTimeMillis()});
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
                send(exchange, result("true"));
                return;
            }
            case "LogOn":
                send(exchange, result(session != null ? "true" : "false"));
                return;
            case "Transactions":
            case "TransactionStatistics":
            case "ExtendedTransaction":
                break;
            default:
                send(exchange, error("InvalidCall"));
                return;
        }
        if (session == null) {
            send(exchange, error("LogOnDenied"));
            return;
        }
        String terminal = (String) session[0];
        try {
            if ("ExtendedTransaction".equals(call)) {
                parse(values.get("DateTime"));
                GatewayHandler.Transaction t = gateway.find(values.get("GUID"));
                boolean mine = t != null && terminal.equals(t.terminalId);
                send(exchange, result(mine ? extended(t) : ""));
                return;
            }
            Date from = parse(values.get("FromDateTime"));
            Date to = parse(values.get("ToDateTime"));
            List<GatewayHandler.Transaction> taken = new ArrayList<>();
            for (GatewayHandler.Transaction t : gateway.transactions()) {
                if (terminal.equals(t.terminalId) && !t.utc.before(from) && !t.utc.after(to)) taken.add(t);
            }
            send(exchange, result("Transactions".equals(call) ? transactions(taken) : statistics(taken)));
        } catch (ParseException | NullPointerException e) {
            send(exchange, error("InvalidDateTime"));
        }
    }

    private static String transactions(List<GatewayHandler.Transaction> taken) {
        StringBuilder records = new StringBuilder();
        for (GatewayHandler.Transaction t : taken) {
            if (records.length() > 0) records.append('|');
            records.append(csv(t.reference, format(t.utc, "UTC"), alpha(t), numeric(t), major(t, t.amount), last4(t),
                    format(t.utc, null)));
        }
        return records.toString();
    }

    private static String statistics(List<GatewayHandler.Transaction> taken) {
        Map<String, long[]> groups = new LinkedHashMap<>();
        Map<String, GatewayHandler.Transaction> first = new LinkedHashMap<>();
        for (GatewayHandler.Transaction t : taken) {
            String key = csv(result(t), state(t), type(t), alpha(t), numeric(t));
            groups.computeIfAbsent(key, k -> new long[2]);
            first.putIfAbsent(key, t);
            groups.get(key)[0]++;
            groups.get(key)[1] += t.amount;
        }
        StringBuilder records = new StringBuilder();
        for (Map.Entry<String, long[]> group : groups.entrySet()) {
            if (records.length() > 0) records.append('|');
            records.append(group.getKey()).append(',').append(group.getValue()[0]).append(',')
                    .append(major(first.get(group.getKey()), group.getValue()[1]));
        }
        return records.toString();
    }

    private static String extended(GatewayHandler.Transaction t) {
        boolean approved = "Approved".equals(t.result);
        boolean refundable = approved && "1".equals(type(t)) && "Confirmed".equals(t.state) && t.refunded < t.amount;
        boolean voidable = approved && ("Pending".equals(t.state) || "Confirmed".equals(t.state));
        String scheme = t.cardScheme == null ? "0" : t.cardScheme.equalsIgnoreCase("VISA") ? "1"
                : t.cardScheme.equalsIgnoreCase("MasterCard") ? "2" : t.cardScheme.equalsIgnoreCase("Maestro") ? "3" : "0";
        String cardType = "Cash".equals(t.subType) ? "2" : "Cheque".equals(t.subType) ? "3" : "1";
        return csv(t.reference, format(t.utc, "UTC"), alpha(t), numeric(t), major(t, t.amount), last4(t), result(t),
                state(t), "1", t.userReference == null ? "" : t.userReference, scheme, cardType, type(t),
                String.valueOf(t.refunded), t.expiryDate == null ? "" : t.expiryDate, String.valueOf(refundable),
                String.valueOf(voidable), format(t.utc, null));
    }

    private static String result(GatewayHandler.Transaction t) {
        return "Approved".equals(t.result) ? "1" : "2";
    }

    private static String state(GatewayHandler.Transaction t) {
        return "Pending".equals(t.state) ? "1" : "Confirmed".equals(t.state) ? "2" : "Voided".equals(t.state) ? "3" : "4";
    }

    private static String type(GatewayHandler.Transaction t) {
        return "Refund".equals(t.messageType) ? "2" : "1";
    }

    private static String alpha(GatewayHandler.Transaction t) {
        return t.currencyAlpha == null ? "" : t.currencyAlpha;
    }

    private static String numeric(GatewayHandler.Transaction t) {
        return t.currencyNumeric == null ? "0" : String.valueOf(Integer.parseInt(t.currencyNumeric));
    }

    private static String last4(GatewayHandler.Transaction t) {
        return t.last4 == null ? "" : t.last4;
    }

    private static String major(GatewayHandler.Transaction t, long minor) {
        return BigDecimal.valueOf(minor, t.currencyExponent).toPlainString();
    }

    /** Fields joined by commas; one holding a comma, quote, bar or line break is quoted. */
    private static String csv(String... fields) {
        StringBuilder line = new StringBuilder();
        for (String field : fields) {
            if (line.length() > 0) line.append(',');
            if (field.matches("(?s).*[,\"|\r\n].*")) line.append('"').append(field.replace("\"", "\"\"")).append('"');
            else line.append(field);
        }
        return line.toString();
    }

    private static boolean authorised(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        try {
            String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            return credentials.length == 2 && !credentials[0].isEmpty() && !credentials[1].isEmpty();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String cookie(String header) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && COOKIE.equals(pair[0])) return pair[1];
        }
        return null;
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) return (Element) n;
        }
        throw new IllegalArgumentException("no " + name);
    }

    private static SimpleDateFormat dateFormat(String zone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ROOT);
        format.setTimeZone(zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone));
        format.setLenient(false);
        return format;
    }

    private static String format(Date date, String zone) {
        return dateFormat(zone).format(date);
    }

    private static Date parse(String date) throws ParseException {
        return dateFormat("UTC").parse(date);
    }

    private static String result(String text) {
        return envelope("<CallNameValueResponse xmlns=\"http://tempuri.org/\"><CallNameValueResult>" + escape(text)
                + "</CallNameValueResult></CallNameValueResponse>");
    }

    private static String error(String code) {
        return envelope("<Error><Code>" + code + "</Code></Error>");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
