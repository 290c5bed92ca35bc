/*
 * Builds a GET_CONTENT intent limited to image types and wraps it in a titled chooser, so the user
 * can pick from any app that returns an image. The request goes through the host activity, so the
 * result arrives in the activity's onActivityResult and not in this fragment.
 */
package com.ralrenex.fragments;

import android.content.Intent;
import android.view.View;

import com.ralrenex.R;

/**
 * Opens an image chooser for the project icon. It is started from the activity with request code
 * 656, since the framework DialogFragment gets no results; MainActivity hands the picked image back
 * to the dialog tagged "add_project_dialog".
 */
class IconClickListener implements View.OnClickListener {

	final ProjectDialogFragment fragment;

	IconClickListener(ProjectDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		fragment.getActivity().startActivityForResult(
				Intent.createChooser(intent, fragment.getString(R.string.get_img_from)), 656);
	}
}
