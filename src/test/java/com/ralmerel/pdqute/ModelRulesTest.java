/*
 * Checks model and utility rules without the screens: Statements parses a portal JSON reply,
 * StatementDb.convertList turns it into rows that DaoStatement stores and queries by date and
 * outlet, and Utils formats dates, times and pounds. DaoConfig's typed values and Branding's
 * version comparison are checked too. Each test takes the database straight from the application
 * object, so it relies on the application having opened it when Robolectric created it.
 */
package com.ralmerel.pdqute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.ralmerel.pdqute.db.DaoConfig;
import com.ralmerel.pdqute.db.DaoStatement;
import com.ralmerel.pdqute.models.Branding;
import com.ralmerel.pdqute.models.StatementDb;
import com.ralmerel.pdqute.models.Statements;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

/** The parsing and formatting rules that stored statements and the forced-update check rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /** Server statements keep their amounts and dates through the database; an unreadable date falls out of range. */
    @Test
    public void statementsKeepAmountsAndDatesThroughTheDatabase() throws Exception {
        // Three statements of outlet 7: a positive amount with a full date-time, a negative one
        // with a full date-time, and one whose date has a day/month/year form.
        Statements reply = new Statements(new JSONObject("{\"status\":true,\"statements_data\":{\"statement\":["
                + "{\"internal_id\":\"11\",\"outlet_id\":\"7\",\"trans_id\":\"a\",\"date\":\"2024-03-05 14:30:00\",\"amount\":\"1234.5\",\"status\":\"2\"},"
                + "{\"internal_id\":\"12\",\"outlet_id\":\"7\",\"trans_id\":\"b\",\"date\":\"2024-03-06 09:00:00\",\"amount\":\"-3.2\",\"status\":\"4\"},"
                + "{\"internal_id\":\"13\",\"outlet_id\":\"7\",\"trans_id\":\"c\",\"date\":\"06/03/2024\",\"amount\":\"5\",\"status\":\"2\"}]}}"));
        SQLiteDatabase db = PDQuteAppCommon.getApplication(RuntimeEnvironment.getApplication()).getDb();
        DaoStatement dao = new DaoStatement();
        // storeStatements reports success with true.
        assertTrue(dao.storeStatements(StatementDb.convertList(reply.getStatements()), db));

        Calendar from = Calendar.getInstance();
        from.set(2024, Calendar.MARCH, 1);
        Calendar to = Calendar.getInstance();
        to.set(2024, Calendar.MARCH, 31);
        // Only the date fields are set, so both ends keep the current time of day; the query's
        // whole-day rule makes that harmless.
        List<StatementDb> rows = dao.getStatements(from.getTimeInMillis(), to.getTimeInMillis(), "7", db);

        // Only 11 and 12 come back; 13, with the other date form, is left out of the range.
        assertEquals(2, rows.size());
        // Latest first: the 6 March statement comes before the 5 March one.
        assertEquals(Integer.valueOf(12), rows.get(0).internal_id);
        assertEquals(-3.2, rows.get(0).getAmount(), 0);
        assertEquals(1234.5, rows.get(1).getAmount(), 0);
        assertEquals("05/03/24", Utils.formatDateDDMMYY(rows.get(1).getDate()));
        assertEquals("14:30", Utils.formatTime(rows.get(1).getDate()));
        // Pounds sign, thousands separator and two decimals; for a negative amount the minus goes
        // before the sign, as the next line shows.
        assertEquals("\u00a31,234.50", Utils.formatCurrencyDecimalPlaces(rows.get(1).getAmount(), 2));
        assertEquals("-\u00a33.20", Utils.formatCurrencyDecimalPlaces(rows.get(0).getAmount(), 2));
        // Statement 13 is still stored: getLastInternalId returns it although the range query does
        // not.
        assertEquals("13", dao.getLastInternalId(db));
    }

    /** A stored double reads back; a null one, or a row stored as a number, reads as no double. */
    @Test
    public void configDoublesReadBackOrAsMissing() {
        SQLiteDatabase db = PDQuteAppCommon.getApplication(RuntimeEnvironment.getApplication()).getDb();
        DaoConfig config = new DaoConfig();
        config.putValD("rate", 2.5, db);
        assertEquals(2.5, config.getValD("rate", db), 0);
        // A null stored as a double reads back as null, not as 0.
        config.putValD("rate", null, db);
        assertNull(config.getValD("rate", db));
        // A row written with putValI is not read as a double, so the default 1.5 comes back.
        config.putValI("count", 3, db);
        assertEquals(1.5, config.getValDDefaultValue("count", db, 1.5), 0);
    }

    /** The installed version (the manifest's 1.0) is compared part by part with the server's. */
    @Test
    public void serverVersionAgainstInstalled() throws Exception {
        // checkAndroidVersion is true when the server's version is the same as the installed one
        // or older, and false when it is newer.
        assertTrue(branding("1.0").checkAndroidVersion(RuntimeEnvironment.getApplication()));
        assertTrue(branding("0.9.12").checkAndroidVersion(RuntimeEnvironment.getApplication()));
        assertFalse(branding("1.0.1").checkAndroidVersion(RuntimeEnvironment.getApplication()));
        // 1.10 is newer than 1.0 because parts compare as numbers, 10 against 0, not as text; the
        // last assertion shows 1.10 above 1.9 the same way.
        assertFalse(branding("1.10").checkAndroidVersion(RuntimeEnvironment.getApplication()));
        assertTrue(Utils.parseVersion("1.10") > Utils.parseVersion("1.9"));
    }

    private static Branding branding(String version) throws Exception {
        // A minimal branding reply holding only the status and the Android app version.
        return new Branding(new JSONObject().put("status", true).put("android_app_version", version));
    }
}
