/*
 * Swipe-to-refresh callback that starts a download through the host MainActivity with true; unlike
 * the menu click, it leaves the list state alone.
 */
package com.ralrenex.fragments;

import com.ralrenex.activities.MainActivity;

class DrawerRefreshListener implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener {

    final DrawerFragment drawerFragment;

    DrawerRefreshListener(DrawerFragment drawerFragment) {
        this.drawerFragment = drawerFragment;
    }

    @Override
    public void onRefresh() {
        ((MainActivity) drawerFragment.getActivity()).startDownload(true);
    }
}
