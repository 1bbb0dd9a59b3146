package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

import standin.devices.HaleTpdPrinter;
import standin.devices.MiuraPinPad;
import standin.server.StandInServer;
import uk.co.syravex.uitoolkit.db.DatabaseManager;

/**
 * The host's part of a run of the app: the stand-in server up (fresh data), and the stand-in
 * devices bonded as on a merchant's phone: a Miura PIN pad, a Star printer and a HALE TPD printer.
 * <p/>
 * Tests that use it run with {@code @Config(shadows = Bonding.Sockets.class)}, call {@link #start()}
 * before they start an activity and {@link #stop()} after.
 */
public final class AppHost {
    public static final String PIN_PAD_NAME = "Miura 123";
    public static final String PIN_PAD_MAC = "00:11:22:33:44:55";
    public static final String STAR_PRINTER_NAME = "Star Micronics";
    public static final String STAR_PRINTER_MAC = "00:12:F3:00:00:01";
    public static final String HALE_PRINTER_NAME = "HALE TPD01";
    public static final String HALE_PRINTER_MAC = "00:0A:3F:00:00:02";

    public static MiuraPinPad pinPad;
    public static HaleTpdPrinter halePrinter;

    private AppHost() {
    }

    public static void start() throws IOException {
        // The merchant has granted what MainActivity asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        StandInServer.start();
        StandInServer.PORTAL.reset();
        StandInServer.GATEWAY.reset();
        StandInServer.TMS.reset();
        pinPad = new MiuraPinPad("17010123");
        halePrinter = new HaleTpdPrinter();
        Bonding.bond(PIN_PAD_NAME, PIN_PAD_MAC, pinPad::serves);
        // What the app sends a Star printer is kept by the StarIO stand-in (StarIOPort.written).
        Bonding.bond(STAR_PRINTER_NAME, STAR_PRINTER_MAC, AppHost::drain);
        Bonding.bond(HALE_PRINTER_NAME, HALE_PRINTER_MAC, halePrinter::serve);
    }

    /**
     * The app keeps its database helper, and the support library its LocalBroadcastManager (which
     * hands receivers its application), in static singletons: the next test's app gets its own.
     */
    public static void stop() throws ReflectiveOperationException {
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    private static void drain(InputStream fromHost, OutputStream toHost) throws IOException {
        while (fromHost.read() >= 0) {
            // kept by the StarIO stand-in
        }
    }
}
