/*
 * Saves the tapped mockup as the hotspot's link target and closes the dialog. It does not write to
 * the database itself. It sends UpdateInDbService an intent carrying the values (dirty set to 1,
 * linked_to set to the row id), a where clause on the hotspot id from the dialog's arguments, the
 * URI to update and the URI to notify.
 */
package com.ralrenex.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.UpdateInDbService;

class SelectTargetItemClickListener implements AdapterView.OnItemClickListener {

    final SelectTargetDialogFragment dialogFragment;

    SelectTargetItemClickListener(SelectTargetDialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Update the database
        Intent updateIntent = new Intent(dialogFragment.getActivity(), UpdateInDbService.class);
        ContentValues cv = new ContentValues();
        cv.put("dirty", 1);
        // linked_to takes the row id the adapter reports for the tapped item.
        cv.put("linked_to", id);
        updateIntent.putExtra("extra_where",
            "_id=" + dialogFragment.getArguments()
                .getInt("extra_hotspot_id", -1));
        updateIntent.putExtra("extra_uri_notification",
            Uri.parse(LaunchProvider.CONTENT_URI + "/105"));
        updateIntent.putExtra("extra_uri",
            Uri.parse(LaunchProvider.CONTENT_URI + "/305"));
        updateIntent.putExtra("extra_content_values", cv);
        updateIntent.putExtra("extra_dont_notify", true);
        dialogFragment.getActivity().startService(updateIntent);
        dialogFragment.dismiss();
    }
}
