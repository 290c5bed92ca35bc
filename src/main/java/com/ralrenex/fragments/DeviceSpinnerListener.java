/*
 * Reacts to a device choice in the version dialog. It shows the custom width and height fields
 * only for item id 1000, and while nameMatchesDevice is set it replaces the name with the project
 * name followed by the chosen device's name.
 */
package com.ralrenex.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.ralrenex.data.adapters.DeviceSpinnerAdapter;

class DeviceSpinnerListener implements AdapterView.OnItemSelectedListener {

    final AddEditVersionDialog dialog;

    DeviceSpinnerListener(AddEditVersionDialog owner) {
        dialog = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (id == 1000L) {
            dialog.setCustomSizeVisible(true);
        } else {
            dialog.setCustomSizeVisible(false);
        }
        if (dialog.nameMatchesDevice) {
            dialog.deviceName = ((DeviceSpinnerAdapter) dialog.deviceSpinner.getAdapter()).
                    getNameAt(dialog.deviceSpinner.getSelectedItemPosition());

            // Clearing then appending leaves the cursor at the end. Both edits fire
            // NameTextWatcher, which sees the empty text and then the new default text, so
            // nameMatchesDevice stays true.
            dialog.nameInput.setText("");
            dialog.nameInput.append(dialog.projectName + " " + dialog.deviceName);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
