package com.ralrenex.util;

import android.widget.ScrollView;

/**
 * Public face of AutoScroller2 for the views and fragments that scroll a ScrollView while a touch
 * or a drag nears its top or bottom edge. Every y is in window coordinates, as AutoScroller2
 * compares it with the ScrollView's window position.
 */
public class AutoScroller {

	private final AutoScroller2 scroller;

	public AutoScroller(ScrollView scrollView) {
		scroller = new AutoScroller2(scrollView);
	}

	public void startAutoScroll(int y) {
		scroller.start(y);
	}

	public void updateAutoScroll(int y) {
		scroller.setTargetY(y);
	}

	public void stopAutoScroll() {
		scroller.stop();
	}

	public void onTouchDown(int y) {
		scroller.start(y);
	}

	public void onTouchMove(int y) {
		scroller.setTargetY(y);
	}

	public void onTouchUp() {
		scroller.stop();
	}

	/**
	 * Called when a drag enters the view. Nothing is drawn; the view scrolls while the drag stays
	 * near an edge.
	 */
	public void showIndicatorAt(int y) {
		scroller.start(y);
	}

	public void moveIndicatorTo(int y) {
		scroller.setTargetY(y);
	}

	public void hideIndicator() {
		scroller.stop();
	}
}
