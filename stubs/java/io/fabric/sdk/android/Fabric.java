/*
 * Stand-in for io.fabric.sdk.android.Fabric, which no registry serves. The app starts crash
 * reporting with Fabric.with(context, new Crashlytics()); that service is not rebuilt, so this only
 * writes to the log.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    /**
     * Returns void and ignores both arguments; Fabric.with returns the Fabric instance.
     */
    public static void with(Context context, Crashlytics crashlytics) {
        Log.i("Fabric", "Crash reporting stand-in started: errors are written to the log only");
    }
}
