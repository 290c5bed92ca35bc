/*
 * Click handler on the no-connection message that restarts the sync and switches the fragment back
 * to its progress state.
 */
package com.ralrenex.fragments;

import android.view.View;

class RetryClickListener implements View.OnClickListener {

    final ProjectFragment fragment;

    RetryClickListener(ProjectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.startSyncService();
        fragment.setViewState(671);
    }
}
