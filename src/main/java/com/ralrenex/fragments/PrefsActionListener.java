/*
 * Preference click listener that asks the prefs fragment to send a feedback email and marks the
 * click as handled.
 */
package com.ralrenex.fragments;

import android.preference.Preference;

class PrefsActionListener implements Preference.OnPreferenceClickListener {
	final PrefsFragment fragment;

	PrefsActionListener(PrefsFragment prefsFragment) {
		fragment = prefsFragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		fragment.sendFeedbackEmail();
		return true;
	}
}
