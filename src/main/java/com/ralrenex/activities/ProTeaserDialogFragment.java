/*
 * Shows a title-less alert with one OK button. Pressing OK or touching outside cancels the dialog,
 * and cancelling relaunches MainActivity as the root of a fresh task, then finishes the current
 * activity.
 */
package com.ralrenex.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.ralrenex.R;

public class ProTeaserDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.pro_teaser_dialog_msg);
		builder.setPositiveButton(R.string.dialog_ok, new TeaserOkListener(this));

		Dialog dialog = builder.create();
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Touching outside counts as a cancel, so it reaches onCancel just as the OK button does.
		dialog.setCanceledOnTouchOutside(true);
		
		return dialog;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		Intent intent = new Intent(getActivity(), MainActivity.class);
		// Create new task so it stacks fresh
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Clear activity stack and start afresh
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		getActivity().finish();
	}
}
