/*
 * Pager listener that, when a page is selected, updates the spinner's mockup name for that
 * position and selects that page's mockup by id in the container; scroll events are ignored.
 */
package com.ralrenex.fragments;

import android.support.v4.view.ViewPager;

class MockupPageChangeListener implements ViewPager.OnPageChangeListener {
	final MockupsContainerFragment fragment;

	MockupPageChangeListener(MockupsContainerFragment mockupsContainerFragment) {
		fragment = mockupsContainerFragment;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int pos, float positionPart, int offset) {
	}

	@Override
	public void onPageSelected(int pos) {
		fragment.spinnerAdapter.setMockupName(pos, fragment.pagerAdapter.getMockupName(pos));
		fragment.selectMockup(fragment.pagerAdapter.getMockup(pos).id);
	}
}
