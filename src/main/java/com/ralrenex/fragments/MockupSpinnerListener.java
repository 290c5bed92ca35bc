/*
 * Spinner listener that maps the selected position to a mode id through the spinner adapter and
 * sets that mode on the mockups container; clearing the selection does nothing.
 */
package com.ralrenex.fragments;

import android.view.View;
import android.widget.AdapterView;

class MockupSpinnerListener implements AdapterView.OnItemSelectedListener {
	final MockupsContainerFragment fragment;

	MockupSpinnerListener(MockupsContainerFragment mockupsContainerFragment) {
		fragment = mockupsContainerFragment;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		fragment.setMode(fragment.spinnerAdapter.getModeId(position));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
