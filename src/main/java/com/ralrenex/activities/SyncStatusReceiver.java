/*
 * Works on MainActivity's fields directly. It always stops the refresh spinner and may set
 * noAccount. It then picks at most one list state from noProjects, the intent's extras and the
 * network.
 */
package com.ralrenex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralrenex.util.AppUtils;

/**
 * Receives "action_loading_finished/701", the end of a project download: stops the drawer's
 * refresh spinner and, while the project list is empty, tells why in the drawer.
 */
class SyncStatusReceiver extends BroadcastReceiver {

	final MainActivity activity;

	SyncStatusReceiver(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.drawerFragment.stopRefreshing();
		// Set here and never cleared here, so a later broadcast without the extra still counts as
		// no account.
		if (intent.hasExtra("extra_no_account")) {
			activity.noAccount = true;
		}
		// With projects the list is shown as it is. Without, the message says: nothing yet (or no
		// account to download with), no connection, or a failed sync. A download that succeeded
		// keeps the loading state until the project query reloads.
		if (!activity.noProjects) {
			activity.drawerFragment.showListState(670);
		} else if (activity.noAccount || intent.hasExtra("extra_no_items")) {
			activity.drawerFragment.showListState(672);
		} else if (!AppUtils.isNetworkAvailable(activity)) {
			activity.drawerFragment.showListState(673);
		} else if (intent.hasExtra("extra_error")) {
			activity.drawerFragment.showListState(674);
		}
	}
}
