/*
 * Checks two date rules without going through the screens: DaoStatement's range query, which takes
 * whole days of one outlet, and DashboardFragment.graphMode, which picks the chart's grain from
 * the time between mDateFrom and mDateTo. The database comes from LoggedIn.db(), and only tearDown
 * touches the host. at() builds local times with Calendar, whose months count from 0, so month 2
 * is March.
 */
package com.ralmerel.pdqute;

import static org.junit.Assert.assertEquals;

import com.ralmerel.pdqute.db.DaoStatement;
import com.ralmerel.pdqute.models.StatementDb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.host.AppHost;

/** The dates rules that the dashboard and the statements rest on. */
@RunWith(RobolectricTestRunner.class)
public class DashboardDatesTest {
    /**
     * One day in milliseconds; the L suffix makes it a long, so 365 * DAY, 31,536,000,000, does
     * not overflow int.
     */
    private static final long DAY = 24 * 3600_000L;

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /** The chosen dates, whatever their time of day, take in their whole days, and only the outlet's statements. */
    @Test
    public void aRangeTakesWholeDaysOfOneOutlet() {
        List<StatementDb> stored = new ArrayList<>();
        // The statements straddle the range's edges: 1 is the last second before the start day, 5
        // the first second after the end day, and 3 lies inside the range but belongs to outlet
        // 202.
        stored.add(statement(1, "201", at(2025, 2, 2, 23, 59, 59)));
        stored.add(statement(2, "201", at(2025, 2, 3, 0, 0, 0)));
        stored.add(statement(3, "202", at(2025, 2, 4, 12, 0, 0)));
        stored.add(statement(4, "201", at(2025, 2, 5, 23, 59, 59)));
        stored.add(statement(5, "201", at(2025, 2, 6, 0, 0, 0)));
        DaoStatement dao = new DaoStatement();
        dao.storeStatements(stored, LoggedIn.db());
        // Storing statement 1 again must not add a row; the count of 5 below proves it.
        dao.storeStatements(stored.subList(0, 1), LoggedIn.db());   // already stored: kept once

        // From 3 March 15:30 to 5 March 08:00, yet statement 2 at midnight on the 3rd and
        // statement 4 at 23:59:59 on the 5th are both taken, so the query widens each end to a
        // whole day.
        List<StatementDb> shown = dao.getStatements(at(2025, 2, 3, 15, 30, 0), at(2025, 2, 5, 8, 0, 0), "201", LoggedIn.db());
        assertEquals(2, shown.size());
        assertEquals(4, shown.get(0).internal_id.intValue());   // latest first
        assertEquals(2, shown.get(1).internal_id.intValue());
        assertEquals(5, dao.loadItemList("internal_id", LoggedIn.db()).size());
        // The last internal id comes back as a String, here "5".
        assertEquals("5", dao.getLastInternalId(LoggedIn.db()));
    }

    /** The chart's points by the range's length: hours, days, weeks, months, years. */
    @Test
    public void theChartsGrainFollowsTheRangesLength() {
        DashboardFragment dashboard = new DashboardFragment();
        dashboard.mDateFrom = at(2025, 2, 3, 10, 0, 0);
        // Lengths at the boundaries: exactly one day is still the same day and exactly 7 days
        // still the same week, while one millisecond past 7, 30 or 365 days moves to the next
        // grain.
        long[] lengths = {DAY, 7 * DAY, 7 * DAY + 1, 30 * DAY + 1, 365 * DAY + 1};
        DashboardFragment.GRAPH_MODE[] modes = {DashboardFragment.GRAPH_MODE.SAME_DAY, DashboardFragment.GRAPH_MODE.SAME_WEEK,
                DashboardFragment.GRAPH_MODE.MONTH, DashboardFragment.GRAPH_MODE.YEAR, DashboardFragment.GRAPH_MODE.MOREYEAR};
        for (int i = 0; i < lengths.length; i++) {
            dashboard.mDateTo = dashboard.mDateFrom + lengths[i];
            assertEquals(modes[i], dashboard.graphMode());
        }
    }

    /**
     * month counts from 0, as in Calendar; the milliseconds are zeroed so that equal arguments
     * always give equal times.
     */
    private static long at(int year, int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static StatementDb statement(int internalId, String outlet, long date) {
        StatementDb s = new StatementDb();
        s.internal_id = internalId;
        s.outlet_id = outlet;
        s.trans_id = "T" + internalId;
        s.date = date;
        s.amount = 10.0;
        s.status = 2;
        return s;
    }
}
