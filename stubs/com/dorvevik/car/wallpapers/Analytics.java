/*
 * Stand-in for the analytics service, which cannot be had here: it writes each event to the log.
 */
package com.dorvevik.car.wallpapers;

import android.util.Log;

/**
 * Reports events to the analytics service (here: the log, tag "Analytics").
 */
public final class Analytics {

    static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }

    public static void trackEvent(String category, String action) {
        Log.i(TAG, category + " / " + action);
    }
}
