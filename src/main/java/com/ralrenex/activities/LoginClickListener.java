/*
 * Submits the login or registration form when its button is tapped, by calling
 * AuthActivity.attemptLogin.
 */
package com.ralrenex.activities;

import android.view.View;

class LoginClickListener implements View.OnClickListener {
	final AuthActivity activity;

	LoginClickListener(AuthActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.attemptLogin();
	}
}
