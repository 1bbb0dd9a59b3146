/*
 * Stand-in for the receipts service of the terminal management server
 * (https://testtms.payments.example): a plain stand-in that takes the card SDK's e-mail and SMS
 * receipt requests (a POST of a CardEaseTms document, Request/@type "email" or "sms") from the
 * terminals the TMS stand-in knows, and keeps what each one asked to send in receipts. A request
 * from an unknown terminal or with a wrong key gets 403; one it can't read gets 400.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReceiptsHandler implements HttpHandler {
    /** One receipt a terminal asked to send. */
    public static final class Receipt {
        /** "email" or "sms". */
        public final String type;
        public final String terminalId;
        /** The CardEaseReference element's text, or null. */
        public final String reference;
        /** E-mail addresses (To and BCC) or phone numbers. */
        public final List<String> to = new ArrayList<>();
        public final String fromName, fromAddress, subject, body;

        Receipt(String type, String terminalId, Element request) {
            this.type = type;
            this.terminalId = terminalId;
            this.reference = TmsHandler.text(TmsHandler.first(request, "CardEaseReference"));
            Element message = TmsHandler.first(request, "email".equals(type) ? "Email" : "Sms");
            for (String tag : new String[] {"To", "BCC", "PhoneNumber"}) {
                NodeList nodes = message.getElementsByTagName(tag);
                for (int i = 0; i < nodes.getLength(); i++) to.add(nodes.item(i).getTextContent().trim());
            }
            Element from = TmsHandler.first(message, "From");
            Element name = TmsHandler.first(from, "Name");
            this.fromName = name != null ? TmsHandler.text(name) : TmsHandler.text(from);
            this.fromAddress = TmsHandler.text(TmsHandler.first(from, "Address"));
            this.subject = TmsHandler.text(TmsHandler.first(message, "Subject"));
            this.body = TmsHandler.text(TmsHandler.first(message, "Body"));
        }
    }

    private final TmsHandler tms;
    public final List<Receipt> receipts = Collections.synchronizedList(new ArrayList<>());

    /** Takes receipts from the terminals that tms knows. */
    public ReceiptsHandler(TmsHandler tms) {
        this.tms = tms;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        Receipt receipt;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element request = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
            String terminalId = TmsHandler.text(TmsHandler.first(request, "TerminalId"));
            if (tms.terminal(terminalId, TmsHandler.text(TmsHandler.first(request, "TransactionKey"))) == null) {
                exchange.sendResponseHeaders(403, -1);
                return;
            }
            receipt = new Receipt(TmsHandler.first(request, "Request").getAttribute("type"), terminalId, request);
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        receipts.add(receipt);
        exchange.sendResponseHeaders(200, -1);
    }
}
