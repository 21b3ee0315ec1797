package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for the crash-reporting start-up, which no registry here serves: it starts nothing and
 * sends nothing anywhere.
 */
public class Fabric {

    public static void with(Context context, Crashlytics... kits) {
    }
}
