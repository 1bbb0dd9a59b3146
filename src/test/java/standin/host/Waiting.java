package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Waits for what stand-in devices and the app's background threads do, running the main looper
 * meanwhile (Robolectric's is paused) with its clock going along, so that callbacks posted to the
 * main thread, delayed ones too, arrive.
 */
public final class Waiting {
    private static final long TIMEOUT_MS = 15_000;
    private static final Duration STEP = Duration.ofMillis(10);

    private Waiting() {
    }

    /**
     * @throws AssertionError if the condition does not hold within 15 s
     */
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(STEP);
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(STEP.toMillis());
        }
    }
}
