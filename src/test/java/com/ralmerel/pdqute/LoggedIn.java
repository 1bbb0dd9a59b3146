package com.ralmerel.pdqute;


import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.host.StartApp;
import standin.host.Waiting;

/**
 * The tabs' tests start as a merchant does: the app's start, its login screen (against the
 * stand-in portal, which {@link standin.host.AppHost} starts), then MainActivity as the login screen
 * starts it, on its dashboard once loaded. The activities go on {@link StartApp}'s stack: close them with {@link StartApp#closeAll()}.
 */
final class LoggedIn {
    private LoggedIn() {
    }

    static MainActivity as(String email, String password) throws InterruptedException {
        Activity login = StartApp.launch();
        Waiting.until("the branded login button", () -> login.findViewById(R.id.loginEnterButton).isShown());
        ((EditText) login.findViewById(R.id.loginEmailField)).setText(email);
        ((EditText) login.findViewById(R.id.loginPasswordField)).setText(password);
        ((CheckBox) login.findViewById(R.id.rememberMeCheckBox)).setChecked(true);
        login.findViewById(R.id.loginEnterButton).performClick();
        MainActivity main = (MainActivity) StartApp.next(MainActivity.class);
        loaded(shown(main));
        return main;
    }

    /** Taps a tab of the bottom bar and returns the page it shows. */
    static <T extends Fragment> T tab(MainActivity main, int barButton, Class<T> page) throws InterruptedException {
        main.findViewById(barButton).performClick();
        Waiting.until(page.getSimpleName(), () -> page.isInstance(shown(main)));
        return page.cast(shown(main));
    }

    /** Picks a date in the dialog that tapping {@code field} opens, and waits for the page to load again. */
    static void pick(Fragment page, int field, int year, int month, int day) throws InterruptedException {
        page.getView().findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loaded(page);
    }

    /** Waits until the page's progress overlay has gone. */
    static void loaded(Fragment page) throws InterruptedException {
        Waiting.until("the page loaded", () -> !page.getView().findViewById(R.id.progress).isShown());
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static SQLiteDatabase db() {
        return PDQuteAppCommon.getApplication(RuntimeEnvironment.getApplication()).getDb();
    }
}
