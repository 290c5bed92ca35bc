package com.ralrenex.fragments;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ralrenex.R;
import com.ralrenex.util.AppUtils;

/**
 * Drives multi-select removal. The fragment's actionMode field is the only marker of selection
 * mode, so it must be cleared when the mode ends.
 */
class MockupActionModeCallback implements ActionMode.Callback {
	
	final VersionFragment fragment;
	
	MockupActionModeCallback(VersionFragment fragment){
		this.fragment = fragment;
	}

	// Called when the action mode is created; startActionMode() was called
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Inflate a menu resource providing context menu items
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.mockups_context, menu);
		// Switched on here and off in onDestroyActionMode; keep the two calls paired.
		AppUtils.setStatusBarStyle(fragment.getActivity(), true);
		return true;
	}

	// Called each time the action mode is shown. Always called after
	// onCreateActionMode, but
	// may be called multiple times if the mode is invalidated.
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return true;
	}

	// Called when the user selects a contextual menu item
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean actionProcessed = false;
		switch (item.getItemId()) {
		case R.id.action_remove_mockup:
			// Get all currently checked mockups and remove them
			fragment.removeMockups(fragment.adapter.getCheckedMockups());
			// finish() leads to onDestroyActionMode, which clears the checks. The checked mockups
			// must therefore be read before this call.
			fragment.actionMode.finish();
			actionProcessed = true;
			break;
		default:

			break;
		}
		return actionProcessed;
	}

	// Called when the user exits the action mode
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		fragment.actionMode = null;
		fragment.adapter.clearChecked();
		AppUtils.setStatusBarStyle(fragment.getActivity(), false);
	}
	
}
