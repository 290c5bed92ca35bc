/*
 * Stand-in for EasyTracker of the Google Analytics SDK for Android v3 (not served by any registry
 * here). It sends nothing: every call is a no-op.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();

    public static EasyTracker getInstance(Context context) {
        return INSTANCE;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }

    /**
     * The hit is dropped here; the real tracker queues and sends it.
     */
    public void send(Map<String, String> params) {
    }
}
