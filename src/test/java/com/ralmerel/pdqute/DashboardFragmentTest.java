package com.ralmerel.pdqute;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.ralmerel.pdqute.db.DaoStatement;
import com.ralmerel.pdqute.models.DashboardFigures;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.host.AppHost;
import standin.host.Bonding;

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
        AppHost.stop();
    }

    @Test
    public void showsTheFiguresAndChartOfTheChosenDates() throws Exception {
        MainActivity main = LoggedIn.as("shops@merchant.example", "Shops1234");
        DashboardFragment dashboard = (DashboardFragment) LoggedIn.shown(main);
        LoggedIn.loaded(dashboard);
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

    private static String row(DashboardFragment dashboard, int index) {
        ListAdapter list = ((ListView) dashboard.getView().findViewById(R.id.dashboardListView)).getAdapter();
        DashboardFigures figures = (DashboardFigures) list.getItem(index);
        return figures.type + " " + figures.amount;
    }

    /** The chart's count of transactions over all its points. */
    private static float transactions(DashboardFragment dashboard) {
        LineData data = ((LineChart) dashboard.getView().findViewById(R.id.chart)).getData();
        float sum = 0;
        for (Entry entry : data.getDataSets().get(0).getValues())
            sum += entry.getY();
        return sum;
    }
}
