/*
 * Restarts the mockup download whenever the swipe-to-refresh gesture fires; VersionReceiver stops
 * the spinner when the download broadcast arrives.
 */
package com.ralrenex.fragments;

import android.support.v4.widget.SwipeRefreshLayout;

class RefreshListener implements SwipeRefreshLayout.OnRefreshListener{
	
	final VersionFragment fragment;
	
	RefreshListener(VersionFragment fragment){
		this.fragment = fragment;
	}


	@Override
	public void onRefresh() {
		fragment.downloadMockups();
	}

}
