/*
 * Handles grid taps: outside selection mode a tap opens the mockup with the passed row id, and
 * while an action mode is active it toggles that item's check instead.
 */
package com.ralrenex.fragments;

import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener{
	
	final VersionFragment fragment;
	
	ItemClickListener(VersionFragment fragment){
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (fragment.actionMode == null) {
			fragment.openMockup((int) id);
		} else {
			fragment.adapter.toggleChecked(id);
		}
	}

}
