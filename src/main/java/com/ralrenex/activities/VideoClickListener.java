/*
 * Opens VideoActivity over the login screen when the view it is attached to is tapped, so Back
 * returns to the login screen.
 */
package com.ralrenex.activities;

import android.content.Intent;
import android.view.View;

class VideoClickListener implements View.OnClickListener {
	final AuthActivity activity;

	VideoClickListener(AuthActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startActivity(new Intent(activity, VideoActivity.class));
	}
}
