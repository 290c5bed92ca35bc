/*
 * Touch listener for the edit fragment's overlay. When a hotspot is selected and a touch lands
 * outside the view holding it (the scroll container for the slider), it deactivates that hotspot
 * and consumes the touch; otherwise it passes the touch on.
 */
package com.ralrenex.fragments;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ralrenex.util.AppUtils;

class HotspotOutsideTouchListener implements View.OnTouchListener {
	final HotspotEditFragment fragment;

	HotspotOutsideTouchListener(HotspotEditFragment hotspotEditFragment) {
		fragment = hotspotEditFragment;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (fragment.selectedHotspot != null) {
			FrameLayout mockupView = fragment.getMockupView(fragment.selectedHotspot.partOf);
			if (mockupView.equals(fragment.slider)) {
				mockupView = fragment.sliderContainer;
			}
			if (!AppUtils.isTouchInside(mockupView, event)) {
				fragment.getMockupView(fragment.selectedHotspot.partOf)
						.deactivateHotspot(fragment.selectedHotspot.id);
				return true;
			}
		}

		return false;
	}
}
