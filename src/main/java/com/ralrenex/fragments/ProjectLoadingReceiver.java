/*
 * Handles the sync-finished broadcast for a ProjectFragment. While the fragment is attached, it
 * stops the refresh spinner and picks a view state from the extras, the network and isEmpty. A
 * no-account reply also sets noAccount, so later empty loads show the add prompt.
 */
package com.ralrenex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralrenex.util.AppUtils;

class ProjectLoadingReceiver extends BroadcastReceiver {

    final ProjectFragment fragment;

    ProjectLoadingReceiver(ProjectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (fragment.getActivity() != null) {
            fragment.refreshLayout.setRefreshing(false);
            if  (intent.hasExtra("extra_no_account") && fragment.isEmpty) {
                fragment.setViewState(672);
                fragment.noAccount = true;
            } else if (intent.hasExtra("extra_no_account")) {
                fragment.setViewState(670);
                fragment.noAccount = true;
            } else if (AppUtils.isNetworkAvailable(fragment.getActivity()) && fragment.isEmpty) {
                if (intent.hasExtra("extra_no_items"))
                    fragment.setViewState(672);
                else
                    fragment.setViewState(674);
            } else if (fragment.isEmpty) {
                fragment.setViewState(673);
            }
        }
    }
}
