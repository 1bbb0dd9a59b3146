/*
 * Static helpers for the database layer. Typed readers take a column name and read the cursor's
 * current row, and JSON text conversion lets a string array be stored in one column. A Calendar
 * day can also be matched against a list of 0-based day indexes. Each typed reader returns null,
 * or false for the boolean one, when the cursor has no column of that name, instead of throwing.
 */
package com.ralmerel.pdqute.db;

import android.database.Cursor;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

public class DbUtils {

    public static <T> void AddAll(ArrayAdapter<T> adapter, List<T> list) {
        for(T item : list) {
            adapter.add(item);
        }
    }

    public static Integer getValueI(String columnName, Cursor c) {
        int columnIndex = c.getColumnIndex(columnName);
        if (columnIndex == -1)
            return null;
        return c.getInt(columnIndex);
    }

    public static boolean getValueB(String columnName, Cursor c) {
        int columnIndex = c.getColumnIndex(columnName);
        if (columnIndex == -1)
            return false;

        Integer value = getValueI(columnName, c);
        if(value == null) {
            return false;
        }
        // True only for a stored 1; a stored 0, 2 or -1 all read as false.
        return value == 1;
    }

    public static Long getValueL(String columnName, Cursor c) {
        int columnIndex = c.getColumnIndex(columnName);
        if (columnIndex == -1)
            return null;
        return c.getLong(columnIndex);
    }

    public static Double getValueD(String columnName, Cursor c) {
        int columnIndex = c.getColumnIndex(columnName);
        if (columnIndex == -1)
            return null;
        return c.getDouble(columnIndex);
    }

    public static byte[] getValueByteArray(String columnName, Cursor c) {
        int columnIndex = c.getColumnIndex(columnName);
        if (columnIndex == -1)
            return null;
        return c.getBlob(columnIndex);
    }

    public static String getValueS(String columnName, Cursor c) {
        int columnIndex = c.getColumnIndex(columnName);
        if (columnIndex == -1)
            return null;
        return c.getString(columnIndex);
    }

    public static String[] getValueArrayS(String columnName, Cursor c) {
        int columnIndex = c.getColumnIndex(columnName);
        if (columnIndex == -1)
            return null;
        return null;
    }

    public static Float getValueF(String columnName, Cursor c) {
        int columnIndex = c.getColumnIndex(columnName);
        if (columnIndex == -1)
            return null;
        return c.getFloat(columnIndex);
    }

    public static String serializeStringArray(String strArr[]) {
        JSONArray jsnAr = new JSONArray();
        if(strArr != null) {
            for (String str : strArr) {
                jsnAr.put(str);
            }

            // For {"a", "b"} this yields ["a","b"], and an empty array yields [], while a null
            // array returns null.
            return jsnAr.toString();
        }

        return null;
    }

    public static String[] deserializeStringArray(String strData) {
        List<String> arrayItems = new ArrayList<>();
        try {
            // Any text that JSONArray cannot parse as an array, such as a plain word, ends in the
            // catch and returns null. By contrast, "[]" gives an empty array, not null.
            JSONArray jsnArray = new JSONArray(strData);
            for (int i = 0; i < jsnArray.length(); i++) {
                arrayItems.add(jsnArray.getString(i));
            }

            String[] result = new String[arrayItems.size()];
            arrayItems.toArray(result);

            return result;
        }catch(Exception e) {
            // invalid JSON yields null
        }

        return null;
    }

    public static boolean containDayInList(Calendar calendar, String [] list) {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, the same range that getDayOfWeek
        // maps into.
        int nDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        return containDayInList(nDayOfWeek, list);
    }

    public static boolean containDayInList(int nDayOfWeek, String [] list) {
        for(String strDay : list) {
            // Each entry must be a decimal integer; a non-numeric one throws NumberFormatException
            // out of this method. Example: Wednesday (4) matches the entry "3", because
            // getDayOfWeek(3) is 4, while "7" maps to -1 and never matches.
            if(nDayOfWeek == DbUtils.getDayOfWeek(Integer.parseInt(strDay))) {
                return true;
            }
        }
        return false;
    }

    // Maps a 0-based day index (0 = Sunday .. 6 = Saturday) to the Calendar day-of-week value
    public static int getDayOfWeek(int nDOW) {
        switch(nDOW) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 6;
            case 6:
                return 7;
        }

        // Any index outside 0 to 6 falls through to -1, which no DAY_OF_WEEK value equals. Inside
        // that range the result is simply nDOW + 1.
        return -1;
    }
}
