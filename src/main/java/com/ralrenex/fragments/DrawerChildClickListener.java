package com.ralrenex.fragments;

import android.view.View;
import android.widget.ExpandableListView;

import com.ralrenex.activities.DrawerBaseActivity;
import com.ralrenex.activities.MainActivity;
import com.ralrenex.data.adapters.MenuExpandableAdapter;

/**
 * Handles taps on a version row in the drawer. The list's adapter must be a MenuExpandableAdapter,
 * since every lookup casts to it.
 */
class DrawerChildClickListener implements ExpandableListView.OnChildClickListener {

    final DrawerFragment drawerFragment;

    DrawerChildClickListener(DrawerFragment drawerFragment) {
        this.drawerFragment = drawerFragment;
    }

    @Override
    public boolean onChildClick(ExpandableListView drawerChildList, View view, int groupPosition, int childPosition, long id) {
        // Only the instanceof check guards the activity; the cast below still needs it to be a
        // MainActivity. The row id is cast to int for the version id.
        if (drawerFragment.getActivity() instanceof DrawerBaseActivity) {
            ((MainActivity) drawerFragment.getActivity()).showVersionFragment((int)id,
                    ((MenuExpandableAdapter) drawerChildList.getExpandableListAdapter()).
                            getVersionAt(groupPosition, childPosition).name,
                    ((MenuExpandableAdapter) drawerChildList.getExpandableListAdapter()).
                            getProjectAt(groupPosition).id,
                    ((MenuExpandableAdapter) drawerChildList.getExpandableListAdapter()).
                            getProjectAt(groupPosition).name);
            ((DrawerBaseActivity) drawerFragment.getActivity()).hideDrawer();
        }
        // Returning true marks the click as consumed.
        return true;
    }
}
