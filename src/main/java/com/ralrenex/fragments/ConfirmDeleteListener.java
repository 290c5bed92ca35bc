/*
 * Handles the delete dialog's positive button by passing the click to the owning fragment's
 * performDelete, which does the deletion.
 */
package com.ralrenex.fragments;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final DeleteMockupDialog fragment;

    ConfirmDeleteListener(DeleteMockupDialog owner) {
        fragment = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.performDelete();
    }
}
