/*
 * Handles taps on drawer groups. A project group opens that project's fragment with its id and
 * name and then closes the drawer, while the shared-projects header does nothing.
 */
package com.ralrenex.fragments;

import android.view.View;
import android.widget.ExpandableListView;

import com.ralrenex.activities.DrawerBaseActivity;
import com.ralrenex.activities.MainActivity;
import com.ralrenex.data.adapters.MenuExpandableAdapter;

class DrawerGroupClickListener implements ExpandableListView.OnGroupClickListener {
    final DrawerFragment drawer;

    DrawerGroupClickListener(DrawerFragment fragment) {
        drawer = fragment;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                long id) {

        // Acts only inside a DrawerBaseActivity, and the cast below also requires a MainActivity.
        // The shared-projects header is ignored.
        if (drawer.getActivity() instanceof DrawerBaseActivity) {

            if (!((MenuExpandableAdapter) parent.getExpandableListAdapter()).
                    isSharedHeader(groupPosition)) {
                ((MainActivity) drawer.getActivity()).showProjectFragment((int) id,
                        ((MenuExpandableAdapter) parent.getExpandableListAdapter()).
                                getProjectAt(groupPosition).name);
                ((DrawerBaseActivity) drawer.getActivity()).hideDrawer();
            }

        }

        // Returning true consumes the click, so groups never expand or collapse on tap.
        return true;

    }

}
