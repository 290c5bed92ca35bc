package com.ralrenex.fragments;

import android.text.Editable;
import android.text.TextWatcher;

class NameTextWatcher implements TextWatcher {

    final AddEditVersionDialog dialog;

    NameTextWatcher(AddEditVersionDialog owner) {
        dialog = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    /**
     * The name follows the device again once the field is empty or equals "projectName
     * deviceName". Any other text stops DeviceSpinnerListener from overwriting it.
     */
    @Override
    public void afterTextChanged(Editable editable) {

        String defaultVersionName = dialog.projectName + " " + dialog.deviceName;
        if (dialog.nameInput.getText().length() == 0 || dialog.nameInput.getText().toString().equals(defaultVersionName))
            dialog.nameMatchesDevice = true;
        else
            dialog.nameMatchesDevice = false;
    }
}
