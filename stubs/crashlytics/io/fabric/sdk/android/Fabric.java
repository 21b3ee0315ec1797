package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the crash-reporting start-up, which no registry here serves: it keeps the kits it
 * is started with and sends nothing anywhere.
 */
public class Fabric {
    private static Fabric instance;
    private final List<Crashlytics> kits;

    private Fabric(List<Crashlytics> kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Crashlytics... kits) {
        instance = new Fabric(Arrays.asList(kits));
        return instance;
    }
}
