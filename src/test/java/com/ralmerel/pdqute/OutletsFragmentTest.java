/*
 * Robolectric tests of the outlets tab. Each test starts AppHost, logs in through LoggedIn, opens
 * the tab with outletsBarButton and waits for it to load; afterwards StartApp.closeAll runs before
 * AppHost.stop. One test taps the second of two listed outlets and checks three things: the app
 * moves to a dashboard titled with that outlet, the outlet's id is written to the config table,
 * and the portal returns the same id on the next login. The other test resets the portal after
 * login and expects the outlet list to come back with no rows.
 */
package com.ralmerel.pdqute;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmerel.pdqute.db.DaoConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.host.AppHost;
import standin.host.Bonding;
import standin.host.StartApp;
import standin.host.Waiting;
import standin.server.StandInServer;

/** Job 4: a merchant with several shops picks the one the app shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bonding.Sockets.class)
public class OutletsFragmentTest {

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
    public void aTappedOutletBecomesTheDefaultAndItsDashboardShows() throws Exception {
        MainActivity main = LoggedIn.as("shops@merchant.example", "Shops1234");
        OutletsFragment outlets = LoggedIn.tab(main, R.id.outletsBarButton, OutletsFragment.class);
        LoggedIn.loaded(outlets);
        ListView list = (ListView) outlets.getView().findViewById(R.id.outletsListView);
        assertEquals(2, list.getCount());
        View highStreet = list.getAdapter().getView(0, null, list);
        assertEquals("High Street", ((TextView) highStreet.findViewById(R.id.outletNameLabel)).getText().toString());
        // Before any tap the first row's check box is visible, so High Street is the outlet
        // already selected.
        assertEquals(View.VISIBLE, highStreet.findViewById(R.id.check_box).getVisibility());

        // The tapped row view is freshly built by the adapter and passed with position 1 and id 1;
        // a click on the list itself is what the fragment reacts to.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Waiting.until("the dashboard", () -> LoggedIn.shown(main) instanceof DashboardFragment);
        DashboardFragment dashboard = (DashboardFragment) LoggedIn.shown(main);
        LoggedIn.loaded(dashboard);
        assertEquals("Station Kiosk", ((TextView) dashboard.getView().findViewById(R.id.title)).getText().toString());
        // The choice is kept locally: the config row outlet_id now holds 202, the outlet whose
        // dashboard is titled Station Kiosk.
        assertEquals("202", new DaoConfig().getValS("outlet_id", LoggedIn.db()));
        // the portal keeps it: the next login starts there
        PDQuteApi api = PDQuteAppCommon.getApplication(RuntimeEnvironment.getApplication()).getApi();
        assertEquals("202", api.login("shops@merchant.example", "Shops1234", null).outlet_id);
    }

    /** When the portal answers with no outlets (here: it no longer knows the session), the list is empty. */
    @Test
    public void noOutletsFromThePortalShowAnEmptyList() throws Exception {
        MainActivity main = LoggedIn.as("shops@merchant.example", "Shops1234");
        // The reset comes after login, so the app still holds its session but the portal no longer
        // knows it; the tab's outlet request must then yield zero rows and not an error.
        StandInServer.PORTAL.reset();
        OutletsFragment outlets = LoggedIn.tab(main, R.id.outletsBarButton, OutletsFragment.class);
        LoggedIn.loaded(outlets);
        assertEquals(0, ((ListView) outlets.getView().findViewById(R.id.outletsListView)).getCount());
    }
}
