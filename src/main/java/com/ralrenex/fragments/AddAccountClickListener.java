/*
 * Click handler that opens AuthActivity from the drawer fragment's host activity, with the boolean
 * extra "addingnewaccount" set to true so the login screen is started to add another account.
 */
package com.ralrenex.fragments;

import android.content.Intent;
import android.view.View;

import com.ralrenex.activities.AuthActivity;

class AddAccountClickListener implements View.OnClickListener {

    final DrawerFragment drawerFragment;

    AddAccountClickListener(DrawerFragment drawerFragment) {
        this.drawerFragment = drawerFragment;
    }

    @Override
    public void onClick(final View v) {
        // Open the login screen to add another account
        Intent i = new Intent(drawerFragment.getActivity(), AuthActivity.class);
        i.putExtra("addingnewaccount", true);
        drawerFragment.getActivity().startActivity(i);
    }
}
