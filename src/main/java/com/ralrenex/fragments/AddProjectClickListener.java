/*
 * Decides what the drawer's add-project button does from the drawer's state. If canAddProject
 * allows it, the project dialog opens. Otherwise a logged-in user is offered an account upgrade
 * for their account type, and anyone else is sent to the auth screen with a toast. The checks run
 * in that order, so canAddProject wins over loggedIn.
 */
package com.ralrenex.fragments;

import android.app.FragmentManager;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.ralrenex.R;
import com.ralrenex.activities.AuthActivity;

class AddProjectClickListener implements View.OnClickListener {
    final DrawerFragment drawer;

    AddProjectClickListener(DrawerFragment fragment) {
        drawer = fragment;
    }

    @Override
    public void onClick(View v) {
        if (drawer.canAddProject()) {
            FragmentManager fm = drawer.getActivity().getFragmentManager();
            ProjectDialogFragment.newInstance(101).show(fm, "add_project_dialog");
        } else if (drawer.loggedIn) {
            FragmentManager fm = drawer.getActivity().getFragmentManager();
            UpgradeAccountDialogFragment.newInstance(drawer.accountType).show(fm, "upgrade_dialog");
        } else {
            Intent intent = new Intent(drawer.getActivity(), AuthActivity.class);
            intent.putExtra("addingnewaccount", true);
            drawer.getActivity().startActivity(intent);
            // The toast appears alongside the auth screen and tells the user why it opened.
            Toast.makeText(drawer.getActivity(), R.string.login_to_add_project,
                    Toast.LENGTH_LONG).show();
        }
    }
}
