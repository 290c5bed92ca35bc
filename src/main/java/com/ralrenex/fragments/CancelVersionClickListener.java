/*
 * Attached to a control of AddEditVersionDialog; a tap only calls dismiss on that dialog.
 */
package com.ralrenex.fragments;

import android.view.View;

/**
 * Closes the dialog without saving anything entered.
 */
class CancelVersionClickListener implements View.OnClickListener {

    final AddEditVersionDialog dialog;

    CancelVersionClickListener(AddEditVersionDialog owner) {
        dialog = owner;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
