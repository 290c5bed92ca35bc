/*
 * Starts a download through the host MainActivity, passing true, then sets the drawer fragment's
 * list state to 671; the host must be a MainActivity.
 */
package com.ralrenex.fragments;

import android.view.View;

import com.ralrenex.activities.MainActivity;

class DrawerMenuClickListener implements View.OnClickListener {

    final DrawerFragment drawerFragment;

    DrawerMenuClickListener(DrawerFragment drawerFragment) {
        this.drawerFragment = drawerFragment;
    }

    @Override
    public void onClick(View v) {
        ((MainActivity) drawerFragment.getActivity()).startDownload(true);
        drawerFragment.showListState(671);
    }
}
