/*
 * Parses the branding reply once Reply has read the status, and only when that status is true.
 * Parse copies the app version and download URL from the top level, and the colours, logos,
 * support contacts and terms page from the nested branding_data object. The colour getters turn
 * the stored strings into Android colour ints through parseColor. checkAndroidVersion compares the
 * server version with the installed one, and setAppUpdate stores update-countdown values set from
 * outside, which the last three accessors return.
 */
package com.ralmerel.pdqute.models;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.text.TextUtils;

import com.ralmerel.pdqute.Logger;
import com.ralmerel.pdqute.Utils;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class Branding extends Reply {
    public String primary_colour;
    public String primary_colour_alpha;
    public String secondary_colour;
    public String secondary_colour_alpha;
    public String body_colour;
    public String logo;
    public String top_bar_logo;
    public String support_phone_number;
    public String support_email_address;
    public String support_website;
    public String terms_webview;
    public String android_app_version;
    public String android_app_url;
    /**
     * These three have initializers, which run after the Reply constructor has already called
     * Parse; Parse does not touch them, so their values come only from setAppUpdate.
     */
    public boolean need_update_app = false;
    public int hours_to_go = 0;
    public int mins_to_go = 0;

    public Branding(JSONObject json) throws Exception {
        super(json);
    }

    @Override
    public void Parse() throws Exception {
        super.Parse();
        // Without a true status every field stays null, so the colour getters return -1 and the
        // logo getters return null.
        if (getStatus()) {
            JSONObject json = getJson();
            if (json != null) {
                if (json.has("android_app_version"))
                    android_app_version = json.getString("android_app_version");
                if (json.has("android_app_url"))
                    android_app_url = json.getString("android_app_url");
                if (json.has("branding_data")) {
                    // getJSONObject throws if branding_data is not an object, and that exception
                    // leaves both Parse and the constructor.
                    JSONObject brandingData = json.getJSONObject("branding_data");
                    if (brandingData.has("primary_colour"))
                        primary_colour = brandingData.getString("primary_colour");
                    if (brandingData.has("primary_colour_alpha"))
                        primary_colour_alpha = brandingData.getString("primary_colour_alpha");
                    if (brandingData.has("secondary_colour"))
                        secondary_colour = brandingData.getString("secondary_colour");
                    if (brandingData.has("secondary_colour_alpha"))
                        secondary_colour_alpha = brandingData.getString("secondary_colour_alpha");
                    if (brandingData.has("logo"))
                        logo = brandingData.getString("logo");
                    if (brandingData.has("top_bar_logo"))
                        top_bar_logo = brandingData.getString("top_bar_logo");
                    if (brandingData.has("body_colour"))
                        body_colour = brandingData.getString("body_colour");
                    if (brandingData.has("terms_webview"))
                        terms_webview = brandingData.getString("terms_webview");
                    if (brandingData.has("support_phone_number"))
                        support_phone_number = brandingData.getString("support_phone_number");
                    if (brandingData.has("support_email_address"))
                        support_email_address = brandingData.getString("support_email_address");
                    if (brandingData.has("support_website"))
                        support_website = brandingData.getString("support_website");
                } // branding data
            }
        }
    }

    /**
     * Each colour getter returns -1 when its string is unset or unparseable; -1 is the same int as
     * opaque white (0xFFFFFFFF), so the result alone does not tell the two apart.
     */
    public int getPrimary_colour() {
        if (!TextUtils.isEmpty(primary_colour))
            return parseColor(primary_colour);
        return -1;
    }

    public int getPrimary_colour_alpha() {
        if (!TextUtils.isEmpty(primary_colour_alpha))
            return parseColor(primary_colour_alpha);
        return -1;
    }

    public int getSecondary_colour() {
        if (!TextUtils.isEmpty(secondary_colour))
            return parseColor(secondary_colour);
        return -1;
    }

    public int getSecondary_colour_alpha() {
        if (!TextUtils.isEmpty(secondary_colour_alpha))
            return parseColor(secondary_colour_alpha);
        return -1;
    }

    public int getBody_colour() {
        if (!TextUtils.isEmpty(body_colour))
            return parseColor(body_colour);
        return -1;
    }

    public int parseColor(String colorValue) {
        if (TextUtils.isEmpty(colorValue))
            return -1;
        try {
            // A bare six-digit hex value gets a '#' prefix, e.g. "1A2B3C" becomes "#1A2B3C".
            // Anything else, such as "#801A2B3C" or a colour name Color.parseColor knows, is
            // passed through unchanged, and a value it rejects is logged and gives -1.
            if (colorValue.length() == 6 && !colorValue.startsWith("#"))
                return Color.parseColor("#" + colorValue);
            else
                return Color.parseColor(colorValue);
        } catch (Exception ex) {
            Logger.logInfo("Invalid color: " + colorValue);
        }
        return -1;
    }

    public String getTop_bar_logo() {
        return top_bar_logo;
    }

    public String getLogo() {
        return logo;
    }

    /**
     * Returns true when the server sent no version, when no package info comes back, or when the
     * installed version parses to the same or a higher number than the server's. Returns false
     * when the server version is higher or when any step throws, for instance if the package
     * lookup fails.
     */
    public boolean checkAndroidVersion(Context ctx) {
        if (TextUtils.isEmpty(android_app_version)) // no info from server
            return true;
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo("com.ralmerel.pdqute", 0);
            if (pInfo != null) {
                String versionName = pInfo.versionName;
                int installedVersion = Utils.parseVersion(versionName);
                // Both strings go through the same Utils.parseVersion, so the two ints are
                // compared on one scale.
                int currentVersion = Utils.parseVersion(android_app_version);
                if (currentVersion > installedVersion)
                    return false;
            }
            return true;
        } catch (Exception ex) {
            Logger.logError("checkAndroidVersion", ex);
        }
        return false;
    }

    public void setAppUpdate(boolean need_update_app, int hours_to_go, int mins_to_go) {
        this.need_update_app = need_update_app;
        this.hours_to_go = hours_to_go;
        this.mins_to_go = mins_to_go;
    }

    public boolean isNeed_update_app() {
        return need_update_app;
    }

    public int getHours_to_go() {
        return hours_to_go;
    }

    public int getMins_to_go() {
        return mins_to_go;
    }
}
