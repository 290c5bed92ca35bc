package com.ralrenex.fragments;

import android.support.v4.view.do_;

import com.ralrenex.data.entities.Mockup;

/**
 * Only the single-int callback acts; the other two are empty.
 */
class MockupPageChangeListener implements do_ {
	final MockupsContainerFragment fragment;

	MockupPageChangeListener(MockupsContainerFragment mockupsContainerFragment) {
		fragment = mockupsContainerFragment;
	}

	@Override
	public void b(int state) {
	}

	@Override
	public void a(int pos, float positionPart, int offset) {
	}

	/**
	 * Updates the spinner with the page detail at pos, then selects the mockup at that position by
	 * id.
	 */
	@Override
	public void a(int pos) {
		fragment.spinnerAdapter.setPage(pos, fragment.pagerAdapter.getPageDetail(pos));
		Mockup newMockup = fragment.pagerAdapter.getMockup(pos);
		fragment.selectMockup(newMockup.id);
	}
}
