/*
 * Starts the contextual selection mode from the activity toolbar on the first long press and
 * checks the pressed item; the mode is stored on the fragment, which makes ItemClickListener
 * toggle items instead of opening them.
 */
package com.ralrenex.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.ralrenex.activities.DrawerBaseActivity;

class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
	
	final VersionFragment fragment;
	
	ItemLongClickListener(VersionFragment fragment){
		this.fragment = fragment;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		boolean longClickProcessed = false;
		if (fragment.actionMode == null) {
			// Start the contextual action mode
			fragment.actionMode = ((DrawerBaseActivity) fragment.getActivity()).getToolbar()
					.startActionMode(new MockupActionModeCallback(fragment));
			longClickProcessed = true;
			fragment.adapter.toggleChecked(id);
		}
		// Returns false while a mode is already running, so that long press is not consumed.
		return longClickProcessed;
	}
	
}
