/*
 * Opens the tapped version: it reads the Item at the tapped position from the grid's
 * VersionGridAdapter and hands it to ProjectFragment.openVersion, which asks MainActivity to show
 * it.
 */
package com.ralrenex.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.ralrenex.data.adapters.VersionGridAdapter;

class ProjectItemClickListener implements AdapterView.OnItemClickListener {

    final ProjectFragment fragment;

    ProjectItemClickListener(ProjectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        fragment.openVersion(((VersionGridAdapter) parent.getAdapter()).getVersion(position));
    }
}
