/*
 * Preference click listener that shows a logout confirmation dialog on the fragment's manager and
 * reports the click as handled.
 */
package com.ralrenex.fragments;

import android.preference.Preference;

class LogoutPreferenceListener implements Preference.OnPreferenceClickListener {
    final PrefsFragment fragment;

    LogoutPreferenceListener(PrefsFragment prefsFragment) {
        fragment = prefsFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        new LogoutConfirmDialog().show(fragment.getFragmentManager(),
                "logout_confirm");
        return true;
    }
}
