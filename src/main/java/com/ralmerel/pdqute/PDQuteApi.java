/*
 * Wraps a JSON-over-HTTP backend in blocking OkHttp calls whose cookies persist in shared
 * preferences across app restarts. Each endpoint has an _impl method that builds a URL of the form
 * base/method/deviceHash and checks connectivity. It then sends the request with a version
 * User-Agent, turns HTTP failures into exceptions, and wraps the JSON body in a model object. A
 * public wrapper calls the _impl and, if the parsed reply reports an initialize error, runs the
 * two-step runInit handshake and repeats the call once. No field records the handshake result, so
 * the only client-side state shared between calls is the cookie jar and the values set in the
 * constructor.
 */
package com.ralmerel.pdqute;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.ralmerel.pdqute.models.Branding;
import com.ralmerel.pdqute.models.Login;
import com.ralmerel.pdqute.models.Outlets;
import com.ralmerel.pdqute.models.Reply;
import com.ralmerel.pdqute.models.Statements;
import com.ralmerel.pdqute.models.Videos;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request method runs synchronously on the caller's thread through the single shared client,
 * so callers must invoke them off the Android main thread.
 */
public class PDQuteApi {
    private static final String USER_AGENT = "User-Agent";
    private CookieHandler mCookieManager;
    /**
     * Holds the cookies from every response and replays them on later requests; it persists them
     * through SharedPreferences, so they outlive the process.
     */
    private ClearableCookieJar mCookieJar;
    /**
     * Hashed device identifier, used as the last path segment of every API URL and as the HMAC key
     * in the init handshake.
     */
    private String UDID;
    private String DeviceType;
    private String AppVer;
    private String OSVer;
    /**
     * Partner identifier supplied by the caller, sent only in the second handshake step.
     */
    private String partner_id;
    /**
     * Base URL that getDefaultBuilder extends with the method name and device hash.
     */
    private String mApiLnk;
    /**
     * Base URL that getImageUrl prepends to relative image paths.
     */
    private String mImgLnk;
    private String mAccountIdent;
    private String temp;
    private OkHttpClient mClient = null;
    private Context mContext = null;
    private Location mLoc = null;

