package com.ralmerel.pdqute;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers of the app: device id and version, number and date parsing and formatting, the
 * year/month spinners, internal files, intents, dialogs and the branding tint of drawables.
 * Amounts are pounds; text is formatted with UK symbols and a '.' decimal separator whatever the
 * device locale.
 */
public class Utils {

    private static final String PREFS_NAME = "pdqute_utils";
    private static final String PREF_DEVICE_UUID = "device_uuid";

    /** Date and time of a statement as the server sends it. */
    public static final String SERVER_DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    // ---- device id and version

    /**
     * A stable id of this install: the SHA-256 of the device's ANDROID_ID, or of a random id kept
     * in shared preferences when the device has none, as lowercase hex.
     */
    public static String getUniqueHashed(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            id = prefs.getString(PREF_DEVICE_UUID, null);
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(PREF_DEVICE_UUID, id).apply();
            }
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return byteArrayToHex(digest.digest(id.getBytes("UTF-8")));
        } catch (Exception e) {
            Logger.logError("getUniqueHashed", e);
            return id;
        }
    }

    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static PackageInfo getPackageInfo(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (Exception e) {
            Logger.logError("getPackageInfo", e);
        }
        return null;
    }

    /** The version name of the app, e.g. "1.0"; an empty string when it can't be read. */
    public static String getVersion(Context ctx) {
        PackageInfo info = getPackageInfo(ctx);
        if (info == null || info.versionName == null)
            return "";
        return info.versionName;
    }

    /** The version shown to the user, e.g. "Version 1.0 (1)". */
    public static String getVersionStr(Context ctx) {
        PackageInfo info = getPackageInfo(ctx);
        if (info == null)
            return "";
        return "Version " + info.versionName + " (" + info.versionCode + ")";
    }

    /** The User-Agent of the API calls: app, version, Android release and model. */
    public static String getVersionExt(Context ctx) {
        return "PDQute/" + getVersion(ctx) + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * Turns "major.minor.patch" into one comparable number, major * 1000000 + minor * 1000 +
     * patch; missing parts count as 0 and only the leading digits of a part are read, so
     * "1.2" == "1.2.0" and "1.10" > "1.9". Text with no digits in a part throws
     * NumberFormatException.
     */
    public static int parseVersion(String version) {
        String[] parts = version.trim().split("\\.");
        int result = 0;
        for (int i = 0; i < 3; i++) {
            int value = 0;
            if (i < parts.length) {
                String part = parts[i].trim();
                int end = 0;
                while (end < part.length() && Character.isDigit(part.charAt(end)))
                    end++;
                value = Integer.parseInt(part.substring(0, end));
            }
            result = result * 1000 + value;
        }
        return result;
    }

    /** Lowercase hex, two digits a byte. */
    public static String byteArrayToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    // ---- parsing

    /**
     * Reads a decimal written with a '.' separator, as the server sends amounts and as
     * formatCurrencyDecimalPlacesNoPound writes them. Null, empty or unreadable text gives 0.
     */
    public static Double parseDouble(String value) {
        if (TextUtils.isEmpty(value))
            return 0.0;
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            Logger.logError("parseDouble: " + value, e);
        }
        return 0.0;
    }

    /**
     * Reads a statement date, "yyyy-MM-dd HH:mm:ss" in the device's time zone. Null when the
     * text is empty or not in that form.
     */
    public static Calendar convertDateTime(String value) {
        if (TextUtils.isEmpty(value))
            return null;
        try {
            SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_TIME, Locale.UK);
            format.setLenient(false);
            Date date = format.parse(value.trim());
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return cal;
        } catch (Exception e) {
            Logger.logError("convertDateTime: " + value, e);
        }
        return null;
    }

    // ---- formatting

    private static DecimalFormat decimalFormat(String pattern, int decimalPlaces) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.UK);
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');
        DecimalFormat df = new DecimalFormat(pattern, symbols);
        df.setMinimumFractionDigits(decimalPlaces);
        df.setMaximumFractionDigits(decimalPlaces);
        return df;
    }

    /** An amount in pounds with two decimals, e.g. "£1,234.50". */
    public static String formatCurrency(Double amount) {
        return formatCurrencyDecimalPlaces(amount, 2);
    }

    /** An amount in pounds with grouping, e.g. "£1,234.50"; negatives as "-£3.20". */
    public static String formatCurrencyDecimalPlaces(double amount, int decimalPlaces) {
        return decimalFormat("\u00a3#,##0", decimalPlaces).format(amount);
    }

    /** A plain amount with no sign of currency and no grouping, e.g. "1234.50" or "1235". */
    public static String formatCurrencyDecimalPlacesNoPound(double amount, int decimalPlaces) {
        return decimalFormat("0", decimalPlaces).format(amount);
    }

    private static String formatDate(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.UK).format(new Date(time));
    }

    public static String formatDateDDMM(long time) {
        return formatDate("dd/MM", time);
    }

    public static String formatDateDDMMYY(long time) {
        return formatDate("dd/MM/yy", time);
    }

    public static String formatDateDDMMYYYY(Calendar cal) {
        return formatDate("dd/MM/yyyy", cal.getTimeInMillis());
    }

    public static String formatDateMMYY(long time) {
        return formatDate("MM/yy", time);
    }

    public static String formatDateYYYY(long time) {
        return formatDate("yyyy", time);
    }

    public static String formatDateTime(Date date) {
        return formatDate("dd/MM/yyyy HH:mm:ss", date.getTime());
    }

    public static String formatTime(long time) {
        return formatDate("HH:mm", time);
    }

    // ---- year and month spinners

    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /** The current year and the count - 1 years before it, newest first. */
    public static ArrayAdapter<String> getYearAdapter(Context ctx, int count) {
        List<String> years = new ArrayList<>();
        int year = getCurrentYear();
        for (int i = 0; i < count; i++)
            years.add(String.valueOf(year - i));
        return new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, years);
    }

    /**
     * "All months" (position 0, the whole year) and then the months of the year, up to the
     * current month when the year is the current one.
     */
    private static List<String> getMonths(int year) {
        List<String> months = new ArrayList<>();
        months.add("All months");
        String[] names = new DateFormatSymbols(Locale.UK).getMonths();
        int last = 12;
        if (year == getCurrentYear())
            last = Calendar.getInstance().get(Calendar.MONTH) + 1;
        for (int i = 0; i < last; i++)
            months.add(names[i]);
        return months;
    }

    public static ArrayAdapter<String> getMonthAdapter(Context ctx, int year) {
        return new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, getMonths(year));
    }

    public static void updateMonthAdapter(ArrayAdapter<String> adapter, int year) {
        adapter.clear();
        adapter.addAll(getMonths(year));
        adapter.notifyDataSetChanged();
    }

    // ---- internal files

    public static boolean checkFileInternal(Context ctx, String name) {
        return ctx.getFileStreamPath(name).exists();
    }

    /** The file's bytes, or null when it is missing or can't be read. */
    public static byte[] loadFileInternal(Context ctx, String name) {
        try {
            FileInputStream in = ctx.openFileInput(name);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.logError("loadFileInternal: " + name, e);
        }
        return null;
    }

    public static boolean saveFileInternal(Context ctx, byte[] data, String name) {
        try {
            FileOutputStream out = ctx.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            Logger.logError("saveFileInternal: " + name, e);
        }
        return false;
    }

    // ---- intents

    /** Opens the dialler with the number filled in. */
    public static void openPhoneCall(String number, Context ctx) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.replace(" ", "")));
        ctx.startActivity(intent);
    }

    /** Opens the address in a browser; an address without a scheme is taken as http. */
    public static void openWeb(String url, Context ctx) {
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openEmailClient(String to, String subject, String body, Context ctx) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        ctx.startActivity(Intent.createChooser(intent, "Send email"));
    }

    // ---- dialogs (a null listener is allowed)

    /** One OK button; OK gives true. */
    public static void showMessageDialog(Context ctx, String message, int titleRes, final OnQueryResult listener) {
        new AlertDialog.Builder(ctx)
                .setTitle(titleRes)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onQueryResult(true);
                    }
                })
                .show();
    }

    public static void showMessageDialog(Context ctx, int messageRes, int titleRes, OnQueryResult listener) {
        showMessageDialog(ctx, ctx.getString(messageRes), titleRes, listener);
    }

    private static void showTwoButtonDialog(Context ctx, String message, int titleRes, String yes, String no,
                                            final OnQueryResult listener) {
        new AlertDialog.Builder(ctx)
                .setTitle(titleRes)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onQueryResult(true);
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onQueryResult(false);
                    }
                })
                .show();
    }

    /** Yes gives true, No gives false. */
    public static void showQueryDialog(Context ctx, int messageRes, int titleRes, OnQueryResult listener) {
        showTwoButtonDialog(ctx, ctx.getString(messageRes), titleRes, "Yes", "No", listener);
    }

    /** Update gives true, Later gives false. */
    public static void showUpdateDialog(Context ctx, String message, int titleRes, OnQueryResult listener) {
        showTwoButtonDialog(ctx, message, titleRes, "Update", "Later", listener);
    }

    public static void showUpdateDialog(Context ctx, int messageRes, int titleRes, OnQueryResult listener) {
        showUpdateDialog(ctx, ctx.getString(messageRes), titleRes, listener);
    }

    private static void showInputDialog(Context ctx, String message, int titleRes, final EditText input,
                                        final OnDialogQueryResult listener) {
        new AlertDialog.Builder(ctx)
                .setTitle(titleRes)
                .setMessage(message)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.OnDialogResult(true, input.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.OnDialogResult(false, null);
                    }
                })
                .show();
    }

    /** Asks for an e-mail address; OK gives (true, address), Cancel gives (false, null). */
    public static void showEmailDialog(Context ctx, String message, int titleRes, OnDialogQueryResult listener) {
        EditText input = new EditText(ctx);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        showInputDialog(ctx, message, titleRes, input, listener);
    }

    /** Asks for a PIN (hidden digits, at most 4); OK gives (true, pin), Cancel gives (false, null). */
    public static void showPinDialog(Context ctx, String message, int titleRes, OnDialogQueryResult listener) {
        EditText input = new EditText(ctx);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        showInputDialog(ctx, message, titleRes, input, listener);
    }

    // ---- branding colours on drawables; each returns a tinted copy of the resource, or null

    private static int thinLine(Context ctx) {
        return Math.max(1, Math.round(ctx.getResources().getDisplayMetrics().density));
    }

    private static GradientDrawable findShape(Drawable drawable) {
        if (drawable instanceof LayerDrawable && ((LayerDrawable) drawable).getNumberOfLayers() > 0)
            drawable = ((LayerDrawable) drawable).getDrawable(0);
        if (drawable instanceof GradientDrawable)
            return (GradientDrawable) drawable;
        return null;
    }

    /** The resource as a copy of its own, with its shape (or first layer's shape) filled and/or outlined. */
    private static Drawable tintShape(Context ctx, int res, Integer fillColor, Integer strokeColor) {
        try {
            Drawable drawable = ctx.getResources().getDrawable(res).mutate();
            GradientDrawable shape = findShape(drawable);
            if (shape == null)
                return null;
            if (fillColor != null)
                shape.setColor(fillColor);
            if (strokeColor != null)
                shape.setStroke(thinLine(ctx), strokeColor);
            return drawable;
        } catch (Exception e) {
            Logger.logError("tintShape", e);
        }
        return null;
    }

    /**
     * A button background (a state list of shapes or layers whose first layer is a shape): the
     * last state, the normal one, gets the primary colour and the states before it, such as
     * pressed, the secondary colour.
     */
    public static Drawable changeBgColor(Context ctx, int res, int primaryColor, int secondaryColor) {
        try {
            Drawable drawable = ctx.getResources().getDrawable(res).mutate();
            if (!(drawable instanceof StateListDrawable))
                return null;
            DrawableContainer.DrawableContainerState state =
                    (DrawableContainer.DrawableContainerState) drawable.getConstantState();
            Drawable[] children = state.getChildren();
            int count = state.getChildCount();
            for (int i = 0; i < count; i++) {
                GradientDrawable shape = findShape(children[i]);
                if (shape != null)
                    shape.setColor(i == count - 1 ? primaryColor : secondaryColor);
            }
            return drawable;
        } catch (Exception e) {
            Logger.logError("changeBgColor", e);
        }
        return null;
    }

    /** A shape with its outline in the colour. */
    public static Drawable changeBorder(Context ctx, int res, int color) {
        return tintShape(ctx, res, null, color);
    }

    /** A shape filled with one colour and outlined in another. */
    public static Drawable changeSolid(Context ctx, int res, int fillColor, int strokeColor) {
        return tintShape(ctx, res, fillColor, strokeColor);
    }

    /** A rounded shape filled with the colour. */
    public static Drawable changeRounded(Context ctx, int res, int color) {
        return tintShape(ctx, res, color, null);
    }
}
