/*
 * Logs in as a merchant through LoggedIn, opens the statements tab, waits for its first load and
 * then picks a date range. The rows are then read back as drawn text and icon resources, together
 * with the turnover label. AppHost is started before each test and stopped after every activity
 * StartApp opened is closed. Position 0 of the list adapter is a header, so rows, view and the
 * index arguments all shift by one: index 0 is the first statement row.
 */
package com.ralmerel.pdqute;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.host.AppHost;
import standin.host.Bonding;
import standin.host.StartApp;

/** Job 3: the statements of the chosen dates, row by row, and their turnover. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bonding.Sockets.class)
public class StatementsFragmentTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        StartApp.closeAll();
        AppHost.stop();
    }

    /** High Street, February and March 2025: charges at 2.5% and 15p a transaction. */
    @Test
    public void showsEachStatementAndTheTurnover() throws Exception {
        StatementsFragment statements = open("shops@merchant.example", "Shops1234");

        // The turnover checked below, £414.99, equals 230.00 + 64.99 + 120.00, the three rows
        // whose text is checked; row 1, drawn with status_3, adds nothing to it.
        assertEquals(4, rows(statements));
        // Charge at 2.5% plus 15p: 230.00 × 0.025 = 5.75, + 0.15 = 5.90; likewise 64.99 gives 1.62
        // + 0.15 = 1.77 and 120.00 gives 3.00 + 0.15 = 3.15.
        assertEquals("29/03/25 09:20 £230.00 £5.90", row(statements, 0));
        assertEquals(R.drawable.status_1, icon(statements, 0));
        assertEquals(R.drawable.status_3, icon(statements, 1));
        assertEquals("05/03/25 12:30 £64.99 £1.77", row(statements, 2));
        assertEquals(R.drawable.status_2, icon(statements, 2));
        assertEquals("14/02/25 10:00 £120.00 £3.15", row(statements, 3));
        assertEquals("£414.99", text(statements.getView(), R.id.turnover));
    }

    /** Refunds (4) and pending refunds (5) carry no charge, share one icon, and come off the turnover. */
    @Test
    public void refundsAreNotChargedAndComeOffTheTurnover() throws Exception {
        StatementsFragment statements = open("mobile@merchant.example", "Mobile1234");

        assertEquals(5, rows(statements));
        // Refund rows show "--" in the charge column rather than an amount; this merchant's rate
        // differs from the first test's, as £40.00 carries £0.90.
        assertEquals("28/03/25 18:10 £5.00 --", row(statements, 0));
        assertEquals(R.drawable.status_4, icon(statements, 0));
        assertEquals("28/03/25 17:30 £40.00 £0.90", row(statements, 1));
        assertEquals("10/03/25 11:05 £25.00 --", row(statements, 2));
        assertEquals(R.drawable.status_4, icon(statements, 2));
        // 12.50 + 8.20 + 40.00 taken, 25.00 + 5.00 refunded
        assertEquals("£30.70", text(statements.getView(), R.id.turnover));
    }

    private static StatementsFragment open(String email, String password) throws Exception {
        MainActivity main = LoggedIn.as(email, password);
        StatementsFragment statements = LoggedIn.tab(main, R.id.statementsBarButton, StatementsFragment.class);
        // Waiting for the first load before picking keeps that load from being read as the result
        // of the picks.
        LoggedIn.loaded(statements);
        // Month 1 day 1 to month 2 day 31 is the range only if months count from zero as in
        // java.util.Calendar, 1 February to 31 March; the rows seen fall between 14/02/25 and
        // 29/03/25.
        LoggedIn.pick(statements, R.id.date_from, 2025, 1, 1);
        LoggedIn.pick(statements, R.id.date_to, 2025, 2, 31);
        return statements;
    }

    private static ListAdapter list(StatementsFragment statements) {
        return ((ListView) statements.getView().findViewById(R.id.statementsListView)).getAdapter();
    }

    private static int rows(StatementsFragment statements) {
        // The adapter counts the header, so a list with four statements reports five.
        return list(statements).getCount() - 1;   // below the header
    }

    /** The row as it is drawn: date, time, amount and charge. */
    private static String row(StatementsFragment statements, int index) {
        View row = view(statements, index);
        return text(row, R.id.statementsDateLabel) + " " + text(row, R.id.statementsTimeLabel) + " "
                + text(row, R.id.statementsAmountLabel) + " " + text(row, R.id.statementsTransCharge);
    }

    private static int icon(StatementsFragment statements, int index) {
        ImageView icon = (ImageView) view(statements, index).findViewById(R.id.statusIcon);
        // getCreatedFromResId gives the resource id the drawable was loaded from, which is what
        // lets the icon be compared with R.drawable values.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static View view(StatementsFragment statements, int index) {
        ListView list = (ListView) statements.getView().findViewById(R.id.statementsListView);
        // A fresh row view is built with no convertView each call; index + 1 skips the header row.
        return list.getAdapter().getView(index + 1, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
