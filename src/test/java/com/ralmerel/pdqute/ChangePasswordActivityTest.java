/*
 * Drives the change-password screen from a real login: each test opens it through the first row of
 * the more tab's settings list, fills the three password fields, taps confirm, then reads the
 * latest dialog's message or asks the app's API whether a login succeeds. setUp starts the host
 * before any login, and tearDown closes every started activity before stopping the host, so each
 * test begins from the app's start. confirm forgets earlier dialogs first, so message() sees only
 * what that tap raised, or null while nothing has shown.
 */
package com.ralmerel.pdqute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.host.AppHost;
import standin.host.Bonding;
import standin.host.StartApp;
import standin.host.Waiting;

/** Job 6a: changing the password from the more tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bonding.Sockets.class)
public class ChangePasswordActivityTest {
    /**
     * The account whose password these tests change; it starts with the password Shops1234, which
     * open() logs in with.
     */
    private static final String EMAIL = "shops@merchant.example";

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        StartApp.closeAll();
        AppHost.stop();
    }

    /** The portal checks the old password; once changed, the new one logs in and the old one doesn't. */
    @Test
    public void thePortalChecksTheOldPasswordAndTheNewOneLogsIn() throws Exception {
        ChangePasswordActivity change = open();
        confirm(change, "Wrong1234", "Changed1234", "Changed1234");
        // The portal's answer comes back later than the tap, so the test waits for a dialog rather
        // than reading message() at once.
        Waiting.until("the portal's answer", () -> message() != null);
        assertEquals("Your current password is incorrect.", message());
        // A refused old password leaves the screen open, so the second attempt runs on the same
        // activity.
        assertFalse(change.isFinishing());

        confirm(change, "Shops1234", "Changed1234", "Changed1234");
        Waiting.until("the screen closed", change::isFinishing);
        // Checked through the app's API rather than the screen: the portal now accepts the new
        // password and refuses the old one.
        assertTrue(api().login(EMAIL, "Changed1234", null).getStatus());
        assertFalse(api().login(EMAIL, "Shops1234", null).getStatus());
    }

    /** What the screen refuses before asking the portal; the password stays as it was. */
    @Test
    public void missingOrMismatchedPasswordsAreRefusedOnTheScreen() throws Exception {
        ChangePasswordActivity change = open();
        confirm(change, "", "Changed1234", "Changed1234");
        // No waiting here: each of these refusals is read straight after the tap, before any
        // request would reach the portal.
        assertEquals("Please enter old password.", message());
        // The first new field is filled but its repeat is empty, and that still gives the
        // new-password message rather than the mismatch one.
        confirm(change, "Shops1234", "Changed1234", "");
        assertEquals("Please enter new password.", message());
        confirm(change, "Shops1234", "Changed1234", "Changed1235");
        assertEquals("New passwords do not match", message());
        // None of the refused attempts changed the stored password.
        assertTrue(api().login(EMAIL, "Shops1234", null).getStatus());
    }

    private static ChangePasswordActivity open() throws Exception {
        MainActivity main = LoggedIn.as(EMAIL, "Shops1234");
        MoreFragment more = LoggedIn.tab(main, R.id.moreBarButton, MoreFragment.class);
        ListView settings = (ListView) more.getView().findViewById(R.id.settingsListView);
        // Row 0 is the change-password entry; its view is built from the adapter so that
        // performItemClick has a view to hand to the list's listener.
        settings.performItemClick(settings.getAdapter().getView(0, null, settings), 0, 0);
        return (ChangePasswordActivity) StartApp.next(ChangePasswordActivity.class);
    }

    /**
     * new1 is the new password and new2 its repeat.
     */
    private static void confirm(ChangePasswordActivity change, String old, String new1, String new2) {
        // Without this reset, message() after a refused tap could return the previous attempt's
        // text.
        ShadowDialog.reset();
        ((EditText) change.findViewById(R.id.old_pwd)).setText(old);
        ((EditText) change.findViewById(R.id.passwd1)).setText(new1);
        ((EditText) change.findViewById(R.id.passwd2)).setText(new2);
        change.findViewById(R.id.confirm).performClick();
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the standard android.R.id.message view of the dialog, so it works for any
        // AlertDialog the screen shows.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static PDQuteApi api() {
        return PDQuteAppCommon.getApplication(RuntimeEnvironment.getApplication()).getApi();
    }
}
