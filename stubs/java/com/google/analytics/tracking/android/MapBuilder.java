/*
 * Stand-in for MapBuilder of the Google Analytics SDK for Android v3 (not served by any registry
 * here). The built hit goes to the stand-in EasyTracker, which sends nothing.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder();
    }

    public Map<String, String> build() {
        // Always empty: the event arguments are ignored, unlike the SDK's builder.
        return new HashMap<String, String>();
    }
}
