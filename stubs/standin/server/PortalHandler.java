/*
 * Stand-in for the vendor's merchant portal API (https://api.vendor.example/api.php/api/pdqute/
 * <method>/<device id>) and its image, PDF and page paths: a small working replacement that answers
 * from stubs/portal-data.json and from what it is sent. The state it changes (handshakes, logins,
 * passwords, default outlets, privacy agreements) and what it records (receipts to e-mail,
 * committed transactions, password reminders) live in memory until reset().
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class PortalHandler implements HttpHandler {
    static final String DATA = "stubs/portal-data.json";
    static final String MANIFEST = "src/main/AndroidManifest.xml";
    static final String API = "/api.php/api/pdqute/";

    private JSONObject data;
    /** The version that index advertises; reset() reads the app's own from its manifest. */
    public volatile String appVersion;
    // Per device id (the URL's last segment): the token of a started handshake, a finished
    // handshake, the account logged in.
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> initialised = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    /** What was sent: email_receipt data, committed transaction ids, forgotten_password e-mails. */
    public final List<JSONObject> emailedReceipts = Collections.synchronizedList(new ArrayList<>());
    public final List<String> committedTransactions = Collections.synchronizedList(new ArrayList<>());
    public final List<String> passwordReminders = Collections.synchronizedList(new ArrayList<>());

    public PortalHandler() {
        reset();
    }

    /** Back to the data file: every change and record dropped. */
    public synchronized void reset() {
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
            String manifest = new String(Files.readAllBytes(Paths.get(MANIFEST)), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("android:versionName=\"([^\"]*)\"").matcher(manifest);
            appVersion = m.find() ? m.group(1) : null;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("portal stand-in data", e);
        }
        tokens.clear();
        initialised.clear();
        sessions.clear();
        emailedReceipts.clear();
        committedTransactions.clear();
        passwordReminders.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith(API)) {
                String[] parts = path.substring(API.length()).split("/");
                byte[] body = readAll(exchange.getRequestBody());
                JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONObject in = request.optJSONObject("data");
                JSONObject out;
                synchronized (this) {
                    out = parts.length == 2 ? answer(parts[0], parts[1], in == null ? new JSONObject() : in) : null;
                }
                if (out == null)
                    send(exchange, 404, "text/plain", "no such method".getBytes(StandardCharsets.UTF_8));
                else
                    send(exchange, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".png")) {
                send(exchange, 200, "image/png", image(path));
            } else if (path.endsWith(".pdf")) {
                send(exchange, 200, "application/pdf", pdf(data.getString("privacy_policy_text")));
            } else if (path.endsWith(".html")) {
                String html = "<html><body><p>" + data.getString("terms_text") + "</p></body></html>";
                send(exchange, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The reply to one API call, or null for a method the portal doesn't have. */
    JSONObject answer(String method, String device, JSONObject in) throws JSONException {
        if (method.equals("initialize"))
            return initialize(device, in);
        if (!initialised.containsKey(device))
            return failure("00001", "Not initialised", "Please restart the app.");
        switch (method) {
            case "index":
                JSONObject branding = new JSONObject(data.getJSONObject("branding").toString());
                if (appVersion != null)
                    branding.put("android_app_version", appVersion);
                return branding.put("status", true);
            case "login":
                return login(device, in);
            case "forgotten_password":
                JSONObject account = account(in.optString("email"));
                if (account == null)
                    return failure("20002", "Unknown email", "No account was found for that email address.");
                passwordReminders.add(account.getString("email"));
                return success("A password reset link has been sent to " + account.getString("email") + ".");
            case "get_tutorial_videos":
                return success(null).put("videos", data.getJSONArray("videos"));
        }
        JSONObject user = sessions.get(device);
        if (user == null)
            return failure("20003", "Not logged in", "Please log in again.");
        switch (method) {
            case "change_password":
                if (!user.getString("password").equals(in.optString("password")))
                    return failure("20004", "Wrong password", "Your current password is incorrect.");
                if (in.optString("new_password").isEmpty())
                    return failure("20005", "Empty password", "Please enter a new password.");
                user.put("password", in.getString("new_password"));
                return success("Your password has been changed.");
            case "list_outlets":
                JSONArray outlets = new JSONArray();
                JSONArray ids = user.getJSONArray("outlets");
                for (int i = 0; i < ids.length(); i++)
                    outlets.put(outlet(ids.getString(i)));
                return success(null).put("outlet_data", new JSONObject().put("outlets", outlets));
            case "set_default_outlet":
                if (!contains(user.getJSONArray("outlets"), in.optString("outlet_id")))
                    return failure("20006", "Unknown outlet", "That outlet is not on your account.");
                user.put("outlet_id", in.getString("outlet_id"));
                return success(null);
            case "statements":
                return statements(user, in);
            case "confirm_privacy":
                user.put("data_agreement_privacy_policy_agree", String.valueOf(in.optInt("data_agreement_privacy_policy_agree")));
                return success(null);
            case "email_receipt":
                if (!in.optString("email_address").contains("@") || in.optJSONObject("receipt_data") == null)
                    return failure("20007", "Bad receipt", "Please enter a valid email address.");
                emailedReceipts.add(new JSONObject(in.toString()).put("account", user.getString("email")));
                return success("The receipt has been sent to " + in.getString("email_address") + ".");
            case "commit_transactions":
                JSONArray transactions = in.getJSONArray("transactions");
                for (int i = 0; i < transactions.length(); i++)
                    committedTransactions.add(transactions.getString(i));
                return success(null);
        }
        return null;
    }

    /** Step 1 (identity_key) hands out a token; step 2 checks partner_id and the token's HMAC. */
    private JSONObject initialize(String device, JSONObject in) throws JSONException {
        JSONObject partner = data.getJSONObject("partner");
        if (in.has("identity_key")) {
            if (!partner.getString("identity_key").equals(in.getString("identity_key")))
                return failure("10001", "Unknown identity key", "This app is not recognised.");
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            String token = hex(random);
            tokens.put(device, token);
            return success(null).put("access_token", token);
        }
        String token = tokens.remove(device);
        if (token == null || !partner.getString("partner_id").equals(in.optString("partner_id"))
                || !hmacSha256(device, token).equalsIgnoreCase(in.optString("access_token_confirmation")))
            return failure("10002", "Handshake failed", "This app could not be verified.");
        initialised.put(device, true);
        return success(null);
    }

    private JSONObject login(String device, JSONObject in) throws JSONException {
        JSONObject user = account(in.optString("email"));
        if (user == null || !user.getString("password").equals(in.optString("password")))
            return failure("20001", "Invalid login", "The email address or password you entered is incorrect.");
        sessions.put(device, user);
        JSONObject out = new JSONObject(user.toString());
        out.remove("password");
        out.remove("outlets");
        out.put("outlet_name", outlet(user.getString("outlet_id")).getString("outlet_name"));
        out.put("privacy_policy_link", data.getString("privacy_policy_link"));
        out.put("receipt_defaults", data.getJSONObject("receipt_defaults"));
        return out.put("status", true);
    }

    /** The statements of the account's outlets whose internal_id is above last_update_id. */
    private JSONObject statements(JSONObject user, JSONObject in) throws JSONException {
        long last;
        try {
            last = Long.parseLong(in.optString("last_update_id", "0"));
        } catch (NumberFormatException e) {
            last = 0;
        }
        JSONArray all = data.getJSONArray("statements");
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            if (Long.parseLong(s.getString("internal_id")) > last && contains(user.getJSONArray("outlets"), s.getString("outlet_id")))
                out.put(s);
        }
        return success(null).put("statements_data", new JSONObject().put("statement", out));
    }

    private JSONObject account(String email) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("email").equalsIgnoreCase(email.trim()))
                return accounts.getJSONObject(i);
        }
        return null;
    }

    private JSONObject outlet(String id) throws JSONException {
        JSONArray outlets = data.getJSONArray("outlets");
        for (int i = 0; i < outlets.length(); i++) {
            if (outlets.getJSONObject(i).getString("outlet_id").equals(id))
                return outlets.getJSONObject(i);
        }
        throw new JSONException("no outlet " + id);
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value))
                return true;
        }
        return false;
    }

    private static JSONObject success(String message) throws JSONException {
        JSONObject out = new JSONObject().put("status", true);
        return message == null ? out : out.put("message_display", message);
    }

    private static JSONObject failure(String number, String error, String message) throws JSONException {
        return new JSONObject().put("status", false).put("error_number", number)
                .put("error_msg", error).put("message_display", message);
    }

    static String hmacSha256(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** A solid placeholder in the colour the data file gives the image's name (grey otherwise). */
    private byte[] image(String path) throws IOException, JSONException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        BufferedImage img = new BufferedImage(96, 32, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(Color.decode(data.getJSONObject("image_colours").optString(name, "#808080")));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A one-page PDF holding one line of text. */
    static byte[] pdf(String text) {
        String stream = "BT /F1 12 Tf 72 720 Td (" + text.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
