/*
 * Stand-in for com.crashlytics.android.Crashlytics, which no registry serves. Crash reporting is a
 * service that is not rebuilt, so this only writes to the log. Members are the ones the app calls.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    /**
     * Crashlytics keeps this message only for crash reports; this stub writes it to logcat.
     */
    public static void log(String message) {
        Log.i(TAG, message);
    }
}
