package com.ralrenex.fragments;

import android.view.View;

/**
 * Closes the dialog without saving anything entered.
 */
class CancelClickListener2 implements View.OnClickListener {

    final AddEditVersionDialog dialog;

    CancelClickListener2(AddEditVersionDialog owner) {
        dialog = owner;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
