/*
 * Lets the password field submit the form from the keyboard, calling AuthActivity.attemptLogin
 * once per key press.
 */
package com.ralrenex.activities;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Submits from the password field: the keyboard's go or done action, or a hardware Enter (acted on
 * when pressed, and its release consumed).
 */
class EditorActionListener implements TextView.OnEditorActionListener {
	final AuthActivity activity;

	EditorActionListener(AuthActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
		if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || enterKey) {
			// A hardware Enter arrives twice, first as ACTION_DOWN and then as ACTION_UP. Only the
			// down triggers a login, yet both return true, so the release is not handled anywhere
			// else.
			if (!enterKey || event.getAction() == KeyEvent.ACTION_DOWN) {
				activity.attemptLogin();
			}
			return true;
		}
		// Other actions, such as next, keep their default handling.
		return false;
	}
}
