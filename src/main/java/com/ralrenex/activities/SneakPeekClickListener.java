/*
 * Marks sneak-peek mode in the default shared preferences, then launches MainActivity, so the new
 * MainActivity already sees the choice.
 */
package com.ralrenex.activities;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * "Try without an account": remembers the choice, so MainActivity and NetworkUtilities.getAccount
 * no longer send the user to the login screen, and opens MainActivity as the root of a new task.
 */
class SneakPeekClickListener implements View.OnClickListener {
	final AuthActivity activity;

	SneakPeekClickListener(AuthActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean("launched_sneak_peek", true).apply();
		Intent i = new Intent(activity, MainActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// NEW_TASK together with CLEAR_TASK drops AuthActivity and everything under it, so Back
		// from MainActivity does not return to the login screen.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(i);
		activity.finish();
	}
}
