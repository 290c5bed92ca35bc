/*
 * Shows the expired-account notice and keeps it on screen until a validity check says otherwise.
 * onCreateDialog builds a non-dismissable-by-touch alert whose text depends on connectivity.
 * Between onResume and onPause a local receiver listens for "user_data_updated". checkExpiration
 * reads the stored account type and expiry, then either shows the expired message or closes the
 * dialog.
 */
package com.ralrenex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralrenex.R;
import com.ralrenex.data.sync.NetworkUtilities;
import com.ralrenex.util.AppUtils;

public class AccountExpiredDialog extends DialogFragment {
  private TextView messageView;
  private View progressBar;
  /**
   * Registered and unregistered in step with the resume/pause lifecycle, so it only hears
   * broadcasts while the dialog is in the foreground.
   */
  BroadcastReceiver accountReceiver = new RefreshReceiver(this);

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    LayoutInflater inflater = LayoutInflater.from(getActivity());

    View v = inflater.inflate(R.layout.fragment_account_expired, null);
    messageView = (TextView) v.findViewById(R.id.msg);
    progressBar = v.findViewById(R.id.progress_bar);

    // Without a connection no refresh can be expected, so the user is told so at once; otherwise
    // the text says validity is being checked.
    if (!AppUtils.isNetworkAvailable(getActivity())){
      messageView.setText(R.string.expired_no_internet);
    } else {
      messageView.setText(R.string.checking_validity);
    }

    builder.setView(v);
    builder.setTitle(R.string.account_expired_title);
    builder.setPositiveButton(R.string.btn_close, new SyncDialogClickListener(this));

    // Create the AlertDialog object and return it
    AlertDialog dialog = builder.create();
    // Outside touches must not close the notice; only the close button or a passing check removes
    // it.
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Paired with the unregister in onPause; registering here rather than in onCreateDialog avoids
    // leaking the receiver when the dialog is hidden.
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(accountReceiver, new IntentFilter("user_data_updated"));
  }

  @Override
  public void onPause() {
    super.onPause();
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(accountReceiver);
  }

  /**
   * Hides the progress bar either way, then treats "solo" accounts and an expiry of -1 as always
   * valid. Expiry is compared in seconds, e.g. expires 1000 with now at 2000 s shows the expired
   * text.
   */
  final void checkExpiration() {
    String userType = NetworkUtilities.getUserData(getActivity(), "user_account_type");
    String userExpires = NetworkUtilities.getUserData(getActivity(), "user_expires_at");

    progressBar.setVisibility(View.GONE);
    if (!userType.equals("solo") && Integer.valueOf(userExpires) != -1 &&
        ((userExpires == null) || (System.currentTimeMillis() / 1000 > Integer.valueOf(userExpires)))) {
      messageView.setText(R.string.account_expired);
    } else {
      // Account is valid. Dismiss dialog
      dismissAllowingStateLoss();
    }
  }
}
