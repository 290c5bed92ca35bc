/*
 * Called by MockupView after a hotspot view is activated or deactivated.
 */
package com.ralrenex.views;

import com.ralrenex.data.entities.Hotspot;

public interface OnHotspotActivatedListener {
    public void onHotspotActivated(Hotspot hotspot);
    public void onHotspotDeactivated(Hotspot hotspot);
}
