/*
 * Handles the "cancel" choice of the logout confirmation by cancelling the dialog, so nothing is
 * signed out.
 */
package com.ralrenex.fragments;

import android.content.DialogInterface;

class LogoutNegativeClickListener implements DialogInterface.OnClickListener {
  final LogoutConfirmDialog dialog;

  LogoutNegativeClickListener(LogoutConfirmDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    // User canceled the dialog
    dialogInterface.cancel();
  }
}
