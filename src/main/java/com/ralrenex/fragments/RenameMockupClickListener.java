/*
 * Saves a new mockup name when the rename dialog's OK button is tapped. An empty name only marks
 * the field with an error. Otherwise the change is sent to an update service and the dialog
 * closes.
 */
package com.ralrenex.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ralrenex.R;
import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.UpdateInDbService;

class RenameMockupClickListener implements View.OnClickListener {
  final EditMockupNameDialog dialog;
  final int mockupId;

  RenameMockupClickListener(EditMockupNameDialog dialog, int mockupId) {
    this.dialog = dialog;
    this.mockupId = mockupId;
  }

  @Override
  public void onClick(View view) {
    // Returning early keeps the dialog open so the user can correct the name.
    if (dialog.nameEditText.getText().toString().isEmpty()) {
      dialog.nameEditText.setError(dialog.getString(R.string.error_no_mockup_name));
      return;
    }

    ContentValues values = new ContentValues();
    Intent i = new Intent(dialog.getActivity(), UpdateInDbService.class);
    i.putExtra("extra_uri", Uri.parse(LaunchProvider.CONTENT_URI+"/303"));
    // Limits the update to one row, e.g. mockupId 42 gives "_id=42".
    i.putExtra("extra_where", "_id="+mockupId);
    // Modification time is stored in seconds.
    values.put("modified_at", System.currentTimeMillis()/1000L);
    values.put("name", dialog.nameEditText.getText().toString());
    // Flags the row as changed locally.
    values.put("dirty", 1);
    i.putExtra("extra_uri_notification", Uri.parse(LaunchProvider.CONTENT_URI+"/103"));
    i.putExtra("extra_content_values", values);
    // The write happens inside the service; the dialog closes without waiting for it.
    dialog.getActivity().startService(i);
    dialog.dismiss();
  }
}
