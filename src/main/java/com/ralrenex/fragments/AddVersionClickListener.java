package com.ralrenex.fragments;

import android.view.View;

import com.ralrenex.R;

/**
 * Runs from the empty-project message: the toolbar's add action, with its sample-project check,
 * unless the permissions hide it.
 */
class AddVersionClickListener implements View.OnClickListener {

    final ProjectFragment fragment;

    AddVersionClickListener(ProjectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.menu.findItem(R.id.action_add_version).isVisible())
            fragment.onOptionsItemSelected(fragment.menu.findItem(R.id.action_add_version));
    }
}
