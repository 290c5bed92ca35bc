/*
 * Forwards a tap on the empty-state message to the toolbar's add-mockup action view, found in the
 * activity window; if that view is absent, the tap does nothing.
 */
package com.ralrenex.fragments;

import android.view.View;

import com.ralrenex.R;

class AddMockupClickListener implements View.OnClickListener {
	
	final VersionFragment fragment;
	
	AddMockupClickListener(VersionFragment fragment){
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		if (fragment.getActivity().getWindow().getDecorView()
				.findViewById(R.id.action_add_mockup) != null) {
			fragment.getActivity().getWindow().getDecorView()
					.findViewById(R.id.action_add_mockup).performClick();
		}
	}

}
