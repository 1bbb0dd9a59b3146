/*
 * Base class for the JSON-backed models here. The static getValue overloads turn strings,
 * integers, booleans and doubles into display text. The instance getValue* readers pull one key
 * from a JSONObject and convert it to a string, colour int, Boolean, Integer or string array. They
 * return null instead of throwing when the key is empty, absent or unconvertible, and log any
 * caught exception through Logger. getValueC and getValueB build on getValueS, and Reply uses
 * getValueS and getValueB to read its status fields.
 */
package com.ralmerel.pdqute.models;

import android.graphics.Color;
import android.text.TextUtils;

import com.ralmerel.pdqute.Logger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Base {

    public static String getValue(String i) {
        return i;
    }

    public static String getValue(Integer i) {
        return String.valueOf(i);
    }

    /**
     * A null Boolean counts as false, so the result is always "True" or "False" with a capital
     * first letter.
     */
    public static String getValue(Boolean b) {
        if (b != null) {
            if (b)
                return "True";
            else
                return "False";
        } else
            return "False";
    }

    /**
     * Gives one digit after a '.' separator whatever the device locale: 3.14159 gives "3.1" and 7
     * gives "7.0". DecimalFormat rounds half-even by default, so 2.25 gives "2.2".
     */
    public static String getValue(Double d) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.UK);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("0.0", otherSymbols);
        return df.format(d);
    }

    public String getValueS(String item, JSONObject json) {
        try {
            // An empty key and a missing key both give null; JSONObject.getString can coerce a
            // non-string value to its text.
            if (!TextUtils.isEmpty(item) && json.has(item))
                return json.getString(item);
            return null;
        } catch (Exception e) {
            Logger.logError("getValueS: " + item, e);
        }
        return null;
    }

    public Integer getValueC(String item, JSONObject json) {
        try {
            String colorValue = getValueS(item, json);
            // Only values beginning with '#' are parsed, e.g. "#FF0000" gives opaque red; a bad
            // hex string makes Color.parseColor throw, which is caught and turns into null.
            if (!TextUtils.isEmpty(colorValue) && colorValue.startsWith("#"))
                return Color.parseColor(colorValue);
            return null;
        } catch (Exception e) {
            Logger.logError("getValueC: " + item, e);
        }
        return null;
    }

    public Boolean getValueB(String item, JSONObject json) {
        try {
            String colorValue = getValueS(item, json);
            if (!TextUtils.isEmpty(colorValue)) {
                // Matching ignores case, so "TRUE" and "false" are accepted, while any other
                // non-empty text such as "1" or "yes" yields null rather than false.
                if (colorValue.equalsIgnoreCase("true"))
                    return true;
                else if (colorValue.equalsIgnoreCase("false"))
                    return false;
                else
                    return null;
            }

            return null;
        } catch (Exception e) {
            Logger.logError("getValueC: " + item, e);
        }
        return null;
    }

    public Integer getValueI(String item, JSONObject json) {
        try {
            // getInt also accepts numeric strings such as "42"; text that is not a number throws
            // and ends as null.
            if (!TextUtils.isEmpty(item) && json.has(item))
                return json.getInt(item);
        } catch (Exception e) {
            Logger.logError("getValueI: " + item, e);
        }
        return null;
    }

    public String[] getStringArray(String item, JSONObject json) {
        String[] list = null;
        List<String> plainList = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(item)) {
                if (json.has(item)) {
                    // The value is read as text and re-parsed, so both a real JSON array and a
                    // string holding array text like ["a","b"] give the array {"a","b"}.
                    String txtArray = json.getString(item);
                    if (!TextUtils.isEmpty(txtArray)) {
                        JSONArray array = new JSONArray(txtArray);
                        for (int i = 0; i < array.length(); i++) {
                            String item1 = array.getString(i);
                            plainList.add(item1);
                        }
                    }
                }
                // Reached for any non-empty key, so a missing key gives a zero-length array,
                // whereas an empty key or a parse failure leaves the result null.
                list = new String[plainList.size()];
                plainList.toArray(list);
            }

        } catch (Exception e) {
            Logger.logError("getValueI: " + item, e);
        }
        return list;
    }


}
