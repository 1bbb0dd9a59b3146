// Stand-in for the Fabric SDK start-up call of a crash-reporting service (io.fabric.sdk.android).
// A plain stand-in: it starts nothing and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
