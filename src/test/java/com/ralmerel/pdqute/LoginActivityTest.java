package com.ralmerel.pdqute;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.host.AppHost;
import standin.host.Bonding;
import standin.host.StartApp;
import standin.host.Waiting;

/** Job 1, logging in, from the launcher as a new merchant does it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bonding.Sockets.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        StartApp.closeAll();
        AppHost.stop();
    }

    /** The branded login screen; remember me reaches the dashboard; the next start logs in by itself. */
    @Test
    public void rememberedLoginReachesTheDashboardAndLogsInByItselfNextTime() throws Exception {
        logIn(start(), "mobile@merchant.example", "Mobile1234", true);

        FragmentActivity main = (FragmentActivity) StartApp.next(MainActivity.class);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DashboardFragment);
        assertTrue(StartApp.screen(main).contains("Payment"));

        StartApp.launch();
        StartApp.next(MainActivity.class);
    }

    /** Starts the app and waits for the login screen's branding, which the portal hands out. */
    static LoginActivity start() throws Exception {
        LoginActivity login = (LoginActivity) StartApp.launch();
        Waiting.until("the branded login button", () -> StartApp.isShown(login, "loginEnterButton"));
        return login;
    }

    static void logIn(LoginActivity login, String email, String password, boolean remember) {
        ((EditText) login.findViewById(R.id.loginEmailField)).setText(email);
        ((EditText) login.findViewById(R.id.loginPasswordField)).setText(password);
        ((CheckBox) login.findViewById(R.id.rememberMeCheckBox)).setChecked(remember);
        login.findViewById(R.id.loginEnterButton).performClick();
    }
}
