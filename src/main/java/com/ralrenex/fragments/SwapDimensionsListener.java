/*
 * Reorders the custom width and height when the orientation box is clicked. Checked puts the
 * larger value in width and unchecked puts it in height, so 1080 and 1920 become 1920 by 1080 when
 * checked. Nothing happens unless both fields hold text.
 */
package com.ralrenex.fragments;

import android.view.View;

class SwapDimensionsListener implements View.OnClickListener {

    final AddEditVersionDialog dialog;

    SwapDimensionsListener(AddEditVersionDialog owner) {
        dialog = owner;
    }

    @Override
    public void onClick(View v) {

        String width = dialog.customWidthInput.getText().toString(),
                height = dialog.customHeightInput.getText().toString();

        if (width.length() > 0 && height.length() > 0) {
            if (dialog.orientationCheckBox.isChecked()) {
                // Each setText fires DimensionTextWatcher, which sets the box from the new values.
                // These match the box's state, except that equal values leave it cleared.
                dialog.customWidthInput.setText(String.valueOf(
                        Math.max(Integer.parseInt(width), Integer.parseInt(height))));
                dialog.customHeightInput.setText(String.valueOf(
                        Math.min(Integer.parseInt(width), Integer.parseInt(height))));
            } else {
                dialog.customWidthInput.setText(String.valueOf(
                        Math.min(Integer.parseInt(width), Integer.parseInt(height))));
                dialog.customHeightInput.setText(String.valueOf(
                        Math.max(Integer.parseInt(width), Integer.parseInt(height))));
            }
        }
    }
}
