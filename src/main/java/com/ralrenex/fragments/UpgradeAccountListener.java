/*
 * Preference click listener that sends an analytics event for an account upgrade from settings,
 * labelled with the source given at construction.
 */
package com.ralrenex.fragments;

import android.content.Context;
import android.preference.Preference;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

class UpgradeAccountListener implements
        Preference.OnPreferenceClickListener {
    final PrefsFragment fragment;

    final String source;

    UpgradeAccountListener(PrefsFragment prefsFragment, String source) {
        this.fragment = prefsFragment;
        this.source = source;
    }

    @Override
    public boolean onPreferenceClick(Preference arg0) {
        EasyTracker.getInstance((Context) fragment.getActivity()).send(
                MapBuilder.createEvent("upgrade_account", "settings", source, null).build());
        // Returns false, leaving the click unhandled so the preference's default click action,
        // such as its intent, can still run.
        return false;
    }
}
