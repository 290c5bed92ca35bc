/*
 * Stand-in for Fabric (io.fabric.sdk.android), the crash-report service's loader. It starts
 * nothing and sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * Does nothing here; the real Fabric.with starts the given kits.
     */
    public static void with(Context context, Object... kits) {
    }
}
