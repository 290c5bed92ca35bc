/*
 * Keeps the orientation box in step with the custom dimensions after either field changes. When
 * width exceeds height the box is checked, so 1920 by 1080 checks it, while 1080 by 1920 or equal
 * sizes clear it.
 */
package com.ralrenex.fragments;

import android.text.Editable;
import android.text.TextWatcher;

class DimensionTextWatcher implements TextWatcher {

    final AddEditVersionDialog dialog;

    DimensionTextWatcher(AddEditVersionDialog owner) {
        dialog = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Nothing changes while either field is empty.
        if (dialog.customWidthInput.getText().length() > 0 && dialog.customHeightInput.getText().length() > 0) {
            if (Integer.parseInt(dialog.customWidthInput.getText().toString()) >
                    Integer.parseInt(dialog.customHeightInput.getText().toString()))
                dialog.orientationCheckBox.setChecked(true);
            else
                dialog.orientationCheckBox.setChecked(false);
        }
    }
}
