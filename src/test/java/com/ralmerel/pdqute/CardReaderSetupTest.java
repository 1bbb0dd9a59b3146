/*
 * Robolectric test of the card reader setup path. A mobile login runs before the test and is ended
 * after it. The setup activity must list the bonded pin pad, connect it on a click and show
 * "Connected". The SDK, the TMS requests, the pin pad's commands and the stored config must then
 * agree, and a fresh main activity's pay tab must show the reader as connected.
 */
package com.ralmerel.pdqute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.ralmerel.pdqute.db.DaoConfig;
import com.tellalix.cardeasemobile.CardEaseMobile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.host.AppHost;
import standin.host.Bonding;
import standin.host.Waiting;
import standin.server.StandInServer;

/** Job 7: card reader setup, from the bonded PIN pad to the pay tab showing it connected. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bonding.Sockets.class)
public class CardReaderSetupTest {

    @Before
    public void logIn() throws Exception {
        PayLogin.asMobile();
    }

    @After
    public void end() throws Exception {
        PayLogin.end();
    }

    @Test
    public void connectsTheBondedPinPadAndThePayTabShowsIt() throws Exception {
        CardReaderSetupActivity setup = Robolectric.buildActivity(CardReaderSetupActivity.class).setup().get();
        EditText name = (EditText) setup.findViewById(R.id.nameField);
        TextView state = (TextView) setup.findViewById(R.id.cardReaderNameLabel);
        // The name field fills in later with the bonded pin pad, so it is polled rather than read
        // once.
        Waiting.until("the bonded pin pad listed", () -> AppHost.PIN_PAD_NAME.equals(name.getText().toString()));
        assertEquals("Not Connected", state.getText().toString());

        setup.findViewById(R.id.connect).performClick();
        Waiting.until("the pin pad connected", () -> "Connected".equals(state.getText().toString()));
        assertTrue(CardEaseMobile.getInstance().isPinPadConnected());
        // Connecting must also have fetched configuration from the TMS and reset the pin pad.
        assertTrue(StandInServer.TMS.requests.contains("config"));
        assertTrue(AppHost.pinPad.commands().contains("ResetDevice"));
        DaoConfig config = new DaoConfig();
        PDQuteAppCommon app = (PDQuteAppCommon) RuntimeEnvironment.getApplication();
        // The terminal id and pin pad name are stored through DaoConfig in the app database.
        assertEquals("20000101", config.getValS("connected_terminal_id", app.getDb()));
        assertEquals(AppHost.PIN_PAD_NAME, config.getValS("connected_pin_pad", app.getDb()));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.outletsBarButton).performClick();
        // The pay tab's label exists only after the outlets button opens that tab, and its text is
        // then polled until the reader shows as connected.
        Waiting.until("the pay tab", () -> main.findViewById(R.id.cardConnectedLabel) != null);
        TextView card = (TextView) main.findViewById(R.id.cardConnectedLabel);
        Waiting.until("the pay tab showing the reader", () -> "Connected".equals(card.getText().toString()));
    }
}
