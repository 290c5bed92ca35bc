/*
 * Stand-in for the Facebook SDK's app-events logger (com.facebook.AppEventsLogger). It logs and
 * sends nothing.
 */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
    /**
     * Does nothing in this stub, unlike the Facebook SDK, which logs an app activation.
     */
    public static void activateApp(Context context, String applicationId) {
    }
}
