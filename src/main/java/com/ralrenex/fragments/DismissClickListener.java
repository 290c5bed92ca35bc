/*
 * Button listener that cancels the dialog whose button was pressed, using the DialogInterface
 * passed to onClick.
 */
package com.ralrenex.fragments;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

    final UpgradeAccountDialogFragment dialog;

    DismissClickListener(UpgradeAccountDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
