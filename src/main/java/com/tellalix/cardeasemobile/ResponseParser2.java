/*
 * Decodes pin pad response buffers into tag tables, a date, a counter, a status code or ICC tag
 * lists through TlvUtils. Most methods skip a four-element header, take the first TLV record and
 * split its value into a table keyed by hex tag names such as c1 and 9f21; the two ICC list
 * methods instead read a length field at index 5 and parse the tags that follow it.
 */
package com.tellalix.cardeasemobile;

import android.util.Log;

import com.tellalix.ICCTag;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

class ResponseParser2 {

    static Hashtable<String, ArrayList<Integer>> parseTags(ArrayList<Integer> dataBuffer) {
        Hashtable<String, ArrayList<Integer>> result;

        // Records are split from index 4, past the response header, and only the first record's
        // value is decoded.
        ArrayList<TlvUtils.TlvEntry> records = TlvUtils.splitEntries(dataBuffer, 4, dataBuffer.size());

        ArrayList<Integer> value = records.get(0).getValue();
        result = TlvUtils.parseTagMap(value, 0, value.size());

        return result;
    }

    static Hashtable<String, ArrayList<Integer>> parseTagTable(ArrayList<Integer> dataBuffer) {
        Hashtable<String, ArrayList<Integer>> result;

        ArrayList<TlvUtils.TlvEntry> records = TlvUtils.splitEntries(dataBuffer, 4, dataBuffer.size());

        // Unlike parseTags, a response with no records yields an empty table.
        if (records.size() == 0) {
            result = new Hashtable<String, ArrayList<Integer>>();
        } else {
            ArrayList<Integer> value = records.get(0).getValue();
            result = TlvUtils.parseTagMap(value, 0, value.size());
        }

        return result;
    }

    static Date parseDateTime(ArrayList<Integer> dataBuffer) {
        Date result;

        ArrayList<TlvUtils.TlvEntry> records = TlvUtils.splitEntries(dataBuffer, 4, dataBuffer.size());

        ArrayList<Integer> value = records.get(0).getValue();
        Hashtable<String, ArrayList<Integer>> entries = TlvUtils.parseTagMap(value, 0, value.size());
        ArrayList<Integer> date = entries.get("9a");
        // The hex text of tag 9a, with 20 prefixed, must read as yyyyMMdd and that of 9f21 as
        // HHmmss for the parse to succeed.
        String dateString = "20" + TlvUtils.toHexString(date, date.size());
        ArrayList<Integer> time = entries.get("9f21");
        String timeString = TlvUtils.toHexString(time, time.size());

        // Parsed in the device's default time zone; a parse failure is logged and returns null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

        try {
            result = sdf.parse(dateString + timeString);
        } catch (ParseException e) {
            Log.d("Bluepad50PinPad", "Communication error in getDateTime Response.");
            result = null;
        }

        return result;
    }

    static long parseCounter(ArrayList<Integer> dataBuffer) {
        ArrayList<TlvUtils.TlvEntry> entries = TlvUtils.splitEntries(dataBuffer, 4, dataBuffer.size());

        ArrayList<Integer> rawValue = entries.get(0).getValue();
        Hashtable<String, ArrayList<Integer>> tags = TlvUtils.parseTagMap(rawValue, 0, rawValue.size());

        ArrayList<Integer> counterBytes = tags.get("c1");

        long counter = 0;
        for (int i = 0; i < counterBytes.size(); i++) {
            // Tag c1 is read big-endian: bytes 01 02 give 1 * 256 + 2 = 258.
            counter = (counter << 8) + ((int) counterBytes.get(i) & 0xFF);
        }

        return counter;
    }

    static ArrayList<ICCTag> parseTagList(ArrayList<Integer> dataBuffer) {
        // The length field starts at index 5; its size is added to 5 to reach the first tag, and
        // its value is the span passed to the tag parser.
        TlvUtils.LengthValue length = TlvUtils.readLength(dataBuffer, 5);
        ArrayList<ICCTag> result = TlvUtils.parseIccTags(dataBuffer, 5 + length.getLength(),
                length.getIntValue());
        return result;
    }

    static ArrayList<ICCTag> parseTagListWithTable(ArrayList<Integer> dataBuffer,
                                                   Hashtable<String, ArrayList<Integer>> tagTable) {
        TlvUtils.LengthValue length = TlvUtils.readLength(dataBuffer, 5);
        int offset = 5 + length.getLength();

        return TlvUtils.parseIccTagsInto(dataBuffer, offset, length.getIntValue(), tagTable);
    }

    static Integer parseStatusCode(ArrayList<Integer> dataBuffer) {
        ArrayList<TlvUtils.TlvEntry> entries = TlvUtils.splitEntries(dataBuffer, 4, dataBuffer.size());

        ArrayList<Integer> rawValue = entries.get(0).getValue();
        Hashtable<String, ArrayList<Integer>> tags = TlvUtils.parseTagMap(rawValue, 0, rawValue.size());

        ArrayList<Integer> statusWord = tags.get("c1");
        // Only the first byte of tag c1 is returned.
        return statusWord.get(0);
    }
}
