/*
 * Dialog that lists a version's other non-deleted mockups as link targets for a hotspot and marks
 * the one it already links to. onActivityCreated copies the version, mockup and hotspot ids from
 * the arguments and starts two loaders with them: 437 for the mockups, 438 for the hotspot's
 * linked_to. Results can arrive in either order, so the linked id is kept in a field and applied
 * by whichever result comes second. Taps go to SelectTargetItemClickListener, which saves the
 * choice.
 */
package com.ralrenex.fragments;

import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.ralrenex.IntentExtras;
import com.ralrenex.R;
import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.adapters.MockupGridAdapter;

public class SelectTargetDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private GridView gridView;
    /**
     * Null until the hotspot load finds a linked_to value; while null, no mockup is marked as
     * selected.
     */
    private Integer linkedId = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_target, container);
        getDialog().setTitle(R.string.select_target);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        gridView = (GridView) getView().findViewById(R.id.grid);
        // Without arguments there are no ids to query, so the dialog shows an error toast and
        // closes.
        if (getArguments() != null) {
            Bundle args = new Bundle();
            args.putInt(IntentExtras.extraVersionIdKey,
                getArguments().getInt(IntentExtras.extraVersionIdKey, -1));
            args.putInt(IntentExtras.extraMockupIdKey,
                getArguments().getInt(IntentExtras.extraMockupIdKey, -1));
            args.putInt("extra_hotspot_id",
                getArguments().getInt("extra_hotspot_id", -1));

            getLoaderManager()
                .initLoader(438, args, this);
            getLoaderManager().initLoader(437, args, this);

            gridView.setOnItemClickListener(new SelectTargetItemClickListener(this));
        } else {
            Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    /*
     * Cursor loader interface methods
     */

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Mockups of the given version except the given mockup, skipping deleted rows; the ids go
        // in as string selection arguments.
        if (id == 437) {
            return new CursorLoader(getActivity(),
                Uri.parse(LaunchProvider.CONTENT_URI + "/103"),
                new String[] {
                    "mockup.server_id",
                    "mockup.name",
                    "mockup.version_id",
                    "mockup.img_url",
                    "mockup.thumb_url"
                },
                "mockup.version_id=? AND mockup._id!=? AND mockup.deleted=0",
                new String[] {
                    Integer.toString(args.getInt(IntentExtras.extraVersionIdKey)),
                    Integer.toString(args.getInt(IntentExtras.extraMockupIdKey))
                }, null);
        } else {
            // IS NOT NULL makes the cursor empty when the hotspot has no target, which leaves
            // linkedId null.
            return new CursorLoader(getActivity(),
                Uri.parse(LaunchProvider.CONTENT_URI + "/105"),
                new String[] {
                    "hotspot.linked_to"
                },
                "hotspot._id=? AND hotspot.linked_to IS NOT NULL",
                new String[] {
                    Integer.toString(args.getInt("extra_hotspot_id"))
                }, null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        populateTargets(loader, data);
    }

    public void populateTargets(Loader<Cursor> loader, Cursor c) {
        // Each mockups result gets a new adapter, so on a reload the linked id is applied again
        // here.
        if (loader.getId() == 437 && gridView != null) {
            MockupGridAdapter adapter = new MockupGridAdapter(getActivity());
            gridView.setAdapter(adapter);
            adapter.loadMockups(c);

            if (this.linkedId != null)
                adapter.setSelectedId(linkedId);
        } else {
            // Example: the hotspot load returns 12 before the mockups. linkedId becomes 12 while
            // the grid has no adapter yet, and the mockups branch later selects 12.
            if (gridView != null && c.getCount() > 0) {
                c.moveToFirst();
                this.linkedId = c.getInt(0);

                if (gridView.getAdapter() != null)
                    ((MockupGridAdapter) gridView.getAdapter()).setSelectedId(linkedId);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
