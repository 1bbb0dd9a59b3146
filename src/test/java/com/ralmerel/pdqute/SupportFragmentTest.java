/*
 * Checks the support tab for two merchants: the contacts list built from the portal's branding,
 * and the device setup list, which is empty for the shops account and has three entries for the
 * mobile one. Contact taps are read back as the Intent MainActivity last started. Device taps
 * either start a setup activity or open SetupActivity, whose video list then starts VideoActivity.
 * AppHost runs around each test, and StartApp closes the activities it opened.
 */
package com.ralmerel.pdqute;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.VideoView;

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

/** Job 5: the support tab's contacts, and a mobile merchant's device setup list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bonding.Sockets.class)
public class SupportFragmentTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        StartApp.closeAll();
        AppHost.stop();
    }

    /** The portal's branding gives the contacts: phone, e-mail and web, each opening its app. */
    @Test
    public void contactRowsOpenPhoneEmailAndWeb() throws Exception {
        MainActivity main = LoggedIn.as("shops@merchant.example", "Shops1234");
        SupportFragment support = LoggedIn.tab(main, R.id.supportBarButton, SupportFragment.class);
        ListView contacts = (ListView) support.getView().findViewById(R.id.supportListView);
        assertEquals(3, contacts.getCount());
        // The shops account has no device setup entries at all.
        assertEquals(0, ((ListView) support.getView().findViewById(R.id.setupDeviceListView)).getCount());

        Intent phone = tap(main, contacts, 0);
        assertEquals(Intent.ACTION_DIAL, phone.getAction());
        assertEquals("tel:01000000001", phone.getDataString());

        // The e-mail row's started intent carries the SENDTO intent in EXTRA_INTENT, as a chooser
        // intent does, so the inner one is the one checked.
        Intent email = tap(main, contacts, 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:support@helpdesk.example", email.getDataString());

        Intent web = tap(main, contacts, 2);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://support.helpdesk.example", web.getDataString());
    }

    /** Card reader setup, printer setup and the tutorial videos, the last one played. */
    @Test
    public void mobileDeviceListOpensTheSetupScreensAndTheTutorial() throws Exception {
        MainActivity main = LoggedIn.as("mobile@merchant.example", "Mobile1234");
        SupportFragment support = LoggedIn.tab(main, R.id.supportBarButton, SupportFragment.class);
        ListView devices = (ListView) support.getView().findViewById(R.id.setupDeviceListView);
        assertEquals(3, devices.getCount());

        // Device rows are clicked as views rather than through performItemClick as contacts are,
        // so the handler exercised is the one on the row view.
        devices.getAdapter().getView(0, null, devices).performClick();
        // getNextStartedActivity takes each intent off the queue, so the second check sees the
        // printer setup intent and not the card reader one again.
        assertEquals(CardReaderSetupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        devices.getAdapter().getView(1, null, devices).performClick();
        assertEquals(PrinterSetupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        devices.getAdapter().getView(2, null, devices).performClick();
        // Unlike the two setup screens, SetupActivity is actually brought up through
        // StartApp.next, because its video list has to load.
        SetupActivity setup = (SetupActivity) StartApp.next(SetupActivity.class);
        ListView videos = (ListView) setup.findViewById(R.id.setupVideosListView);
        // The videos arrive asynchronously; once there are two, item 1, the second video, is
        // clicked with position and id both 1.
        Waiting.until("the tutorial videos", () -> videos.getCount() == 2);
        videos.performItemClick(videos.getAdapter().getView(1, null, videos), 1, 1);
        VideoActivity video = (VideoActivity) StartApp.next(VideoActivity.class);
        assertEquals("https://api.vendor.example/videos/taking_a_payment.mp4",
                shadowOf((VideoView) video.findViewById(R.id.videoPlayer)).getVideoURIString());
    }

    private static Intent tap(MainActivity main, ListView list, int position) {
        // The position doubles as the item id, and the row view is built fresh for the click.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(main).getNextStartedActivity();
    }
}
