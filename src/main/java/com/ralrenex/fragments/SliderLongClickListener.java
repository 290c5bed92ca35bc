/*
 * Long-press listener set on the slider part by the hotspot edit fragment; it asks that fragment
 * to create a hotspot at the pressed position on the source view.
 */
package com.ralrenex.fragments;

import com.ralrenex.views.LongPressListener;
import com.ralrenex.views.MockupView;

class SliderLongClickListener implements LongPressListener {
	final HotspotEditFragment fragment;

	SliderLongClickListener(HotspotEditFragment hotspotEditFragment) {
		fragment = hotspotEditFragment;
	}

	@Override
	public void onLongPressAt(MockupView source, float x, float y) {
		fragment.createHotspot(source, x, y);
	}
}
