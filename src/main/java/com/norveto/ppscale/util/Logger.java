/*
 * Writes debug and error lines under the PPScale tag only while enabled is true; otherwise every
 * call is dropped.
 */
package com.norveto.ppscale.util;

import android.util.Log;

/**
 * The SDK's log, off unless PPScale.setDebug(true).
 */
public class Logger {
    public static boolean enabled = false;
    private static final String TAG = "PPScale";

    public static void d(String msg) {
        if (enabled) Log.d(TAG, msg);
    }

    public static void e(String msg) {
        if (enabled) Log.e(TAG, msg);
    }
}
