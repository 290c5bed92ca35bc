/*
 * Asks the user to confirm deleting one item and, on confirmation, marks it deleted through
 * UpdateInDbService. newInstance stores the message, an item type code and the item id.
 * onCreateDialog builds the alert with the two listener classes, and ConfirmDeleteListener calls
 * performDelete. The row is not removed here: it is given deleted = 1, and the service applies
 * that update.
 */
package com.ralrenex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ralrenex.R;
import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.UpdateInDbService;

public class DeleteMockupDialog extends DialogFragment {

    public static DeleteMockupDialog newInstance(String deleteMsg, int itemType, int itemId) {

        DeleteMockupDialog f = new DeleteMockupDialog();

        Bundle args = new Bundle();
        args.putString("deleteMsg", deleteMsg);
        args.putInt("itemType", itemType);
        args.putInt("itemId", itemId);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String deleteMsg = getArguments().getString("deleteMsg");

        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());

        deleteDialog.setMessage(deleteMsg);

        // AlertDialog buttons dismiss the dialog after their listener runs, so neither listener
        // closes it itself.
        deleteDialog.setPositiveButton(R.string.dialog_delete, new ConfirmDeleteListener(this));
        deleteDialog.setNegativeButton(R.string.dialog_cancel, new CancelDeleteListener(this));

        return deleteDialog.create();

    }

    /**
     * Each item type code picks the URI to update and the URI to notify, with a where clause of
     * _id equal to the item id. For example, type 702 with id 5 updates "_id=5" at the /302 path
     * and notifies /102.
     */
    final void performDelete() {

        int itemId = getArguments().getInt("itemId");
        int itemType = getArguments().getInt("itemType");
        Intent deleteIntent = new Intent(getActivity(), UpdateInDbService.class);

        ContentValues values = new ContentValues();
        values.put("deleted", 1);

        // An unknown type adds no extras, and the intent is still started below.
        switch (itemType) {
            case 701:
                deleteIntent.putExtra("extra_uri", Uri.parse(LaunchProvider.CONTENT_URI
                        + "/301"));
                deleteIntent.putExtra("extra_where", "_id=" + itemId);
                deleteIntent.putExtra("extra_uri_notification", Uri.parse(LaunchProvider.CONTENT_URI
                        + "/100"));
                deleteIntent.putExtra("extra_content_values", values);
                break;
            case 702:
                deleteIntent.putExtra("extra_uri", Uri.parse(LaunchProvider.CONTENT_URI
                        + "/302"));
                deleteIntent.putExtra("extra_where", "_id=" + itemId);
                deleteIntent.putExtra("extra_uri_notification", Uri.parse(LaunchProvider.CONTENT_URI
                        + "/102"));
                deleteIntent.putExtra("extra_content_values", values);
                break;
            case 703:
                deleteIntent.putExtra("extra_uri", Uri.parse(LaunchProvider.CONTENT_URI
                        + "/303"));
                deleteIntent.putExtra("extra_where", "_id=" + itemId);
                deleteIntent.putExtra("extra_uri_notification", Uri.parse(LaunchProvider.CONTENT_URI
                        + "/103"));
                deleteIntent.putExtra("extra_content_values", values);
                break;
        }

        getActivity().startService(deleteIntent);

    }

}
