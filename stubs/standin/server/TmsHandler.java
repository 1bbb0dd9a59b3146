/*
 * Stand-in for the terminal management server (TMS) that the card SDK's TmsClient talks to
 * (https://testtms.terminal-config.example): a plain stand-in for a server that commands
 * terminals. It answers from stubs/tms-data.xml.
 *
 * Every request is a POST of a CardEaseTms document naming the terminal (Terminal/TerminalId and
 * TransactionKey) and its type (Request/@type); every reply body is raw DEFLATE (no zlib header)
 * of an XML document:
 *   status        Property elements Utc, ApplicationState ("" = up to date), TerminalState
 *                 ("1|1|1", or "0|1|1" while the terminal is disabled) and ConfigRequiredUtc (the
 *                 time of the configuration's last change while this terminal has not fetched it
 *                 since, else "")
 *   config        LastUpdateUtc and Property elements: the whole configuration, or only Utc when
 *                 the request's Config/LastUpdateUtc is already as new as the configuration
 *   ipsek, isek   the key files as File elements (base64); ipsek gives each a reference
 *   ipsek-result  takes the per-file results (name, reference, success|failed) and keeps them
 * An unknown terminal or a wrong key gets 403; a disabled terminal gets 403 for anything but status.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TmsHandler implements HttpHandler {
    static final String DATA = "stubs/tms-data.xml";

    /** One file result an ipsek-result request reported. */
    public static final class FileResult {
        public final String terminalId, name, reference, result;

        FileResult(String terminalId, String name, String reference, String result) {
            this.terminalId = terminalId;
            this.name = name;
            this.reference = reference;
            this.result = result;
        }
    }

    private Document data;
    /** While true the status answers that the terminal is disabled, and the rest is refused. */
    public volatile boolean terminalDisabled;
    /** The request types taken, in order ("status", "config", ...). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final List<FileResult> fileResults = Collections.synchronizedList(new ArrayList<>());
    // Per terminal id: the configuration time it last fetched.
    private final Map<String, String> fetched = new ConcurrentHashMap<>();
    // The references the last ipsek reply gave, by file name.
    private final Map<String, String> references = new ConcurrentHashMap<>();

    public TmsHandler() {
        reset();
    }

    /** Forgets what was taken and fetched, re-reads the data file and enables the terminals. */
    public synchronized void reset() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setCoalescing(true);
            data = factory.newDocumentBuilder().parse(new java.io.File(DATA));
        } catch (Exception e) {
            throw new IllegalStateException("TMS stand-in data " + DATA, e);
        }
        terminalDisabled = false;
        requests.clear();
        fileResults.clear();
        fetched.clear();
        references.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        Element request;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            request = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        Element req = first(request, "Request");
        String type = req == null ? "" : req.getAttribute("type");
        String terminalId = text(first(request, "TerminalId"));
        Element terminal = terminal(terminalId, text(first(request, "TransactionKey")));
        requests.add(type);
        if (terminal == null || (terminalDisabled && !"status".equals(type))) {
            exchange.sendResponseHeaders(403, -1);
            return;
        }
        StringBuilder reply = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CardEaseTms version=\"2.0.0\"><Response type=\"")
                .append(type).append("\">");
        String updated = config().getAttribute("updated");
        switch (type) {
            case "status":
                property(reply, "Utc", "", utcNow());
                property(reply, "ApplicationState", "", "");
                property(reply, "TerminalState", "", terminalDisabled ? "0|1|1" : "1|1|1");
                property(reply, "ConfigRequiredUtc", "", updated.equals(fetched.get(terminalId)) ? "" : updated);
                break;
            case "config": {
                String last = text(first(request, "LastUpdateUtc"));
                reply.append("<LastUpdateUtc format=\"yyyyMMddHHmmss\">").append(updated).append("</LastUpdateUtc>");
                property(reply, "Utc", "", utcNow());
                if (last == null || last.compareTo(updated) < 0) {
                    properties(reply, terminal);
                    properties(reply, config());
                }
                fetched.put(terminalId, updated);
                break;
            }
            case "ipsek":
            case "isek":
                for (Element file : children(data.getDocumentElement(), "KeyFile")) {
                    reply.append("<File name=\"").append(escape(file.getAttribute("name"))).append('"');
                    if ("ipsek".equals(type)) {
                        String reference = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
                        references.put(file.getAttribute("name"), reference);
                        reply.append(" reference=\"").append(reference).append('"');
                    }
                    reply.append('>').append(base64(file.getTextContent())).append("</File>");
                }
                break;
            case "ipsek-result":
                for (Element file : children(first(request, "Files"), "File")) {
                    fileResults.add(new FileResult(terminalId, file.getAttribute("name"), file.getAttribute("reference"),
                            file.getAttribute("result")));
                }
                break;
            default:
                exchange.sendResponseHeaders(400, -1);
                return;
        }
        reply.append("</Response></CardEaseTms>");
        send(exchange, reply.toString());
    }

    /** The references the last ipsek reply gave, by file name. */
    public Map<String, String> references() {
        return references;
    }

    private Element config() {
        return first(data.getDocumentElement(), "Config");
    }

    /** The data's Terminal element with this id and key, or null. */
    Element terminal(String id, String key) {
        for (Element terminal : children(data.getDocumentElement(), "Terminal")) {
            if (terminal.getAttribute("id").equals(id) && terminal.getAttribute("key").equals(key)) return terminal;
        }
        return null;
    }

    private static void properties(StringBuilder reply, Element parent) {
        for (Element p : children(parent, "Property")) {
            property(reply, p.getAttribute("name"), "", p.getTextContent());
        }
        for (Element f : children(parent, "File")) {
            String text = f.getTextContent();
            String name = f.getAttribute("property") + f.getAttribute("name");
            property(reply, name, f.hasAttribute("name") ? md5(text) : null, base64(text));
        }
    }

    /** A plain Property when version is "", else a file one (with a version unless it is null). */
    private static void property(StringBuilder reply, String name, String version, String value) {
        reply.append("<Property name=\"").append(escape(name)).append('"');
        if (!"".equals(version)) reply.append(" type=\"file\"");
        if (version != null && !version.isEmpty()) reply.append(" version=\"").append(version).append('"');
        reply.append('>').append(escape(value)).append("</Property>");
    }

    private static void send(HttpExchange exchange, String xml) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(body, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-deflate");
        exchange.sendResponseHeaders(200, body.size());
        try (OutputStream out = exchange.getResponseBody()) {
            body.writeTo(out);
        }
    }

    static String utcNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static Element first(Element parent, String tag) {
        if (parent == null) return null;
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    static String text(Element element) {
        return element == null ? null : element.getTextContent().trim();
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        if (parent == null) return list;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) list.add((Element) n);
        }
        return list;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
