/*
 * Asks the user to confirm logging out. The positive button signs out through the hosting
 * activity, and the negative button cancels the dialog.
 */
package com.ralrenex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.ralrenex.R;

public class LogoutConfirmDialog extends DialogFragment {
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Use the Builder class for convenient dialog construction
    String infoMsg = getString(R.string.logout_confirm_msg);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(infoMsg);
    // The positive listener casts the host to PrefsActivity, so this dialog must only be shown
    // from that activity.
    builder.setPositiveButton(R.string.dialog_logout, new LogoutPositiveClickListener(this));
    builder.setNegativeButton(R.string.dialog_cancel, new LogoutNegativeClickListener(this));
    return builder.create();
  }
}
