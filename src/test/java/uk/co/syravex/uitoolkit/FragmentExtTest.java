/*
 * Checks that a FragmentExt subclass receives the extras of a broadcast it registered for once it
 * is resumed. Listening registers for the action in onResume and keeps every extras Bundle it is
 * given. The test adds it to an already resumed activity, sends one broadcast, runs the main
 * looper, and expects exactly one delivery carrying the extra.
 */
package uk.co.syravex.uitoolkit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The toolkit's fragment hands the extras of the broadcast it registered for to onReceiveBroadcast. */
@RunWith(RobolectricTestRunner.class)
public class FragmentExtTest {

    public static class Listening extends FragmentExt {
        final List<Bundle> heard = new ArrayList<>();

        @Override
        public void onResume() {
            super.onResume();
            // Registration runs in onResume, so it happens only once the fragment reaches resumed,
            // which commitNow on a resumed activity brings about.
            registerReceiver("uitoolkit.test.EVENT");
        }

        @Override
        public void onReceiveBroadcast(Bundle extras) {
            heard.add(extras);
        }
    }

    @Test
    public void aResumedFragmentHearsTheBroadcastItRegisteredFor() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Listening fragment = new Listening();
        // commitNow adds the fragment synchronously, so it is resumed and registered before the
        // broadcast below is sent.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "listening").commitNow();

        host.sendBroadcast(new Intent("uitoolkit.test.EVENT").putExtra("count", 3));
        // Delivery is posted to the main looper, so the fragment hears nothing until the looper is
        // idled here.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one delivery: the single broadcast reached the receiver once.
        assertEquals(1, fragment.heard.size());
        assertEquals(3, fragment.heard.get(0).getInt("count"));
    }
}
