/*
 * Closes the rename dialog when its cancel button is tapped, leaving the name unchanged.
 */
package com.ralrenex.fragments;

import android.view.View;

class DismissDialogClickListener implements View.OnClickListener {
  final EditMockupNameDialog dialog;

  DismissDialogClickListener(EditMockupNameDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View view) {
    dialog.dismiss();
  }
}
