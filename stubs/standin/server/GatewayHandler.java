/*
 * Stand-in for the card payment gateway that com.tellalix.Client talks to (the ServerUrl the TMS
 * hands out and https://test.gateway.example/generic.cex): a plain stand-in for a payment service.
 *
 * It serves the exchange the client makes:
 *   HEAD /operation.cex   announces an operation; answers CardEaseV2-OperationGUID (the reference
 *                         the operation's transaction gets) and CardEaseV2-OperationToken headers
 *   POST <any other path> the request XML; with an operation token and "CardEaseV2-TransferMode:
 *                         polled" the answer is an empty 200 and the reply waits for the poll,
 *                         otherwise the reply is the body
 *   GET /operation.cex    the poll: the reply, or an empty 200 while there is none
 *   POST /operation.cex   the notification "OK": answered "OK" once the operation's reply exists
 *
 * The rule: a new payment (Auth, DeferredAuth, standalone Refund) of DECLINE_FROM minor units or
 * more is declined, anything less approved with a six-digit auth code, except an Auth of
 * REFER_FROM up to DECLINE_FROM, which is referred (VoiceReferralRequired: the merchant phones
 * the bank and sends the outcome as a VoiceReferralNotification). Offline requests are taken
 * as approved by the card. Conf, PartialConfirm, Void, VoiceReferralNotification and linked
 * Refunds act on the transaction their CardEaseReference names (or the operation reference an
 * announce gave for it). Everything taken is kept in memory: transactions() for the SOAP history.
 */
