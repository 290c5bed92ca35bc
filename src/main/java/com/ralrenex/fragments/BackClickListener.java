/*
 * Click listener that calls back-press handling on the activity hosting the given mockups
 * container fragment.
 */
package com.ralrenex.fragments;

import android.view.View;

class BackClickListener implements View.OnClickListener {
	final MockupsContainerFragment fragment;

	BackClickListener(MockupsContainerFragment mockupsContainerFragment) {
		fragment = mockupsContainerFragment;
	}

	@Override
	public void onClick(View v) {
		fragment.getActivity().onBackPressed();
	}
}
