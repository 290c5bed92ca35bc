/*
 * Builds a plain AlertDialog whose positive button calls back into this fragment. The negative
 * button has a null listener, and AlertDialog buttons close the dialog by default, so that button
 * only closes it. No state is kept, so the dialog is rebuilt the same way after a configuration
 * change.
 */
package com.ralrenex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ralrenex.R;
import com.ralrenex.activities.AuthActivity;

/**
 * Shown when the app starts without an account after "try without an account": explains that
 * nothing is downloaded or uploaded and only one local project can be made, and offers the login
 * screen. The other button just closes the dialog.
 */
public class SneakPeekDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity is available here, because onCreateDialog runs only while the fragment is
        // attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sneak_peek_title);
        builder.setMessage(R.string.sneak_peek_msg);
        builder.setPositiveButton(R.string.sneak_peek_login, this);
        builder.setNegativeButton(R.string.sneak_peek_continue, null);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Same as the drawer's login link: the login screen in add-account mode, over this one.
        Intent i = new Intent(getActivity(), AuthActivity.class);
        i.putExtra("addingnewaccount", true);
        startActivity(i);
    }
}
