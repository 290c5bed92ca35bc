/*
 * Pull-to-refresh handler that restarts the project's sync; ProjectLoadingReceiver stops the
 * spinner when the broadcast arrives.
 */
package com.ralrenex.fragments;

import android.support.v4.widget.SwipeRefreshLayout;

class ProjectRefreshListener
    implements SwipeRefreshLayout.OnRefreshListener {

    final ProjectFragment fragment;

    ProjectRefreshListener(ProjectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment.startSyncService();
    }
}
