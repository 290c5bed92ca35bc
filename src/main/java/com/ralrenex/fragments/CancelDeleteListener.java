/*
 * Handles the delete dialog's cancel button by only cancelling the dialog, so the item is left
 * untouched.
 */
package com.ralrenex.fragments;

import android.content.DialogInterface;

class CancelDeleteListener implements DialogInterface.OnClickListener {
    final DeleteMockupDialog fragment;

    CancelDeleteListener(DeleteMockupDialog owner) {
        fragment = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
