package com.ralrenex.fragments;

import android.view.View;

/**
 * Runs from the empty-project message, and does not check the sample-project flag.
 */
class AddVersionClickListener implements View.OnClickListener {

    final ProjectFragment fragment;

    AddVersionClickListener(ProjectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        AddEditVersionDialog.newAddInstance(101, fragment.projectId, fragment.projectName)
            .show(fragment.getActivity().getFragmentManager(), "add_project_dialog");
    }
}
