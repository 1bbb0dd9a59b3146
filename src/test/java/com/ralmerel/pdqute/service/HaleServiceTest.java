/*
 * Binds HaleService in-process and collects every local broadcast on ACTION_BTDEVICE_EVENT as a
 * "type value" string, keeping trip events also as their parcelable value. Devices are bonded
 * through Bonding with one handler per address. The print test bonds a Headset next to
 * HaleTpdPrinter, connects, prints two lines, waits for the trip the printer holds and then
 * disconnects. The second test bonds only HALE FDS01 and expects a single no_device_found report.
 */
package com.ralmerel.pdqute.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import at.hale.toolkit.Trip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.devices.HaleTpdPrinter;
import standin.host.Bonding;
import standin.host.Waiting;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bonding.Sockets.class)
public class HaleServiceTest {
    /**
     * The trip record the printer is loaded with; the relayed trip must equal new Trip(TRIP), so
     * Trip's equality decides the comparison.
     */
    private static final String TRIP = "17;20240506120000;20240506123456;12000;12345;10.0;12.34;1.50;00000;";

    /**
     * Copy-on-write lists let the receiver add entries while the test thread polls them through
     * Waiting.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private final List<Object> mTrips = new CopyOnWriteArrayList<>();
    private HaleService mService;

    @Before
    public void bindService() {
        Context context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The value is read with get(), so any extra type, a String or a Parcelable,
                // becomes its toString in the event text, such as "status FOR_HIRE".
                mEvents.add(intent.getStringExtra(HaleService.EVENT_TYPE) + " "
                        + intent.getExtras().get(HaleService.EVENT_VALUE));
                if ("trip".equals(intent.getStringExtra(HaleService.EVENT_TYPE)))
                    mTrips.add(intent.getParcelableExtra(HaleService.EVENT_VALUE));
            }
        }, new IntentFilter(HaleService.ACTION_BTDEVICE_EVENT));
        // Casting the onBind result to HaleServiceBinder yields the service object itself, so its
        // methods are called directly without a ServiceConnection.
        mService = ((HaleService.HaleServiceBinder) Robolectric.buildService(HaleService.class).create().get()
                .onBind(new Intent(context, HaleService.class))).getService();
    }

    @Test
    public void printsOnTheBondedHalePrinterAndRelaysItsTrip() throws Exception {
        HaleTpdPrinter printer = new HaleTpdPrinter();
        printer.storeTrip(TRIP);
        // The Headset's handler answers nothing; the printout reaching printer shows the service
        // connected to HALE TPD01 instead.
        Bonding.bond("Headset", "00:0A:3F:00:00:01", (fromHost, toHost) -> { });
        Bonding.bond("HALE TPD01", "00:0A:3F:00:00:02", printer::serve);

        mService.connectDevice();
        Waiting.until("connection", () -> mEvents.contains("connection_status connected"));
        mService.print(Arrays.asList("PDQute", "Total 12.34"));
        Waiting.until("print job", () -> mEvents.contains("print finished"));
        // Each line ends in "\n" and four more newlines follow, as the final assertion spells out;
        // waiting on that ending makes sure the whole job arrived.
        Waiting.until("printout", () -> printer.printed().endsWith("\n\n\n\n"));
        Waiting.until("trip", () -> !mTrips.isEmpty());
        mService.disconnectDevice();
        Waiting.until("disconnection", () -> mEvents.contains("connection_status disconnected"));

        assertEquals("PDQute\nTotal 12.34\n\n\n\n", printer.printed());
        assertEquals(Arrays.asList(new Trip(TRIP)), mTrips);
        // The FOR_HIRE status is checked only for presence, not order, with the event list as the
        // failure message.
        assertTrue(mEvents.toString(), mEvents.contains("status FOR_HIRE"));
    }

    @Test
    public void reportsWhenNoHalePrinterIsBonded() throws Exception {
        Bonding.bond("HALE FDS01", "00:0A:3F:00:00:03", (fromHost, toHost) -> { });

        mService.connectDevice();
        Waiting.until("report", () -> !mEvents.isEmpty());

        // Exactly one event: after the report, no connection status follows.
        assertEquals(Arrays.asList("connection_status no_device_found"), mEvents);
    }
}
