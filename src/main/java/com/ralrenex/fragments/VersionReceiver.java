/*
 * Stops the refresh spinner when the download broadcast arrives and, while the grid is empty,
 * picks the message to show from the broadcast extras and the network state.
 */
package com.ralrenex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralrenex.util.AppUtils;

class VersionReceiver extends BroadcastReceiver {
	
	final VersionFragment fragment;
	
	VersionReceiver(VersionFragment fragment){
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Does nothing once the fragment has no activity, because the network check needs one.
		if (fragment.getActivity() != null) {
			fragment.refreshLayout.setRefreshing(false);
			// A no-account broadcast also sets accountMissing, which later makes an empty mockup
			// load show the message instead of the progress bar.
			if (intent.hasExtra("extra_no_account") && fragment.isEmpty){
				fragment.setViewState(672);
				fragment.accountMissing = true;
			}
			else if (intent.hasExtra("extra_no_account")){
				fragment.setViewState(670);
				fragment.accountMissing = true;
			}
			else if (AppUtils.isNetworkAvailable(fragment.getActivity())
					&& fragment.isEmpty) {
				if (intent.hasExtra("extra_no_items")) {
					fragment.setViewState(672);
				} else {
					fragment.setViewState(674);
				}
			} else if (fragment.isEmpty) {
				fragment.setViewState(673);
			}
		}
	}

}
