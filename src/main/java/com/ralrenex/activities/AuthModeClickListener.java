/*
 * Flips AuthActivity between its two modes on each tap and leaves every change to the screen to
 * setMode.
 */
package com.ralrenex.activities;

import android.view.View;

/**
 * Switches the login screen between login (1) and register (2).
 */
class AuthModeClickListener implements View.OnClickListener {
	final AuthActivity activity;

	AuthModeClickListener(AuthActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.setMode(activity.mode == 1 ? 2 : 1);
	}
}
