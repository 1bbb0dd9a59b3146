// Stand-in for Google Play services (not served by a registry; a plain stand-in): its result codes.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
