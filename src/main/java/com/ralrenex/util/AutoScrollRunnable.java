/*
 * Runs as a self-reposting Runnable. start stores the target and posts it; run calls adjustScroll
 * and posts itself again every 10 ms; stop clears the flag and removes the post. setTargetY only
 * changes the stored y, which the next tick reads. run executes on the view's thread through
 * postDelayed.
 */
package com.ralrenex.util;

import android.widget.ScrollView;

import java.lang.ref.WeakReference;

/**
 * Scrolls a ScrollView step by step while a tracked y position stays near its top or bottom edge.
 * It holds the view only weakly, so the scroller does not keep the view alive.
 */
final class AutoScrollRunnable implements Runnable {
	/** The target y position */
	private int targetY;

	/** The running state */
	private boolean running;

	/** The scroll view */
	private final WeakReference<ScrollView> scrollView;

	/**
	 * Instantiates a new auto scroller.
	 *
	 * @param scrollView
	 *            scroll view
	 */
	public AutoScrollRunnable(ScrollView scrollView) {
		this.scrollView = new WeakReference<ScrollView>(scrollView);
	}

	/**
	 * Starts auto scrolling.
	 *
	 * @param targetY
	 *            y position
	 */
	public void start(int targetY) {
		this.targetY = targetY;
		// Set before posting, because run() does nothing unless running is true.
		running = true;
		ScrollView scrollView = this.scrollView.get();
		if (scrollView != null) {
			// Each call to start adds another post; stop's removeCallbacks removes every pending
			// post of this runnable at once.
			scrollView.postDelayed(this, 10);
		}
	}

	/**
	 * Stops auto scrolling.
	 */
	public void stop() {
		running = false;
		ScrollView scrollView = this.scrollView.get();
		if (scrollView != null) {
			// Removes the pending step so that no further scrolling happens once stop() returns.
			scrollView.removeCallbacks(this);
		}
	}

	/**
	 * Update target y.
	 *
	 * @param targetY
	 *            the new value
	 */
	public void setTargetY(int targetY) {
		// Read on the next 10 ms tick, so this can be called freely while scrolling.
		this.targetY = targetY;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		ScrollView scrollView = this.scrollView.get();
		if (scrollView == null || !running) {
			return;
		}

		adjustScroll(scrollView, targetY);
		// Reposts itself, repeating every 10 ms until stop() is called or the view is collected.
		scrollView.postDelayed(this, 10);
	}

	/**
	 * Adjust scroll.
	 *
	 * @param y view y position
	 */
	private void adjustScroll(ScrollView scrollView, int y) {
		// targetY is compared in window coordinates, so callers must pass a window y.
		int windowY = AppUtils.getWindowY(scrollView);
		// The window y of the view's bottom edge. Example: a view at window y 100 that is 800 px
		// tall gives 900, and y 850 then gives diffBottom 50 and a downward scroll of 30 px per
		// tick.
		int maxY = windowY + scrollView.getHeight();
		int scrollThreshold = 200;
		// Goes negative when y is above the view, which pushes the speed past the 40 px of the
		// edge itself.
		int diffTop = y - windowY;
		int diffBottom = maxY - y;
		double coefficient = 0.2;

		if (diffTop < scrollThreshold) {
			// Speed grows the closer y is to the edge. For example, y 50 px below the top gives
			// diffTop 150 and a scroll of (200-150)*0.2 = 10 px per tick. At the edge itself the
			// scroll is 40 px.
			int scroll = (int) ((scrollThreshold - diffTop) * coefficient);
			// A negative scrollBy moves toward the top, and ScrollView clamps it, so scrolling
			// stops at 0.
			scrollView.scrollBy(0, -scroll);
		}

		// A view shorter than 400 px can trigger both branches in the same tick.
		if (diffBottom < scrollThreshold) {
			// The cast truncates: diffBottom 197 gives 0.6 and so no scroll; scrolling starts at
			// 195, which gives 1 px.
			int scroll = (int) ((scrollThreshold - diffBottom) * coefficient);
			scrollView.scrollBy(0, scroll);
		}
	}
}
