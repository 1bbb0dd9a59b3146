/*
 * Robolectric tests of what stops a payment before a sale begins; each test runs between
 * PayLogin.asMobile and PayLogin.end. One test enters empty and zero amounts and expects a Warning
 * dialog and no started screen. The other opens the pay tab with no reader stored. It checks that
 * Take payment starts nothing while the connect button leads to reader setup.
 */
package com.ralmerel.pdqute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.tellalix.cardeasemobile.CardEaseMobile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.host.Bonding;
import standin.host.Waiting;

/** The rules a payment rests on: what is refused before a sale starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bonding.Sockets.class)
public class PayRulesTest {

    @Before
    public void logIn() throws Exception {
        PayLogin.asMobile();
    }

    @After
    public void end() throws Exception {
        PayLogin.end();
    }

    @Test
    public void anEmptyOrZeroAmountIsRefused() throws Exception {
        // Step one is built directly without an intent, since only its amount check is used.
        PayStepOneActivity stepOne = Robolectric.buildActivity(PayStepOneActivity.class).setup().get();
        // Both 0 and 0.00 are refused, so the check looks at the value and not only at the text.
        for (String amount : new String[]{"", "0", "0.00"}) {
            ((EditText) stepOne.findViewById(R.id.payAmountField)).setText(amount);
            stepOne.findViewById(R.id.payContinueButton).performClick();
            PayLogin.press("Warning", DialogInterface.BUTTON_POSITIVE);
            // The amount serves as the assertion message, naming the input that let a screen
            // start.
            assertNull(amount, shadowOf(stepOne).getNextStartedActivity());
        }
    }

    @Test
    public void withTheReaderNotConnectedTakePaymentDoesNothing() throws Exception {
        // MainActivity is opened without payTab, so no connected reader settings are stored.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.outletsBarButton).performClick();
        Waiting.until("the pay tab", () -> main.findViewById(R.id.cardConnectedLabel) != null);
        // Waiting for the SDK ensures Not Connected is not just initialisation still running.
        Waiting.until("the SDK initialised", CardEaseMobile::isInitialised);
        assertEquals("Not Connected", ((TextView) main.findViewById(R.id.cardConnectedLabel)).getText().toString());

        main.findViewById(R.id.takePaymentButton).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.connect_card).performClick();
        assertNotNull(PayLogin.next(main, CardReaderSetupActivity.class));
    }
}
