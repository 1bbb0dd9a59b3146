package com.ralmerel.pdqute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.ralmerel.pdqute.db.DaoStatement;
import com.ralmerel.pdqute.models.DashboardFigures;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.host.AppHost;
import standin.host.Bonding;
import standin.host.StartApp;

/** Job 2: the dashboard's figures and chart for the chosen dates and the default outlet. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bonding.Sockets.class)
public class DashboardFragmentTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        StartApp.closeAll();
        AppHost.stop();
    }

    @Test
    public void showsTheFiguresAndChartOfTheChosenDates() throws Exception {
        MainActivity main = LoggedIn.as("shops@merchant.example", "Shops1234");
        DashboardFragment dashboard = (DashboardFragment) LoggedIn.shown(main);
        // the statements of both shops of the account are stored
        assertEquals(6, new DaoStatement().loadItemList("internal_id", LoggedIn.db()).size());

        // March 2025 at High Street (201): 64.99 and 230.00 taken (one settled, one pending),
        // 15.00 with status 3 left out
        LoggedIn.pick(dashboard, R.id.date_from, 2025, 2, 1);
        LoggedIn.pick(dashboard, R.id.date_to, 2025, 2, 31);
        assertEquals("Gross Turnover: £294.99", row(dashboard, 0));
        assertEquals(2f, transactions(dashboard), 0f);

        main.findViewById(R.id.banked).performClick();
        assertEquals("Est Gross Settlement: £230.00", row(dashboard, 0));
        assertEquals("Transaction Fee @2.5% -£5.75", row(dashboard, 2));
        assertEquals("Est. Net Settlement to bank £224.10", row(dashboard, 4));

        // January 2025 has none
        LoggedIn.pick(dashboard, R.id.date_from, 2025, 0, 1);
        LoggedIn.pick(dashboard, R.id.date_to, 2025, 0, 31);
        main.findViewById(R.id.sales).performClick();
        assertEquals("Gross Turnover: £0.00", row(dashboard, 0));
        assertEquals(0f, transactions(dashboard), 0f);
    }

    /** A week's chart has a point a day from the week's first day to the end date, across a month's end too. */
    @Test
    public void aWeekAcrossTheMonthsEndHasAPointADay() throws Exception {
        MainActivity main = LoggedIn.as("mobile@merchant.example", "Mobile1234");
        DashboardFragment dashboard = (DashboardFragment) LoggedIn.shown(main);
        // Friday 28 March to Tuesday 1 April 2025: the points end with the 28th, 29th, 30th, 31st
        // and 1st; the sale of the 28th (status 1) is counted on its day, its pending refund
        // (status 5) not
        LoggedIn.pick(dashboard, R.id.date_from, 2025, 2, 28);
        LoggedIn.pick(dashboard, R.id.date_to, 2025, 3, 1);
        List<Entry> points = points(dashboard);
        assertTrue(points.size() >= 5);
        assertEquals(1f, points.get(points.size() - 5).getY(), 0f);
        assertEquals(1f, transactions(dashboard), 0f);
    }

    private static String row(DashboardFragment dashboard, int index) {
        ListAdapter list = ((ListView) dashboard.getView().findViewById(R.id.dashboardListView)).getAdapter();
        DashboardFigures figures = (DashboardFigures) list.getItem(index);
        return figures.type + " " + figures.amount;
    }

    private static List<Entry> points(DashboardFragment dashboard) {
        LineData data = ((LineChart) dashboard.getView().findViewById(R.id.chart)).getData();
        return data.getDataSets().get(0).getValues();
    }

    /** The chart's count of transactions over all its points. */
    private static float transactions(DashboardFragment dashboard) {
        float sum = 0;
        for (Entry entry : points(dashboard))
            sum += entry.getY();
        return sum;
    }
}