    /**
     * The context serves cookie persistence, the device hash, the connectivity check and the
     * User-Agent value. A single client is built with the cookie jar, so cookies set by any
     * response, including the handshake, go out with every later request.
     */
    public PDQuteApi(Context ap, String _partner_id, String apilnk, String imglnk) {
        mContext = ap;
        mCookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(ap));
        UDID = Utils.getUniqueHashed(ap);
        DeviceType = android.os.Build.MODEL;
        AppVer = "1.0";
        OSVer = android.os.Build.VERSION.RELEASE;
        partner_id = _partner_id;
        mApiLnk = apilnk;
        mImgLnk = imglnk;
        mClient = new OkHttpClient.Builder()
                .cookieJar(mCookieJar)
                .build();
    }

    /**
     * Produces base/method/UDID: for method "login" the path gains the segments login and the
     * device hash. appendPath encodes each value as one segment, so a slash inside the method name
     * would not create a new path level. Callers add no query parameters, so request data travels
     * in the body.
     */
    public Uri.Builder getDefaultBuilder(String sMethod1) {
        Uri.Builder f = Uri.parse(mApiLnk).buildUpon();
        f.appendPath(sMethod1);
        f.appendPath(UDID);
        return f;
    }

    /**
     * A null context skips the check entirely. Otherwise an offline device gets a readable
     * exception before any request is built or sent.
     */
    public void checkConnectivity() throws Exception {
        if (mContext != null) {
            if (!Utils.isOnline(mContext))
                throw new Exception("No connection available, please ensure your device is connected to the Internet and try again");
        }
    }

    /**
     * Retry pattern shared by every public endpoint: one normal call, and if the server flags an
     * initialize error, one handshake and one repeat. A second initialize error is returned to the
     * caller as-is rather than retried again. A handshake failure throws out of this method.
     */
    public Branding getBranding() throws Exception {
        Branding branding = getBranding_impl();
        if (branding != null) {
            if (branding.isInitializeError()) {
                runInit();
                branding = getBranding_impl();
            }
        }
        return branding;
    }

    /**
     * Fetches the branding with a GET to the "index" method. Status 500 becomes ServerException;
     * any other non-success status becomes a generic Exception carrying the HTTP message.
     */
    public Branding getBranding_impl() throws Exception {
        Uri.Builder f = getDefaultBuilder("index");
        checkConnectivity();
        Request request = new Request.Builder()
                .url(f.build().toString())
                .header(USER_AGENT, Utils.getVersionExt(mContext))
                .get()
                .build();
        // execute() blocks until the response headers arrive; network errors surface here as
        // IOException.
        Response response = mClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            // The body is closed before throwing so the connection is released back to the
            // client's pool.
            response.body().close();
            if (response.code() == 500)
                throw new ServerException();
            else
                throw new Exception("Communication error: " + response.message());
        }
        // string() reads the whole body and closes it, so no separate close is needed on the
        // success path.
        String s = response.body().string();
        // An unparsable body throws JSONException from the JSONObject constructor, which
        // propagates to the caller.
        Branding oResponse = new Branding(new JSONObject(s));
        return oResponse;
    }

    /**
     * First handshake step: posts {"data":{"identity_key":...}} to the "initialize" method. Any
     * non-success status, 500 included, throws a generic Exception here, never ServerException.
     */
    public Reply runInit1() throws Exception {
        Uri.Builder f = getDefaultBuilder("initialize");
        checkConnectivity();
        JSONObject data = new JSONObject();
        data.put("identity_key", "YOUR_IDENTITY_KEY");
        JSONObject params = new JSONObject();
        params.put("data", data);
        String json = params.toString();
        Request request = new Request.Builder()
                .url(f.build().toString())
                .header(USER_AGENT, Utils.getVersionExt(mContext))
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
                .build();
        Response response = mClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            throw new Exception("Communication error: " + response.message());
        }
        String s = response.body().string();
        Reply oResponse = new Reply(new JSONObject(s));
        return oResponse;
    }

    /**
     * Second handshake step, on the same "initialize" method: sends the partner id and the signed
     * token produced by runInit. Its error handling matches runInit1.
     */
    public Reply runInit2(String access_token_confirmation) throws Exception {
        Uri.Builder f = getDefaultBuilder("initialize");
        checkConnectivity();
        JSONObject data = new JSONObject();
        data.put("partner_id", partner_id);
        data.put("access_token_confirmation", access_token_confirmation);
        JSONObject params = new JSONObject();
        params.put("data", data);
        String json = params.toString();
        Request request = new Request.Builder()
                .url(f.build().toString())
                .header(USER_AGENT, Utils.getVersionExt(mContext))
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
                .build();
        Response response = mClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            throw new Exception("Communication error: " + response.message());
        }
        String s = response.body().string();
        Reply oResponse = new Reply(new JSONObject(s));
        return oResponse;
    }

    // Two-step handshake: the access token from the first call is signed with the device id and sent back.
    public Reply runInit() throws Exception {
        // A false status or a reply without an "access_token" field skips the second step and
        // reaches the throw at the end. Both outcomes are reported as the same initialize error.
        Reply statusReply = runInit1();
        if (statusReply.getStatus()) {
            JSONObject r = statusReply.getJson();
            if (r.has("access_token")) {
                String s = r.getString("access_token");
                // The device hash is the HMAC key and the server's token is the signed message, so
                // the same token gives a different confirmation on each device.
                String access_token_confirmation = HMAC_SHA256(this.UDID, s);
                Reply statusReply2 = runInit2(access_token_confirmation);
                // A failed second step is logged and thrown. Only a fully successful handshake
                // returns, and it returns the second reply.
                if (!statusReply2.getStatus()) {
                    Logger.logError("API initialize error !");
                    throw new Exception("API initialize error !");
                }
                return statusReply2;
            }
        }
        throw new Exception("API initialize error !");
    }

    /**
     * Same initialize-retry wrapper as getBranding, around login_impl. A retry resends the same
     * credentials and device token.
     */
    public Login login(String email, String password, String device_token) throws Exception {
        Login statusReply = login_impl(email, password, device_token);
        if (statusReply != null) {
            if (statusReply.isInitializeError()) {
                runInit();
                statusReply = login_impl(email, password, device_token);
            }
        }
        return statusReply;
    }

    public Login login_impl(String email, String password, String device_token) throws Exception {
        Uri.Builder u = getDefaultBuilder("login");
        checkConnectivity();
        JSONObject data = new JSONObject();
        data.put("email", email);
        data.put("password", password);
        data.put("device_token", device_token);
        // The platform is always reported as "android", regardless of the device model.
        data.put("device_type", "android");
        JSONObject params = new JSONObject();
        params.put("data", data);
        String json = params.toString();
        Request request = new Request.Builder()
                .url(u.build().toString())
                .header(USER_AGENT, Utils.getVersionExt(mContext))
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
                .build();
        Response response = mClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            if (response.code() == 500)
                throw new ServerException();
            else
                throw new Exception("Communication error: " + response.message());
        }
        String s = response.body().string();
        Login oResponse = new Login(new JSONObject(s));
        return oResponse;
    }

    public Reply forgotten_password(String email) throws Exception {
        Reply statusReply = forgotten_password_impl(email);
        if (statusReply != null) {
            if (statusReply.isInitializeError()) {
                runInit();
                statusReply = forgotten_password_impl(email);
            }
        }
        return statusReply;
    }

    /**
     * Posts the email to "forgotten_password". Unlike most endpoints, a 500 here becomes a generic
     * Exception, not ServerException.
     */
    public Reply forgotten_password_impl(String email) throws Exception {
        Uri.Builder u = getDefaultBuilder("forgotten_password");
        checkConnectivity();
        JSONObject data = new JSONObject();
        data.put("email", email);
        JSONObject params = new JSONObject();
        params.put("data", data);
        String json = params.toString();
        Request request = new Request.Builder()
                .url(u.build().toString())
                .header(USER_AGENT, Utils.getVersionExt(mContext))
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
                .build();
        Response response = mClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            throw new Exception("Communication error: " + response.message());
        }
        String s = response.body().string();
        Reply oResponse = new Reply(new JSONObject(s));
        return oResponse;

    }

    public Reply confirm_privacy() throws Exception {
        Reply statusReply = confirm_privacy_impl();
        if (statusReply != null) {
            if (statusReply.isInitializeError()) {
                runInit();
                statusReply = confirm_privacy_impl();
            }
        }
        return statusReply;

    }

    /**
     * The agreement flag is always sent as 1; this call has no way to withdraw consent.
     */
    public Reply confirm_privacy_impl() throws Exception {
        Uri.Builder u = getDefaultBuilder("confirm_privacy");
        checkConnectivity();
        JSONObject data = new JSONObject();
        data.put("data_agreement_privacy_policy_agree", 1);
        JSONObject params = new JSONObject();
        params.put("data", data);
        String json = params.toString();
        Request request = new Request.Builder()
                .url(u.build().toString())
                .header(USER_AGENT, Utils.getVersionExt(mContext))
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
                .build();
        Response response = mClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            if (response.code() == 500)
                throw new ServerException();
            else
                throw new Exception("Communication error: " + response.message());
        }
        String s = response.body().string();
        Reply oResponse = new Reply(new JSONObject(s));
        return oResponse;
    }

    public Reply email_receipt(String email_address, JSONObject receipt_data) throws Exception {
        Reply statusReply = email_receipt_impl(email_address, receipt_data);
        if (statusReply != null) {
            if (statusReply.isInitializeError()) {
                runInit();
                statusReply = email_receipt_impl(email_address, receipt_data);
            }
        }
        return statusReply;

    }

    public Reply email_receipt_impl(String email_address, JSONObject receipt_data) throws Exception {
        Uri.Builder u = getDefaultBuilder("email_receipt");
        checkConnectivity();
        JSONObject data = new JSONObject();
        data.put("email_address", email_address);
        // receipt_data is nested as a JSON object, not a string, so the server receives the
        // caller's structure as-is.
        data.put("receipt_data", receipt_data);
        JSONObject params = new JSONObject();
        params.put("data", data);
        String json = params.toString();
        Request request = new Request.Builder()
                .url(u.build().toString())
                .header(USER_AGENT, Utils.getVersionExt(mContext))
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
                .build();
        Response response = mClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            if (response.code() == 500)
                throw new ServerException();
            else
                throw new Exception("Communication error: " + response.message());
        }
        String s = response.body().string();
        Reply oResponse = new Reply(new JSONObject(s));
        return oResponse;
    }

    public Reply change_password(String password, String new_pass) throws Exception {
        Reply statusReply = change_password_impl(password, new_pass);
        if (statusReply != null) {
            if (statusReply.isInitializeError()) {
                runInit();
                statusReply = change_password_impl(password, new_pass);
            }
        }
        return statusReply;

    }

    /**
     * Sends the current and the new password together in one body. The server's reply decides
     * whether the change succeeded.
     */
    public Reply change_password_impl(String password, String new_pass) throws Exception {
        Uri.Builder u = getDefaultBuilder("change_password");
        checkConnectivity();
        JSONObject data = new JSONObject();
        data.put("password", password);
        data.put("new_password", new_pass);
        JSONObject params = new JSONObject();
        params.put("data", data);
        String json = params.toString();
        Request request = new Request.Builder()
                .url(u.build().toString())
                .header(USER_AGENT, Utils.getVersionExt(mContext))
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
                .build();
        Response response = mClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            if (response.code() == 500)
                throw new ServerException();
            else
                throw new Exception("Communication error: " + response.message());
        }
        String s = response.body().string();
        Reply oResponse = new Reply(new JSONObject(s));
        return oResponse;
    }

    public Outlets list_outlets() throws Exception {
        Outlets statusReply = list_outlets_impl();
        if (statusReply != null) {
            if (statusReply.isInitializeError()) {
                runInit();
                statusReply = list_outlets_impl();
            }
        }
        return statusReply;

    }

    /**
     * GET request with no body; the device hash in the path is the only client-side identifier
     * besides cookies.
     */
    public Outlets list_outlets_impl() throws Exception {
        Uri.Builder u = getDefaultBuilder("list_outlets");
        checkConnectivity();
        Request request = new Request.Builder()
                .url(u.build().toString())
                .header(USER_AGENT, Utils.getVersionExt(mContext))
                .get()
                .build();
        Response response = mClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            if (response.code() == 500)
                throw new ServerException();
            else
                throw new Exception("Communication error: " + response.message());
        }
        String s = response.body().string();
        Outlets oResponse = new Outlets(new JSONObject(s));
        return oResponse;
    }

    public Reply set_default_outlet(String outlet_id) throws Exception {
        Reply statusReply = set_default_outlet_impl(outlet_id);
        if (statusReply != null) {
            if (statusReply.isInitializeError()) {
                runInit();
                statusReply = set_default_outlet_impl(outlet_id);
            }
        }
        return statusReply;

    }

    public Reply set_default_outlet_impl(String outlet_id) throws Exception {
        Uri.Builder u = getDefaultBuilder("set_default_outlet");
        checkConnectivity();
        JSONObject data = new JSONObject();
        data.put("outlet_id", outlet_id);
        JSONObject params = new JSONObject();
        params.put("data", data);
        String json = params.toString();
        Request request = new Request.Builder()
                .url(u.build().toString())
                .header(USER_AGENT, Utils.getVersionExt(mContext))
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
                .build();
        Response response = mClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            if (response.code() == 500)
                throw new ServerException();
            else
                throw new Exception("Communication error: " + response.message());
        }
        String s = response.body().string();
        Reply oResponse = new Reply(new JSONObject(s));
        return oResponse;
    }

    /**
     * Statement fetch by year, month and outlet. It shares the "statements" method with
     * get_statements and differs only in the body it sends.
     */
    public Statements get_statements_old(String year, String month, String outlet_id) throws Exception {
        Statements statements = get_statements_impl_old(year, month, outlet_id);
        if (statements != null) {
            if (statements.isInitializeError()) {
                runInit();
                statements = get_statements_impl_old(year, month, outlet_id);
            }
        }
        return statements;
    }

    /**
     * Incremental statement fetch keyed by the last update id the caller already holds.
     */
    public Statements get_statements(String last_update_id) throws Exception {
        Statements statements = get_statements_impl(last_update_id);
        if (statements != null) {
            if (statements.isInitializeError()) {
                runInit();
                statements = get_statements_impl(last_update_id);
            }
        }
        return statements;
    }

    public Statements get_statements_impl_old(String year, String month, String outlet_id) throws Exception {
        Uri.Builder u = getDefaultBuilder("statements");
        checkConnectivity();
        JSONObject data = new JSONObject();
        data.put("year", year);
        data.put("month", month);
        data.put("outlet_id", outlet_id);
        JSONObject params = new JSONObject();
        params.put("data", data);
        String json = params.toString();
        Request request = new Request.Builder()
                .url(u.build().toString())
                .header(USER_AGENT, Utils.getVersionExt(mContext))
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
                .build();
        Response response = mClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            if (response.code() == 500)
                throw new ServerException();
            else
                throw new Exception("Communication error: " + response.message());
        }
        String s = response.body().string();
        Statements oResponse = new Statements(new JSONObject(s));
        return oResponse;
    }

    public Statements get_statements_impl(String last_update_id) throws Exception {
        Uri.Builder u = getDefaultBuilder("statements");
        checkConnectivity();
        JSONObject data = new JSONObject();
        data.put("last_update_id", last_update_id);
        // The version marker 2 tells the shared "statements" method to read this body format
        // instead of year/month/outlet.
        data.put("version", 2);
        JSONObject params = new JSONObject();
        params.put("data", data);
        String json = params.toString();
        Request request = new Request.Builder()
                .url(u.build().toString())
                .header(USER_AGENT, Utils.getVersionExt(mContext))
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
                .build();
        Response response = mClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            if (response.code() == 500)
                throw new ServerException();
            else
                throw new Exception("Communication error: " + response.message());
        }
        String s = response.body().string();
        Statements oResponse = new Statements(new JSONObject(s));
        return oResponse;
    }

    /**
     * Same retry wrapper; on an initialize error the whole list is sent again in the repeat call.
     */
    public Reply commit_transactions(List<String> transactions) throws Exception {
        Reply statusReply = commit_transactions_impl(transactions);
        if (statusReply != null) {
            if (statusReply.isInitializeError()) {
                runInit();
                statusReply = commit_transactions_impl(transactions);
            }
        }
        return statusReply;
    }

    public Reply commit_transactions_impl(List<String> transactions) throws Exception {
        Uri.Builder u = getDefaultBuilder("commit_transactions");
        checkConnectivity();
        // A null or empty list returns a default Reply without contacting the server. The
        // connectivity check has already run, so an offline device still throws here even with
        // nothing to send.
        if (transactions == null || transactions.size() == 0) {
            return new Reply();
        }
        JSONArray transactions1 = new JSONArray();
        // Each id becomes a JSON string element, in list order; duplicates are sent as given.
        for (String t : transactions)
            transactions1.put(t);
        JSONObject data = new JSONObject();
        data.put("transactions", transactions1);
        JSONObject params = new JSONObject();
        params.put("data", data);
        String json = params.toString();
        Request request = new Request.Builder()
                .url(u.build().toString())
                .header(USER_AGENT, Utils.getVersionExt(mContext))
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
                .build();
        Response response = mClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            if (response.code() == 500)
                throw new ServerException();
            else
                throw new Exception("Communication error: " + response.message());
        }
        String s = response.body().string();
        Reply oResponse = new Reply(new JSONObject(s));
        return oResponse;
    }

    public Videos get_videos() throws Exception {
        Videos statements = get_videos_impl();
        if (statements != null) {
            if (statements.isInitializeError()) {
                runInit();
                statements = get_videos_impl();
            }
        }
        return statements;
    }

    /**
     * Tutorial videos come from a GET to "get_tutorial_videos", with the same error mapping as the
     * other GET endpoints.
     */
    public Videos get_videos_impl() throws Exception {
        Uri.Builder u = getDefaultBuilder("get_tutorial_videos");
        checkConnectivity();
        Request request = new Request.Builder()
                .url(u.build().toString())
                .header(USER_AGENT, Utils.getVersionExt(mContext))
                .get()
                .build();
        Response response = mClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            if (response.code() == 500)
                throw new ServerException();
            else
                throw new Exception("Communication error: " + response.message());
        }
        String s = response.body().string();
        Videos oResponse = new Videos(new JSONObject(s));
        return oResponse;
    }

    /**
     * Computes HMAC-SHA256 over the UTF-8 bytes of the second argument, keyed with the UTF-8 bytes
     * of the first, and hex-encodes the 32-byte digest. The three checked failures are logged and
     * turn into a null return, so callers get no exception for them.
     */
    public String HMAC_SHA256(String encryptionKey, String secret) {
        try {
            String HMAC_SHA256 = "HmacSHA256";
            SecretKeySpec secretKey = null;
            Mac mac = Mac.getInstance(HMAC_SHA256);

            secretKey = new SecretKeySpec(encryptionKey.getBytes("UTF-8"), HMAC_SHA256);
            mac.init(secretKey);
            byte[] digest = mac.doFinal(secret.getBytes("UTF-8"));
            return Utils.byteArrayToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            Logger.logError("NoSuchAlgorithm", e);
        } catch (InvalidKeyException e) {
            Logger.logError("InvalidKey", e);
        } catch (UnsupportedEncodingException e) {
            Logger.logError("UnsupportedEncoding", e);
        }
        return null;
    }

    /**
     * Downloads any absolute URL as raw bytes. Unlike the API calls, it skips the connectivity
     * check and the User-Agent header, but it still shares the cookie jar.
     */
    public byte[] get_binary(String s) throws Exception {
        Request request = new Request.Builder().url(s).build();
        Response response = mClient.newCall(request).execute();
        // The finally block closes the body on every path, including the non-success throw and any
        // read error.
        try {
            if (!response.isSuccessful()) {
                throw new Exception("Communication error: " + response.message());
            }
            InputStream stream = response.body().byteStream();
            BufferedInputStream input = new BufferedInputStream(stream);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte data[] = new byte[1024];
            int count;
            // Copies at most 1024 bytes per read until end of stream. A 2500-byte body, for
            // example, usually takes reads of 1024, 1024 and 452 bytes, then -1. The whole body is
            // held in memory.
            while ((count = input.read(data)) != -1) {
                buffer.write(data, 0, count);
            }
            buffer.flush();
            buffer.close();
            input.close();
            return buffer.toByteArray();
        } finally {
            response.body().close();
        }
    }

    /**
     * Null or empty paths come back unchanged. Paths starting with "http" or "HTTP", which also
     * covers https, are treated as absolute. Mixed case such as "Http" is not matched and gets the
     * prefix.
     */
    public String getImageUrl(String path) {
        if (TextUtils.isEmpty(path)) return path;
        if (path.startsWith("http") || path.startsWith("HTTP"))
            return path;
        else {
            // The slash check yields exactly one separator for relative paths: "img/a.png" and
            // "/img/a.png" both become mImgLnk + "/img/a.png".
            if (path.startsWith("/"))
                return mImgLnk + path;
            else
                return mImgLnk + "/" + path;
        }
    }

}
