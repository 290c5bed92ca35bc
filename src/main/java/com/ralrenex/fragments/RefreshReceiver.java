/*
 * Broadcast receiver that rechecks account expiration in the dialog on each broadcast, but only
 * while the dialog is still attached to an activity.
 */
package com.ralrenex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class RefreshReceiver extends BroadcastReceiver {
    final AccountExpiredDialog fragment;

    RefreshReceiver(AccountExpiredDialog accountExpiredDialog) {
        fragment = accountExpiredDialog;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (fragment.getActivity() != null) {
            fragment.checkExpiration();
        }
    }
}
