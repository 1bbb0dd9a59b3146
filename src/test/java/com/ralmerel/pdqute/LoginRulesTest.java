package com.ralmerel.pdqute;

import static com.ralmerel.pdqute.LoginActivityTest.logIn;
import static com.ralmerel.pdqute.LoginActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.ralmerel.pdqute.db.DaoConfig;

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
import standin.server.StandInServer;
import standin.host.Waiting;

/** The rules that logging in rests on: the server's refusals, the offline limit, the forced update, the privacy agreement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bonding.Sockets.class)
public class LoginRulesTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        StartApp.closeAll();
        AppHost.stop();
    }

    /** A wrong password shows the server's message and goes no further; a forgotten one is sent a reminder. */
    @Test
    public void wrongPasswordShowsTheServersMessageAndForgottenPasswordSendsAReminder() throws Exception {
        LoginActivity login = start();
        logIn(login, "mobile@merchant.example", "Mobile4321", false);
        AlertDialog refused = dialog("The email address or password you entered is incorrect.");
        assertNull(shadowOf(login).getNextStartedActivity());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        login.findViewById(R.id.loginForgottenPasswordLabel).performClick();
        AlertDialog ask = dialog(login.getString(R.string.forgotten_password_message));
        field(ask.getWindow().getDecorView()).setText("mobile@merchant.example");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waiting.until("the reminder", () -> StandInServer.PORTAL.passwordReminders.contains("mobile@merchant.example"));
    }

    /**
     * With the portal gone, the remembered login opens the app offline: warned from the 8th time,
     * refused after the 10th; an online login starts the count again.
     */
    @Test
    public void offlineLoginsAreCountedUpToTheLimit() throws Exception {
        logIn(start(), "mobile@merchant.example", "Mobile1234", true);
        StartApp.next(MainActivity.class);
        StandInServer.stop();

        for (int count = 0; count < 10; count++) {
            Activity login = StartApp.launch();
            if (count >= 7)
                dialog("You have logged in offline " + count + " out of 10 times, please make sure you login online soon to continue using the app.")
                        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        }
        Activity refused = StartApp.launch();
        dialog("You have logged in offline the maximum amount of times, please connect to the internet to continue using the app.");
        assertNull(shadowOf(refused).getNextStartedActivity());

        StandInServer.start();
        start();
        StartApp.next(MainActivity.class);
        assertEquals(0, new DaoConfig().getValInt("login_count", db()).intValue());
    }

    /**
     * A newer version on the portal gives the merchant a day to update; after it, the app only
     * offers the update and closes.
     */
    @Test
    public void newerVersionStartsADaysCountdownThenOnlyOffersTheUpdate() throws Exception {
        StandInServer.PORTAL.appVersion = "99.0";
        // Seen 30 s ago, so that the day left is below 24 h whatever the clock does meanwhile.
        new DaoConfig().putValI("update_datetime", System.currentTimeMillis() - 30_000L, db());
        LoginActivity login = (LoginActivity) StartApp.launch();
        AlertDialog countdown = dialog("A new version of the app is available. Please update it within 23 hours and 59 minutes.");
        countdown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Waiting.until("the login screen", () -> login.findViewById(R.id.loginEnterButton).isShown());

        // A day goes by.
        DaoConfig config = new DaoConfig();
        config.putValI("update_datetime", config.getValI("update_datetime", db()) - 25 * 60 * 60 * 1000L, db());
        Activity expired = StartApp.launch();
        dialog("This version of the app is no longer supported. Please update it to continue.")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=com.ralmerel.pdqute", nextStarted(expired).getDataString());
        assertTrue(expired.isFinishing());
    }

    /** An account that has not agreed to the privacy policy sees it and must tick it before the app opens. */
    @Test
    public void privacyPolicyIsShownAndConfirmedBeforeTheAppOpens() throws Exception {
        LoginActivity login = start();
        logIn(login, "new@merchant.example", "Welcome1234", true);
        Activity web = StartApp.next(WebActivity.class);
        PDFView pdf = web.findViewById(R.id.pdf);
        Waiting.until("the privacy policy", () -> pdf.getPageCount() == 1);

        web.findViewById(R.id.agree).performClick();
        dialog("Please confirm Privacy Policy").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((CheckBox) web.findViewById(R.id.confirm)).setChecked(true);
        web.findViewById(R.id.agree).performClick();
        Waiting.until("the agreement sent", web::isFinishing);

        // Back on the login screen, the remembered login goes through.
        StartApp.back();
        StartApp.next(MainActivity.class);
    }

    private static android.database.sqlite.SQLiteDatabase db() {
        return PDQuteAppCommon.getApplication(RuntimeEnvironment.getApplication()).getDb();
    }

    private static Intent nextStarted(Activity from) throws InterruptedException {
        final Intent[] next = new Intent[1];
        Waiting.until("the next activity", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the shown dialog with that message. */
    private static AlertDialog dialog(String message) throws InterruptedException {
        try {
            Waiting.until("the dialog \"" + message + "\"", () -> message.equals(shown()));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", the last one shown: " + shown());
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The message of the dialog shown last, if it still shows. */
    private static String shown() {
        Dialog latest = ShadowDialog.getLatestDialog();
        TextView text = latest == null || !latest.isShowing() ? null : latest.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    private static EditText field(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
