/*
 * Saves the version dialog's form once validateInput passes. Edits go to UpdateInDbService with a
 * where clause on the version id, and new versions go to SaveToDbService with a random id, the
 * project id and a creation time. Both paths write the same name, device, orientation, dirty flag
 * and modified time, and notify the same URI. The dialog is dismissed only after the service
 * starts, so a failed validation keeps it open with its field errors.
 */
package com.ralrenex.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.SaveToDbService;
import com.ralrenex.data.UpdateInDbService;
import com.ralrenex.data.adapters.DeviceSpinnerAdapter;

import java.util.Random;

class SaveVersionListener implements View.OnClickListener {

    final AddEditVersionDialog dialog;
    final int action;
    final int versionId;
    final int projectId;

    SaveVersionListener(AddEditVersionDialog owner, int action, int versionId, int projectId) {
        dialog = owner;
        this.action = action;
        this.versionId = versionId;
        this.projectId = projectId;
    }

    @Override
    public void onClick(View v) {

        if (dialog.validateInput()) {
            Intent saveIntent;
            ContentValues values = new ContentValues();

            if (action == 102) {
                saveIntent = new Intent(dialog.getActivity(), UpdateInDbService.class);
                saveIntent.putExtra("extra_uri", Uri.parse(LaunchProvider.CONTENT_URI
                        + "/302"));
                saveIntent.putExtra("extra_where", "_id=" + versionId);
            } else {
                saveIntent = new Intent(dialog.getActivity(), SaveToDbService.class);

                // The negated absolute value of a random int is never positive.
                values.put("_id", -Math.abs(new Random().nextInt()));
                values.put("project_id", projectId);
                saveIntent.putExtra("extra_uri", Uri.parse(LaunchProvider.CONTENT_URI
                        + "/202"));

                // Version timestamps are whole seconds since the epoch.
                values.put("created_at", System.currentTimeMillis() / 1000);
            }

            // The device key is read from the spinner's adapter at the selected position.
            String deviceSafeName = ((DeviceSpinnerAdapter) dialog.deviceSpinner.getAdapter()).
                    getSafeNameAt(dialog.deviceSpinner.getSelectedItemPosition());

            values.put("modified_at", System.currentTimeMillis() / 1000);
            values.put("name", dialog.nameInput.getText().toString());
            values.put("device_safe_name", deviceSafeName);
            values.put("orientation", dialog.orientationCheckBox.isChecked() ? 1 : 0);
            values.put("dirty", 1);

            // Only the custom device key carries dimensions. Other devices store null width and
            // height, which also clears values left from an earlier custom choice when editing.
            if (deviceSafeName.equals("__custom__")) {
                values.put("custom_device_width",
                        Integer.parseInt(dialog.customWidthInput.getText().toString()));
                values.put("custom_device_height",
                        Integer.parseInt(dialog.customHeightInput.getText().toString()));
            } else {
                values.putNull("custom_device_width");
                values.putNull("custom_device_height");
            }

            saveIntent.putExtra("extra_uri_notification", Uri.parse(LaunchProvider.CONTENT_URI
                    + "/102"));
            saveIntent.putExtra("extra_content_values", values);

            dialog.getActivity().startService(saveIntent);

            dialog.dismiss();
        }

    }
}
