/*
 * Closes the project dialog without saving anything when its cancel button is tapped.
 */
package com.ralrenex.fragments;

import android.view.View;

class CancelClickListener implements View.OnClickListener{

	final ProjectDialogFragment dialog;
	
	CancelClickListener(ProjectDialogFragment dialog){
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}

}
