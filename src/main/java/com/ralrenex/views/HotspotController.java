/*
 * Turns a hotspot on or off by id; MockupView implements it.
 */
package com.ralrenex.views;

public interface HotspotController {
	void activateHotspot(int id);
	void deactivateHotspot(int id);
}
