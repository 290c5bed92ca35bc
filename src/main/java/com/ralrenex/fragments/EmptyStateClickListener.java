/*
 * On tap, restarts the mockup download for the fragment's version and switches the fragment to its
 * progress-bar view state.
 */
package com.ralrenex.fragments;

import android.view.View;

class EmptyStateClickListener implements View.OnClickListener{
	
	final VersionFragment fragment;
	
	EmptyStateClickListener(VersionFragment fragment){
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.downloadMockups();
		fragment.setViewState(671);
	}

}
