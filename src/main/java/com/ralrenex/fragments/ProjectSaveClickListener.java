/*
 * Checks that the dialog has a project name and hands the row to a background service. When action
 * is 102 the service updates the existing project; otherwise it inserts a new one. Both paths mark
 * the row dirty, store the name, icon path and modification time, then dismiss the dialog.
 */
package com.ralrenex.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.ralrenex.R;
import com.ralrenex.activities.MainActivity;
import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.SaveToDbService;
import com.ralrenex.data.UpdateInDbService;

import java.util.Random;

class ProjectSaveClickListener implements View.OnClickListener {
	
	final ProjectDialogFragment dialog;
	final int action;
	final int projectId;
	
	ProjectSaveClickListener(ProjectDialogFragment dialog, int action, int projectId) {
		this.dialog = dialog;
		this.action = action;
		this.projectId = projectId;
	}

	@Override
	public void onClick(View v) {
		if (dialog.nameInput.getText().toString().isEmpty()) {
			Toast.makeText(dialog.getActivity(), R.string.error_no_project_name, Toast.LENGTH_SHORT).show();
		} else {
			ContentValues cv = new ContentValues();
			String fileName = (String) dialog.iconView.getTag();
			Intent intent;
			if (action == 102) {
				intent = new Intent(dialog.getActivity(), UpdateInDbService.class);
				intent.putExtra("extra_uri", Uri.parse(LaunchProvider.CONTENT_URI + "/301"));
				intent.putExtra("extra_where", "_id=" + projectId);
			}else{
				intent = new Intent(dialog.getActivity(), SaveToDbService.class);
				// A new project gets a non-positive temporary id: nextInt 12345 gives -12345, and
				// because Math.abs(Integer.MIN_VALUE) stays negative, negating it never gives a
				// positive value.
				int newId = -Math.abs(new Random().nextInt());
				cv.put("_id", newId);
				// Timestamps are stored in whole seconds, so 1500 ms becomes 1.
				cv.put("created_at", System.currentTimeMillis() / 1000);
				cv.put("permissions", 0);
				intent.putExtra("extra_uri", Uri.parse(LaunchProvider.CONTENT_URI + "/201"));
				((MainActivity)dialog.getActivity()).setPendingProjectId(newId);
			}
			cv.put("name", dialog.nameInput.getText().toString());
			cv.put("dirty", 1);
			// This is null when no icon was chosen, because the tag is then unset.
			cv.put("thumb_url", fileName);
			cv.put("modified_at", System.currentTimeMillis() / 1000);
			intent.putExtra("extra_uri_notification", Uri.parse(LaunchProvider.CONTENT_URI + "/100"));
			intent.putExtra("extra_content_values", cv);
			dialog.getActivity().startService(intent);
			dialog.dismiss();
		}
	}

}