package standin.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GatewayHandler implements HttpHandler {
    public static final String OPERATION_PATH = "/operation.cex";
    /** New payments of this many minor units or more are declined. */
    public static final long DECLINE_FROM = 100000;
    /** New Auths of this many minor units up to DECLINE_FROM are referred. */
    public static final long REFER_FROM = 50000;

    /** One transaction the gateway took, as the SOAP history reports it. */
    public static final class Transaction {
        public final String reference;
        public final String terminalId;
        /** Auth, Refund, Offline, DeferredAuth, ... as the request's MessageType said. */
        public final String messageType;
        /** Cash or Cheque for those payments, else null. */
        public final String subType;
        public final String userReference;
        /** Numeric (e.g. 826) and alphabetic (GBP) currency code, symbol and exponent; null when unknown. */
        public final String currencyNumeric;
        public final String currencyAlpha;
        public final String currencySymbol;
        public final int currencyExponent;
        /** Masked PAN, its last four digits, the scheme name and the expiry (YYMM); null for cash and cheque. */
        public final String maskedPan;
        public final String last4;
        public final String cardScheme;
        public final String expiryDate;
        public final String cardHash;
        private final String pan;
        /** The reference of the sale a linked refund refunds, else null. */
        public final String originalReference;
        public final Date utc;
        /** True when the card was read from its chip. */
        public final boolean icc;
        public volatile long amount;
        public volatile long tip;
        public volatile String authCode;
        /** Approved, Declined or VoiceReferralRequired. */
        public volatile String result;
        /** Pending (waits for Conf), Confirmed, Voided or Declined. */
        public volatile String state;
        /** Minor units refunded against this sale by linked refunds. */
        public volatile long refunded;

        Transaction(String reference, Fields f, long amount, Transaction original) {
            this.reference = reference;
            this.terminalId = f.terminalId;
            this.messageType = f.messageType;
            this.subType = f.subType;
            this.userReference = f.userReference;
            String[] currency = currency(f.currencyCode != null ? f.currencyCode
                    : original != null ? original.currencyNumeric : null);
            this.currencyNumeric = currency == null ? null : currency[0];
            this.currencyAlpha = currency == null ? null : currency[1];
            this.currencySymbol = currency == null ? null : currency[2];
            this.currencyExponent = currency == null ? 2 : Integer.parseInt(currency[3]);
            String pan = f.pan != null ? f.pan : original != null ? original.pan : null;
            this.pan = pan;
            this.maskedPan = pan == null ? null : pan.substring(0, pan.length() - 4).replaceAll(".", "*") + pan.substring(pan.length() - 4);
            this.last4 = pan == null ? null : pan.substring(pan.length() - 4);
            this.cardScheme = pan == null ? null : pan.startsWith("4") ? "VISA" : pan.startsWith("5") ? "MasterCard"
                    : pan.startsWith("6") ? "Maestro" : "Unknown";
            this.expiryDate = f.expiry != null ? f.expiry : original != null ? original.expiryDate : null;
            this.cardHash = pan == null ? null : sha256(pan);
            this.originalReference = original == null ? null : original.reference;
            this.utc = new Date();
            this.amount = amount;
            this.tip = f.tip;
            this.icc = f.icc;
        }
    }

    /** What one request said; absent elements stay null. */
    static final class Fields {
        String messageType, subType, autoConfirm, amount, amountUnit, currencyCode, userReference,
                cardEaseReference, voiceReferralResult, authCode, terminalId, transactionKey, pan, expiry;
        long tip;
        boolean icc;
    }

    private static final class Operation {
        final String guid;
        volatile String reply;

        Operation(String guid) {
            this.guid = guid;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final List<Transaction> transactions = new ArrayList<>();
    /** By reference, and by each operation reference a later message about it was given. */
    private final Map<String, Transaction> byReference = new ConcurrentHashMap<>();
    private final Map<String, Operation> operations = new ConcurrentHashMap<>();

    /** The transactions taken, oldest first. */
    public synchronized List<Transaction> transactions() {
        return new ArrayList<>(transactions);
    }

    /** The transaction a reference (or an operation reference about it) names, or null. */
    public Transaction find(String reference) {
        return reference == null ? null : byReference.get(reference);
    }

    public synchronized void reset() {
        transactions.clear();
        byReference.clear();
        operations.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        String method = exchange.getRequestMethod();
        String token = headers.getFirst("CardEaseV2-OperationToken");
        Operation operation = token == null ? null : operations.get(token);
        if (OPERATION_PATH.equals(exchange.getRequestURI().getPath())) {
            if ("HEAD".equals(method)) {
                Operation announced = new Operation(newReference());
                String newToken = UUID.randomUUID().toString();
                operations.put(newToken, announced);
                exchange.getResponseHeaders().set("CardEaseV2-OperationGUID", announced.guid);
                exchange.getResponseHeaders().set("CardEaseV2-OperationToken", newToken);
                exchange.sendResponseHeaders(200, -1);
            } else if (operation == null) {
                exchange.sendResponseHeaders(404, -1);
            } else if ("GET".equals(method)) {
                send(exchange, operation.reply);
            } else if ("POST".equals(method)) {
                boolean ok = "OK".equals(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        && operation.reply != null;
                send(exchange, ok ? "OK" : "Unknown operation");
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            return;
        }
        if (!"POST".equals(method) || (token != null && operation == null)) {
            exchange.sendResponseHeaders(token == null ? 405 : 404, -1);
            return;
        }
        Fields fields;
        try {
            fields = read(exchange.getRequestBody());
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        String reply = process(fields, operation == null ? newReference() : operation.guid);
        if (operation != null) {
            operation.reply = reply;
            if ("polled".equalsIgnoreCase(headers.getFirst("CardEaseV2-TransferMode"))) {
                send(exchange, null);
                return;
            }
        }
        send(exchange, reply);
    }

    private synchronized String process(Fields f, String reference) {
        List<String> errors = new ArrayList<>();
        if (f.terminalId == null) errors.add("TerminalIDMissing");
        if (f.transactionKey == null) errors.add("TransactionKeyMissing");
        if (f.messageType == null) errors.add("MessageTypeMissing");
        if (!errors.isEmpty()) return reply(null, null, errors);

        Transaction referred = find(f.cardEaseReference);
        switch (f.messageType) {
            case "Test":
                return reply(null, "TestOK", errors);
            case "Auth":
            case "DeferredAuth":
            case "Offline":
            case "Refund": {
                Long amount = amount(f, referred);
                if (amount == null) {
                    errors.add(f.amount == null ? "AmountMissing" : "AmountInvalid");
                    return reply(null, null, errors);
                }
                boolean linked = "Refund".equals(f.messageType) && f.cardEaseReference != null;
                if (linked) {
                    String error = referred == null ? "TransactionNotFound"
                            : "Voided".equals(referred.state) ? "TransactionAlreadyVoided"
                            : "Declined".equals(referred.result) ? "TransactionOriginallyDeclined"
                            : amount > referred.amount - referred.refunded ? "AmountTooLarge" : null;
                    if (error != null) {
                        errors.add(error);
                        return reply(null, null, errors);
                    }
                }
                Transaction t = new Transaction(reference, f, amount, linked ? referred : null);
                boolean refer = "Auth".equals(f.messageType) && amount >= REFER_FROM && amount < DECLINE_FROM;
                boolean approved = !refer && ("Offline".equals(f.messageType) || linked || amount < DECLINE_FROM);
                t.result = approved ? "Approved" : refer ? "VoiceReferralRequired" : "Declined";
                t.authCode = !approved ? null : "Offline".equals(f.messageType) && f.authCode != null ? f.authCode
                        : String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
                t.state = !approved ? "Declined" : "false".equals(f.autoConfirm) ? "Pending" : "Confirmed";
                if (linked) referred.refunded += amount;
                transactions.add(t);
                byReference.put(reference, t);
                return reply(t, t.result, errors);
            }
            case "Conf":
            case "PartialConfirm":
            case "Void":
            case "VoiceReferralNotification": {
                String error = referred == null ? "TransactionNotFound"
                        : "Voided".equals(referred.state) ? "TransactionAlreadyVoided"
                        : "Declined".equals(referred.result) && !"VoiceReferralNotification".equals(f.messageType)
                        ? "TransactionOriginallyDeclined" : null;
                if (error != null) {
                    errors.add(error);
                    return reply(null, null, errors);
                }
                byReference.put(reference, referred);
                if ("Void".equals(f.messageType)) {
                    referred.state = "Voided";
                    return reply(referred, "Approved", errors);
                }
                if ("VoiceReferralNotification".equals(f.messageType)) {
                    boolean approved = "Approved".equals(f.voiceReferralResult);
                    referred.result = approved ? "Approved" : "Declined";
                    referred.authCode = approved ? f.authCode : null;
                    referred.state = !approved ? "Declined" : "false".equals(f.autoConfirm) ? "Pending" : "Confirmed";
                    return reply(referred, referred.result, errors);
                }
                Long amount = amount(f, referred);
                if (f.amount != null && amount == null) {
                    errors.add("AmountInvalid");
                    return reply(null, null, errors);
                }
                if (amount != null) referred.amount = amount;
                if (f.tip > 0) referred.tip = f.tip;
                referred.state = "Confirmed";
                return reply(referred, "Approved", errors);
            }
            default:
                errors.add("MessageTypeInvalid");
                return reply(null, null, errors);
        }
    }

    /** The amount in minor units, or null when missing or not a number. */
    private static Long amount(Fields f, Transaction referred) {
        if (f.amount == null) return null;
        try {
            BigDecimal value = new BigDecimal(f.amount);
            if (!"Minor".equals(f.amountUnit)) {
                String[] currency = currency(f.currencyCode != null ? f.currencyCode
                        : referred != null ? referred.currencyNumeric : null);
                value = value.movePointRight(currency == null ? 2 : Integer.parseInt(currency[3]));
            }
            return value.signum() < 0 ? null : value.longValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            return null;
        }
    }

    private static Fields read(InputStream body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = factory.newDocumentBuilder().parse(body);
        Element root = doc.getDocumentElement();
        Fields f = new Fields();
        f.messageType = text(root, "MessageType");
        Element type = element(root, "MessageType");
        f.subType = attribute(type, "subType");
        f.autoConfirm = attribute(type, "autoConfirm");
        f.amount = text(root, "Amount");
        f.amountUnit = attribute(element(root, "Amount"), "unit");
        String tip = text(root, "AmountTip");
        f.tip = tip == null || !tip.matches("\\d+") ? 0 : Long.parseLong(tip);
        f.currencyCode = text(root, "CurrencyCode");
        f.userReference = text(root, "UserReference");
        f.cardEaseReference = text(root, "CardEaseReference");
        f.voiceReferralResult = text(root, "VoiceReferralResult");
        f.authCode = text(root, "AuthCode");
        f.terminalId = text(root, "TerminalID");
        f.transactionKey = text(root, "TransactionKey");
        f.icc = element(root, "ICC") != null;
        // The card number and expiry from Track2, or from the chip's track 2 equivalent (0x57) or PAN (0x5A).
        String track2 = text(root, "Track2");
        NodeList tags = root.getElementsByTagName("ICCTag");
        for (int i = 0; i < tags.getLength(); i++) {
            Element tag = (Element) tags.item(i);
            String id = tag.getAttribute("tagid");
            if (track2 == null && "0x57".equalsIgnoreCase(id)) track2 = tag.getTextContent().replace('D', '=');
            if (f.pan == null && "0x5A".equalsIgnoreCase(id)) f.pan = tag.getTextContent().replaceAll("[Ff]+$", "");
        }
        if (track2 != null) {
            String[] parts = track2.replaceAll("^;|\\?$", "").split("=", 2);
            if (parts[0].matches("\\d{12,19}")) f.pan = parts[0];
            if (parts.length > 1 && parts[1].length() >= 4) f.expiry = parts[1].substring(0, 4);
        }
        if (f.pan != null && !f.pan.matches("\\d{12,19}")) f.pan = null;
        return f;
    }

    private String reply(Transaction t, String resultCode, List<String> errors) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><TransactionDetails>");
        Date now = new Date();
        element(x, "CardEaseReference", t == null ? null : t.reference);
        element(x, "LocalDateTime", format(now, TimeZone.getDefault()));
        element(x, "UTC", format(now, TimeZone.getTimeZone("UTC")));
        if (t != null && "Approved".equals(resultCode) && t.currencyAlpha != null) {
            element(x, "AmountOnlineApproved", BigDecimal.valueOf(t.amount, t.currencyExponent).toPlainString());
            x.append("<Currency numericCode=\"").append(t.currencyNumeric).append("\" charCode=\"").append(t.currencyAlpha)
                    .append("\" symbol=\"").append(escape(t.currencySymbol)).append("\" exponent=\"")
                    .append(t.currencyExponent).append("\"/>");
        }
        x.append("</TransactionDetails><Result>");
        element(x, "ResultCode", resultCode);
        if (t != null && !"TestOK".equals(resultCode)) {
            element(x, "AuthCode", t.authCode);
            element(x, "AcquirerResponseCode", "Approved".equals(resultCode) ? "00" : "05");
            // A chip card takes the issuer's answer (tag 8A below); other payments are the acquirer's.
            if (t.maskedPan == null || !t.icc) element(x, "AuthorisationEntity", "Acquirer");
        }
        if (!errors.isEmpty()) {
            x.append("<Errors>");
            for (String error : errors) x.append("<Error code=\"").append(error).append("\">").append(error).append("</Error>");
            x.append("</Errors>");
        }
        x.append("</Result>");
        if (t != null && t.maskedPan != null) {
            x.append("<CardDetails>");
            element(x, "CardScheme", t.cardScheme);
            element(x, "PAN", t.maskedPan);
            element(x, "CardHash", t.cardHash);
            element(x, "CardReference", UUID.nameUUIDFromBytes(t.cardHash.getBytes(StandardCharsets.US_ASCII)).toString().toUpperCase(Locale.ROOT));
            if (t.icc) {
                // 8A, the authorisation response code: "00" or "05" in ASCII hex.
                x.append("<ICCTags><ICCTag tagid=\"0x8A\" type=\"AsciiHex\">")
                        .append("Approved".equals(resultCode) ? "3030" : "3035").append("</ICCTag></ICCTags>");
            }
            x.append("</CardDetails>");
        }
        return x.append("</Response>").toString();
    }

    private static void element(StringBuilder x, String name, String value) {
        if (value != null) x.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
    }

    /** Escapes markup and writes every non-ASCII character as a character reference, so the body is ASCII. */
    private static String escape(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c == '"') sb.append("&quot;");
            else if (c > 126) sb.append("&#").append((int) c).append(';');
            else sb.append(c);
        }
        return sb.toString();
    }

    /** {numeric, alphabetic, symbol, exponent} for a numeric or alphabetic code, or null. */
    static String[] currency(String code) {
        if (code == null) return null;
        for (Currency c : Currency.getAvailableCurrencies()) {
            if (code.equalsIgnoreCase(c.getCurrencyCode()) || code.matches("\\d+") && c.getNumericCode() == Integer.parseInt(code)) {
                String symbol = c.getCurrencyCode();
                for (Locale locale : Locale.getAvailableLocales()) {
                    try {
                        if (!locale.getCountry().isEmpty() && c.equals(Currency.getInstance(locale))
                                && !c.getSymbol(locale).equals(c.getCurrencyCode())) {
                            symbol = c.getSymbol(locale);
                            break;
                        }
                    } catch (IllegalArgumentException e) {
                        // a region without a currency
                    }
                }
                return new String[]{String.format(Locale.ROOT, "%03d", c.getNumericCode()), c.getCurrencyCode(), symbol,
                        String.valueOf(Math.max(c.getDefaultFractionDigits(), 0))};
            }
        }
        return null;
    }

    private static Element element(Element root, String name) {
        NodeList list = root.getElementsByTagName(name);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static String text(Element root, String name) {
        Element element = element(root, name);
        return element == null ? null : element.getTextContent();
    }

    private static String attribute(Element element, String name) {
        return element == null || !element.hasAttribute(name) ? null : element.getAttribute(name);
    }

    private static String format(Date date, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        format.setTimeZone(zone);
        return format.format(date);
    }

    private static String newReference() {
        return UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
    }

    private static String sha256(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.US_ASCII))) {
                hex.append(String.format(Locale.ROOT, "%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 200 with the body, or with Content-Length 0 when there is none yet. */
    private static void send(HttpExchange exchange, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
