/*
 * Drives PrinterSetupActivity under Robolectric through two printer paths, with PayLogin opening a
 * mobile login before each test and ending it after. The first path waits for the status label to
 * read "Not Connected", taps connect and picks the only entry in the printer list dialog. It then
 * checks the stored MAC address and the bytes StarIOPort recorded for STAR_PORT after a test
 * print. The second path stores the uses_taximeter flag and binds HaleService before the activity
 * is built, so connect and test print go with no list to the Hale printer, whose printout must
 * come to contain "APPROVED".
 */
package com.ralmerel.pdqute;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.ralmerel.pdqute.db.DaoConfig;
import com.ralmerel.pdqute.service.HaleService;
import com.starmicronics.stario.StarIOPort;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import standin.host.AppHost;
import standin.host.Bonding;
import standin.host.Waiting;

/** Job 8: printer setup, on the Star printer and, with a taximeter, on the Hale printer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bonding.Sockets.class)
public class PrinterSetupTest {
    /**
     * The key StarIOPort.written is looked up by: "BT:" followed by the printer name AppHost
     * gives, so a change to either side makes the write list come back empty under another key.
     */
    static final String STAR_PORT = "BT:" + AppHost.STAR_PRINTER_NAME;

    @Before
    public void logIn() throws Exception {
        PayLogin.asMobile();
    }

    @After
    public void end() throws Exception {
        PayLogin.end();
    }

    @Test
    public void findsConnectsAndTestPrintsOnTheStarPrinter() throws Exception {
        PrinterSetupActivity setup = Robolectric.buildActivity(PrinterSetupActivity.class).setup().get();
        TextView status = (TextView) setup.findViewById(R.id.status);
        // The status label changes asynchronously, so it is polled with Waiting.until rather than
        // asserted at once, and connect is tapped only once it reads "Not Connected".
        Waiting.until("no printer yet", () -> "Not Connected".equals(status.getText().toString()));

        setup.findViewById(R.id.connect).performClick();
        Waiting.until("the printer list", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Exactly one printer is listed, so item 0 clicked next is that printer.
        assertEquals(1, list.getListView().getCount());
        shadowOf(list.getListView()).performItemClick(0);
        Waiting.until("the printer connected", () -> "Connected".equals(status.getText().toString()));
        // A connected activity hides the connect button as INVISIBLE; a button set to GONE would
        // fail this check.
        assertEquals(View.INVISIBLE, setup.findViewById(R.id.connect).getVisibility());
        // The address is read through a new PrinterSetting on the activity, so the check is on
        // what that class returns and not on fields of the activity.
        assertEquals(AppHost.STAR_PRINTER_MAC, new PrinterSetting(setup).getMacAddress());

        setup.findViewById(R.id.test).performClick();
        // The test print must arrive as one write, and only its last three bytes are compared, so
        // the text before them may change without breaking the test.
        List<byte[]> written = StarIOPort.written(STAR_PORT);
        assertEquals(1, written.size());
        byte[] print = written.get(0);
        assertArrayEquals(new byte[]{0x1b, 0x64, 0x03}, Arrays.copyOfRange(print, print.length - 3, print.length));
    }

    @Test
    public void withATaximeterConnectsAndTestPrintsOnTheHalePrinter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Written before the activity is built, so the flag is already stored when the activity is
        // set up.
        new DaoConfig().putValB("uses_taximeter", true, ((PDQuteAppCommon) app).getDb());
        // Also done before the build, so a bind the activity makes during setup finds the binder
        // registered here.
        bindHaleService(app);
        PrinterSetupActivity setup = Robolectric.buildActivity(PrinterSetupActivity.class).setup().get();
        TextView status = (TextView) setup.findViewById(R.id.status);
        Waiting.until("not connected yet", () -> "Not Connected".equals(status.getText().toString()));

        setup.findViewById(R.id.connect).performClick();
        // Unlike the first path, no printer list dialog is handled: the connect tap alone must
        // lead to "Connected".
        Waiting.until("the printer connected", () -> "Connected".equals(status.getText().toString()));
        setup.findViewById(R.id.test).performClick();
        Waiting.until("the test receipt printed", () -> AppHost.halePrinter.printed().contains("APPROVED"));
    }

    /** As Android does: binding HaleService hands the activity the running service's binder. */
    static void bindHaleService(Application app) {
        // The service is created here and its onBind result registered with the shadow application
        // for an intent naming HaleService, so a bind from the activity receives this very
        // instance's binder.
        HaleService service = Robolectric.buildService(HaleService.class).create().get();
        Intent intent = new Intent(app, HaleService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, HaleService.class), service.onBind(intent));
    }
}
