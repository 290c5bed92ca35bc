/*
 * Starts a background sync from the account-expired dialog's activity when a button with this
 * listener is pressed; the button index is ignored.
 */
package com.ralrenex.fragments;

import android.content.DialogInterface;

import com.ralrenex.data.sync.NetworkUtilities;

class SyncDialogClickListener implements DialogInterface.OnClickListener{
	
	final AccountExpiredDialog fragment;
	
	SyncDialogClickListener(AccountExpiredDialog fragment){
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		NetworkUtilities.startBackgroundSync(fragment.getActivity());
	}

}
