/*
 * Handles the teaser dialog's OK button by cancelling the dialog, so the fragment's onCancel runs
 * the restart.
 */
package com.ralrenex.activities;

import android.content.DialogInterface;

class TeaserOkListener implements DialogInterface.OnClickListener {
	final ProTeaserDialogFragment fragment;

	TeaserOkListener(ProTeaserDialogFragment f) {
		this.fragment = f;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
