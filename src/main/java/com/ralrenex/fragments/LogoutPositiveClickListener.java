/*
 * Performs the logout confirmed in the dialog by calling signOut on the host activity.
 */
package com.ralrenex.fragments;

import android.content.DialogInterface;

import com.ralrenex.activities.PrefsActivity;

class LogoutPositiveClickListener implements DialogInterface.OnClickListener {
  final LogoutConfirmDialog dialog;

  LogoutPositiveClickListener(LogoutConfirmDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    ((PrefsActivity) dialog.getActivity()).signOut();
  }
}
