/*
 * Opens the preferences screen when the bound view is clicked, starting it through the drawer
 * fragment.
 */
package com.ralrenex.fragments;

import android.content.Intent;
import android.view.View;

import com.ralrenex.activities.PrefsActivity;

class OpenPrefsListener implements View.OnClickListener {
    final DrawerFragment drawer;

    OpenPrefsListener(DrawerFragment fragment) {
        drawer = fragment;
    }

    @Override
    public void onClick(View v) {
        drawer.startActivity(new Intent(drawer.getActivity(), PrefsActivity.class));
    }
}
