// Stand-in for the Crashlytics kit of a crash-reporting service (com.crashlytics.android).
// A plain stand-in: it records and reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
