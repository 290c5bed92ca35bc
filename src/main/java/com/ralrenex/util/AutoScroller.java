/*
 * Wraps one AutoScrollRunnable for one ScrollView and passes start, update and stop through
 * unchanged. start begins the 10 ms ticks, update moves the target without restarting them, and
 * stop ends them.
 */
package com.ralrenex.util;

import android.widget.ScrollView;

/**
 * Public face of AutoScrollRunnable for the views and fragments that scroll a ScrollView while a
 * touch or a drag nears its top or bottom edge. Every y is in window coordinates, as
 * AutoScrollRunnable compares it with the ScrollView's window position.
 */
public class AutoScroller {

	private final AutoScrollRunnable scroller;

	public AutoScroller(ScrollView scrollView) {
		scroller = new AutoScrollRunnable(scrollView);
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
}
