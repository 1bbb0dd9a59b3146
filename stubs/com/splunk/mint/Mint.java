// Stand-in for the Splunk Mint crash-reporting SDK (not served by a registry; a plain stand-in that does nothing).
package com.splunk.mint;

import android.content.Context;

public final class Mint {
    private Mint() {
    }

    public static void disableNetworkMonitoring() {
    }

    public static void initAndStartSession(Context context, String apiKey) {
    }

    public static void addExtraData(String key, String value) {
    }
}
