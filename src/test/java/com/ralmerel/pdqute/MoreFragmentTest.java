/*
 * Drives the more tab after a real login: the terms row must open a web view at the branding's
 * page, and the logout row must clear the stored login, terminal id and statements, finish
 * MainActivity and show the login screen. Before logging out, the second test sets up the card SDK
 * and saves a terminal id in it, so the reset that logout performs can be seen once the SDK is
 * back up with an empty id. tearDown closes the activities, then disposes of the card SDK, then
 * stops the host.
 */
package com.ralmerel.pdqute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmerel.pdqute.db.DaoConfig;
import com.ralmerel.pdqute.db.DaoStatement;
import com.tellalix.cardeasemobile.CardEaseMobile;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode;
import com.tellalix.cardeasemobile.CardEaseMobileProperties;
import com.tellalix.cardeasemobile.ICardEaseMobileInitialisationListener;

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

/** Job 6b: the more tab's terms and conditions, and logging out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bonding.Sockets.class)
public class MoreFragmentTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        StartApp.closeAll();
        CardEaseMobile.dispose();
        AppHost.stop();
    }

    /** The branding gives a terms page: the row is there and opens it. */
    @Test
    public void termsAndConditionsShowTheBrandingsPage() throws Exception {
        MainActivity main = LoggedIn.as("shops@merchant.example", "Shops1234");
        ListView settings = settings(main);
        // Position 1 follows the change-password row at position 0.
        assertEquals("Terms & Conditions", label(settings, 1));
        // The row's view is built from the adapter so that performItemClick has a view to pass;
        // the position and id are both 1.
        settings.performItemClick(settings.getAdapter().getView(1, null, settings), 1, 1);
        TermsAndConditions terms = (TermsAndConditions) StartApp.next(TermsAndConditions.class);
        // The WebView's shadow records the last URL it was asked to load, so no page has to render
        // for this check.
        assertEquals("https://api.vendor.example/terms.html",
                shadowOf((WebView) terms.findViewById(R.id.termsWebView)).getLastLoadedUrl());
    }

    /** Logout clears the stored login and statements, resets the card SDK's store, and goes back to the login screen. */
    @Test
    public void logoutClearsTheLoginResetsTheSdkAndShowsTheLoginScreen() throws Exception {
        MainActivity main = LoggedIn.as("mobile@merchant.example", "Mobile1234");
        // Saving a terminal id first gives the logout something to reset.
        initialiseSdkWithATerminal();
        ListView settings = settings(main);
        assertEquals("Logout", label(settings, 2));
        ImageView icon = (ImageView) settings.getAdapter().getView(2, null, settings).findViewById(R.id.settingsRowImageView);
        // The drawable's shadow keeps the resource it was created from, which is how the icon is
        // compared.
        assertEquals(R.drawable.logout, shadowOf(icon.getDrawable()).getCreatedFromResId());
        settings.performItemClick(settings.getAdapter().getView(2, null, settings), 2, 2);

        Activity login = StartApp.next(LoginActivity.class);
        // Logout both starts LoginActivity and finishes MainActivity.
        assertTrue(main.isFinishing());
        Waiting.until("the login screen", () -> login.findViewById(R.id.loginEnterButton).isShown());
        DaoConfig config = new DaoConfig();
        // With true as the default, this only passes if UserInit is actually stored as false, not
        // merely missing.
        assertFalse(config.getValBDefaultValue("UserInit", LoggedIn.db(), true));
        // The stored email, password and terminal id all read back as empty strings.
        assertEquals("", config.getValS("UserEmail", LoggedIn.db()));
        assertEquals("", config.getValS("UserPass", LoggedIn.db()));
        assertEquals("", config.getValS("terminal_id", LoggedIn.db()));
        // Logout leaves no statements stored.
        assertEquals(0, new DaoStatement().loadItemList("internal_id", LoggedIn.db()).size());
        // reset: a new store, opened with the app's password, knows no terminal
        Waiting.until("the card SDK set up again", CardEaseMobile::isInitialised);
        assertEquals("", CardEaseMobileProperties.fetch().getTestCardEaseTerminalId());
    }

    private static void initialiseSdkWithATerminal() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both password prompts are answered with the same password so initialisation finishes
        // without user input; the completion callback stays empty because the test polls
        // isInitialised instead.
        CardEaseMobile.initialise(new ICardEaseMobileInitialisationListener() {
            public void newPasswordRequired() {
                CardEaseMobile.setPassword("pass", context);
            }

            public void passwordRequired(int attemptsLeft) {
                CardEaseMobile.setPassword("pass", context);
            }

            public void cemInitialisationCompleted(boolean success, CardEaseMobileErrorCode.StorageErrorCode errorCode) {
            }
        }, context, "FAREPAY");
        Waiting.until("the card SDK set up", CardEaseMobile::isInitialised);
        CardEaseMobileProperties properties = CardEaseMobileProperties.fetch();
        // A non-empty terminal id, so that an empty one after logout shows the store was reset.
        properties.setTestCardEaseTerminalId("20000101");
        // Saved into the SDK's store, which logout is expected to reset.
        properties.save();
    }

    /**
     * Taps the more tab's bottom-bar button, waits for MoreFragment to show, then returns its
     * settings list.
     */
    private static ListView settings(MainActivity main) throws InterruptedException {
        MoreFragment more = LoggedIn.tab(main, R.id.moreBarButton, MoreFragment.class);
        return (ListView) more.getView().findViewById(R.id.settingsListView);
    }

    /**
     * Builds a fresh row view from the adapter and reads its label, whether or not that row is on
     * screen.
     */
    private static String label(ListView settings, int position) {
        return ((TextView) settings.getAdapter().getView(position, null, settings).findViewById(R.id.settingsLabel)).getText().toString();
    }
}
