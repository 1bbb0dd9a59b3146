/*
 * Tests the CardEaseMobile TMS update end to end against StandInServer's TMS, with the listener's
 * callbacks turned into a return value. setUp starts the server, resets its TMS data and request
 * log, and initialises CardEaseMobile, blocking on a latch. It then writes the test-mode terminal
 * properties, bonds the pin pad and stores its point of interaction. Each test calls update(),
 * which hands the outcome from the listener's thread through a one-slot queue: a Date on success
 * or an error code on failure. tearDown puts back the TMS route, which one test replaces, and
 * disposes of CardEaseMobile.
 */
package com.tellalix.cardeasemobile;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.tellalix.PointOfInteraction;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.ConfigurationErrorCode;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.ConnectionErrorCode;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.StorageErrorCode;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.TmsConfigurationErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.host.Bonding;
import standin.server.StandInServer;

/** The TMS update, as card reader setup makes it, against the stand-in TMS. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bonding.Sockets.class)
public class TmsUpdateTest {
    /**
     * The host whose handler StandInServer.route swaps; tearDown routes it back to
     * StandInServer.TMS so a handler installed by one test does not outlive it.
     */
    private static final String TMS_HOST = "testtms.terminal-config.example";
    private Context context;
    /** What the listener heard: a Date (or "no date") when finished, the error code when failed. */
    private final BlockingQueue<Object> outcome = new ArrayBlockingQueue<>(1);

    @Before
    public void setUp() throws Exception {
        // Starting and then resetting gives each test fresh TMS data and an empty request list,
        // which updateDownloadsTheConfigurationAndStoresIt asserts on.
        StandInServer.start();
        StandInServer.TMS.reset();
        context = RuntimeEnvironment.getApplication();
        // Initialisation completes asynchronously; the latch is released by
        // cemInitialisationCompleted, and the check below fails setUp if that takes longer than 10
        // s.
        CountDownLatch initialised = new CountDownLatch(1);
        CardEaseMobile.initialise(new ICardEaseMobileInitialisationListener() {
            @Override
            public void newPasswordRequired() {
                // Both password prompts get the same answer, so initialisation continues whichever
                // prompt the stored state leads to; attemptsLeft is ignored.
                CardEaseMobile.setPassword("pass", context);
            }

            @Override
            public void passwordRequired(int attemptsLeft) {
                CardEaseMobile.setPassword("pass", context);
            }

            @Override
            public void cemInitialisationCompleted(boolean success, StorageErrorCode errorCode) {
                // Counts down whether or not success is true; setUp only asserts that
                // initialisation finished.
                initialised.countDown();
            }
        }, context, "FAREPAY");
        assertTrue(initialised.await(10, SECONDS));

        // Card reader setup: test mode, the merchant's terminal, the bonded pin pad, which its
        // check found to be a Miura M010.
        Bonding.bond("Miura 123", "00:11:22:33:44:55", (in, out) -> { });
        CardEaseMobileProperties props = CardEaseMobileProperties.fetch();
        props.setLiveMode(false);
        props.setTestCardEaseTerminalId("20000101");
        props.setTestTransactionKey("TK1Q2W3E4R5T6Y7U");
        props.setPinPad("Miura 123");
        props.save();
        PointOfInteraction poi = new PointOfInteraction();
        poi.setMake("Miura");
        poi.setModel("M010");
        poi.setFirmwareName("MPI");
        poi.setFirmwareVersion("1-45");
        props.setPointOfInteraction(poi);
        props.saveSettings(false);
        ConfigurationManager.INSTANCE.setConfigurationDirty(false);
    }

    @After
    public void tearDown() throws Exception {
        StandInServer.route(TMS_HOST, StandInServer.TMS);
        CardEaseMobile.dispose();
    }

    @Test
    public void updateDownloadsTheConfigurationAndStoresIt() throws Exception {
        // After the reset in setUp no configuration has been downloaded, so an update is reported
        // as required.
        assertTrue(CardEaseMobile.getInstance().isUpdateRequired());

        // A successful update yields a Date; an error code or the "no date" marker would fail this
        // check.
        assertTrue(update(false) instanceof Date);

        // Exactly two TMS requests, in this order: the status and then the configuration.
        assertEquals(Arrays.asList("status", "config"), StandInServer.TMS.requests);
        assertFalse(CardEaseMobile.getInstance().isUpdateRequired());
        CardEaseMobileProperties props = CardEaseMobileProperties.fetch();
        assertEquals("https://test.gateway.example/generic.cex", props.getServerUrl());
        assertEquals("GBP", props.getAvailableCurrencies().get(PaymentMethod.Card).get(0).getCharCode());
        // Shows that the downloaded terminal configuration can be looked up by application
        // identifier and tag.
        assertEquals("e0f8c8", props.getTerminalConfiguration().lookupTagValue("A0000000031010", "0x9F33", false));
        assertEquals("5965117b1a01f36edadb969e1492a1ed",
                props.getFileVersions(CardEaseMobileProperties.FileCategory.Configuration).get("contact.cfg"));
    }

    /** A status that says the terminal is disabled leaves it unable to connect its pin pad. */
    @Test
    public void disabledTerminalCannotConnect() throws Exception {
        // A first, successful update stores a configuration; the disabled flag is set only
        // afterwards, so only the next status reports the terminal as disabled.
        update(false);
        StandInServer.TMS.terminalDisabled = true;

        // With forceCheck true this update still finishes with a Date: the disabled status is
        // stored, and the update does not fail.
        assertTrue(update(true) instanceof Date);

        assertFalse(CardEaseMobileProperties.fetch().isTerminalEnabled());
        try {
            // Expected to throw ConfigurationException with TerminalDisabled rather than connect,
            // so reaching fail means the stored status was ignored.
            CardEaseMobile.getInstance().connectToPinPad(null);
            fail("connected");
        } catch (ConfigurationException e) {
            assertSame(ConfigurationErrorCode.TerminalDisabled, e.getConfigurationErrorCode());
        }
    }

    /** The TMS refuses a disabled terminal its configuration: the update fails with the HTTP error. */
    @Test
    public void disabledTerminalIsRefusedItsConfiguration() throws Exception {
        update(false);
        StandInServer.TMS.terminalDisabled = true;
        CardEaseMobileProperties props = CardEaseMobileProperties.fetch();
        // A different terminal id and key mean the next update(false) must fetch a configuration
        // for this terminal, which the disabled TMS refuses.
        props.setTestCardEaseTerminalId("20000201");
        props.setTestTransactionKey("TK8I9O0P1A2S3D4F");
        props.save();

        // assertSame compares the returned code by identity with the single ConnectionErrorCode
        // constant.
        assertSame(ConnectionErrorCode.UnsuccessfulHttpRequest, update(false));
    }

    /** The status properties as TmsState takes them. */
    @Test
    public void statusStates() throws Exception {
        TmsState state = TmsState.getInstance();
        // The terminal state has three '|'-separated fields: "1|1|1" gives true, and "1|0|1", with
        // a zero middle field, gives false.
        state.parseTerminalState("1|1|1");
        assertTrue(state.isTerminalState());
        state.parseTerminalState("1|0|1");
        assertFalse(state.isTerminalState());
        // "0" counts as an application update being required and the empty string as not; "01" is
        // rejected below with ApplicationState.
        state.setApplicationUpdateRequired("0");
        assertTrue(state.isApplicationUpdateRequired());
        state.setApplicationUpdateRequired("");
        assertFalse(state.isApplicationUpdateRequired());
        // A successful update is recorded now, the maximum gap is 30 days, and the required UTC
        // 20250301090000 (yyyyMMddHHmmss, as in the status replies) is past; together these are
        // asserted as due.
        state.recordSuccessfulConfigUpdate();
        state.setMaximumDaysBetweenConfigUpdates("30");
        state.setConfigUpdateRequired("20250301090000");
        assertTrue(state.isConfigUpdateDue());
        // Only two fields, or commas instead of '|', are each rejected with TerminalState.
        for (String bad : new String[] {"1|1", "1,1,1"}) {
            try {
                state.parseTerminalState(bad);
                fail(bad);
            } catch (TmsConfigurationException e) {
                assertSame(TmsConfigurationErrorCode.TerminalState, e.getErrorCode());
            }
        }
        try {
            state.setApplicationUpdateRequired("01");
            fail("01");
        } catch (TmsConfigurationException e) {
            assertSame(TmsConfigurationErrorCode.ApplicationState, e.getErrorCode());
        }
    }

    /** A configuration without the terminal configuration a Miura pin pad needs fails the update. */
    @Test
    public void configurationWithoutTerminalConfigurationFails() throws Exception {
        // Every TMS request now gets this one status reply: an enabled terminal state and a server
        // URL, but no terminal configuration.
        StandInServer.route(TMS_HOST, exchange -> reply(exchange,
                "<CardEaseTms><Response><Property name=\"Utc\">20250301090000</Property>"
                        + "<Property name=\"ApplicationState\"></Property><Property name=\"TerminalState\">1|1|1</Property>"
                        + "<Property name=\"ConfigRequiredUtc\"></Property>"
                        + "<Property name=\"ServerUrl\">https://test.gateway.example/generic.cex</Property></Response></CardEaseTms>"));

        // Without a terminal configuration for the bonded pin pad, the update fails with
        // TerminalConfigurationFormat instead of finishing.
        assertSame(TmsConfigurationErrorCode.TerminalConfigurationFormat, update(false));
    }

    /** Runs CardEaseMobile.updateFromTms(listener, forceCheck, true) and waits for its outcome. */
    private Object update(boolean forceCheck) throws Exception {
        CardEaseMobile.getInstance().updateFromTms(new ITmsUpdateListener() {
            @Override
            public void updateFinished(Date updateTime) {
                // ArrayBlockingQueue rejects null, so a finish without a time is recorded as the
                // "no date" string.
                outcome.add(updateTime != null ? updateTime : "no date");
            }

            @Override
            public void updateFailed(CardEaseMobileErrorCode errorCode) {
                outcome.add(errorCode);
            }
        }, forceCheck, true);
        // Waits up to 30 s; null means neither callback came in time, and the assertion below
        // reports "no outcome".
        Object result = outcome.poll(30, SECONDS);
        assertNotNull("no outcome", result);
        return result;
    }

    private static void reply(HttpExchange exchange, String xml) throws IOException {
        // The body is compressed in full first, so its length is known when sendResponseHeaders is
        // called.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // nowrap true gives raw deflate with no zlib header or checksum; closing the stream
        // finishes it, so every compressed byte is in body before its size is read.
        try (DeflaterOutputStream out = new DeflaterOutputStream(body, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        exchange.sendResponseHeaders(200, body.size());
        // Closing the response body ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            body.writeTo(out);
        }
    }
}
