/*
 * Builds an alert that shows the fixed upgrade-account message with one neutral OK button, which
 * cancels the dialog through DismissClickListener. newInstance stores accountType in the arguments
 * only when it is non-null.
 */
package com.ralrenex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.ralrenex.R;

public class UpgradeAccountDialogFragment extends DialogFragment {

    public static UpgradeAccountDialogFragment newInstance(String accountType) {
        UpgradeAccountDialogFragment f = new UpgradeAccountDialogFragment();

        Bundle args = new Bundle();
        // A null account type leaves the key absent, but the arguments bundle is set either way.
        if (accountType != null)
            args.putString("accountType", accountType);

        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String msg = getString(R.string.dialog_upgrade_account_msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(msg);
        builder.setNeutralButton(R.string.dialog_ok, new DismissClickListener(this));

        return builder.create();
    }
}
