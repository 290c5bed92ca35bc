/*
 * Shows one project's versions in a grid and keeps the project's menu actions in line with its
 * permissions. onActivityCreated starts the sync service, stores the project id as the default
 * project, and starts two loaders on that id: 998 for the versions, 988 for the permissions and
 * sample-project flag. handleLoadResult fills the adapter and picks a view state from the row
 * count and noAccount. ProjectLoadingReceiver, registered from onResume to onPause, sets the state
 * when the sync broadcast arrives. The listener classes hold this fragment and call its
 * package-private fields and methods.
 */
package com.ralrenex.fragments;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrenex.R;
import com.ralrenex.activities.DrawerBaseActivity;
import com.ralrenex.activities.MainActivity;
import com.ralrenex.data.DownloaderService;
import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.adapters.VersionGridAdapter;
import com.ralrenex.data.entities.Item;
import com.ralrenex.util.AppUtils;

public class ProjectFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static String TAG = "ProjectFragment";

    /**
     * Stays -1 until onCreate reads it from saved state or arguments; it feeds the loaders, the
     * sync intent, the default-project preference and the dialogs.
     */
    public int projectId = -1;
    public String projectName = "";
    public boolean activityCreated = false;
    /**
     * True when the last versions load had no rows; apart from the no-account case,
     * ProjectLoadingReceiver only swaps in a message while this holds.
     */
    boolean isEmpty = false;
    /**
     * Set by ProjectLoadingReceiver when the sync reports no account; an empty versions load then
     * shows the add prompt (672) instead of the spinner (671).
     */
    boolean noAccount = false;

    /**
     * Null until onCreateOptionsMenu runs. If the permissions load finishes first, the menu hides
     * the actions when it is created, from permissions.
     */
    Menu menu;
    /**
     * First column of the permissions load, 0 until it arrives; a value of 2 or 3 hides the add,
     * edit and delete actions.
     */
    private int permissions;

    private GridView gridView;
    private TextView messageView;
    private ProgressBar progressBar;
    SwipeRefreshLayout refreshLayout;

    private VersionGridAdapter adapter;
    /**
     * Set from the permissions load; add and edit then show a toast instead of a dialog. It is
     * only ever set to true here.
     */
    private boolean isSampleProject = false;

    /**
     * Set only on a fresh start and cleared by the first non-empty versions load, so the default
     * mockup opens once and not again after recreation.
     */
    private boolean needsInitialSelect = false;

    private BroadcastReceiver loadingReceiver = new ProjectLoadingReceiver(this);

    /**
     * Stores id and name under the same keys that onCreate and onSaveInstanceState use.
     */
    public static ProjectFragment newInstance(int id, String name) {
        ProjectFragment fragment = new ProjectFragment();
        Bundle args = new Bundle();
        args.putInt("bundle_project_id", id);
        args.putString("bundle_project_name", name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Saved state takes precedence over arguments, so values written by onSaveInstanceState
        // win on recreation; a missing id key in the arguments reads as 0.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("bundle_project_id"))
                projectId = savedInstanceState.getInt("bundle_project_id");
            if (savedInstanceState.containsKey("bundle_project_name"))
                projectName = savedInstanceState.getString("bundle_project_name");
        } else if (args != null) {
            projectId = args.getInt("bundle_project_id");
            projectName = args.getString("bundle_project_name");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_project, container, false);
        gridView = (GridView) rootView.findViewById(R.id.grid);
        messageView = (TextView) rootView.findViewById(R.id.msg);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        gridView.setOnItemClickListener(new ProjectItemClickListener(this));
        refreshLayout.setOnRefreshListener(new ProjectRefreshListener(this));
        return rootView;
    }

    /**
     * Casts the host to MainActivity, so this fragment must live in that activity.
     */
    void openVersion(Item version) {
        ((MainActivity) getActivity()).showVersionFragment(version.id, version.name, version.projectId,
            version.projectName);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        activityCreated = true;

        // Start the download/sync service
        startSyncService();

        // Start loading versions for this project
        Bundle args = new Bundle();
        args.putInt("project_id", projectId);
        // onCreateLoader and handleLoadResult both dispatch on these ids: 998 is the versions
        // query, and every other id is treated as the permissions query.
        getLoaderManager().initLoader(998, args, this);

        // Load the permissions to check
        getLoaderManager().initLoader(988, args, this);

        // Set the default project id
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
            .putInt("default_project_id", projectId).commit();

        if (savedInstanceState == null) {
            needsInitialSelect = true;
        }

        adapter = new VersionGridAdapter(getActivity());
        gridView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activityCreated && !isHidden())
            ((DrawerBaseActivity) getActivity()).setActionTitle(projectName);
        // The action string ends in the same 702 that startSyncService sends as extra_item_type;
        // onPause unregisters, so broadcasts sent while paused are not received.
        LocalBroadcastManager
            .getInstance(getActivity()).registerReceiver(loadingReceiver, new IntentFilter(
            "action_loading_finished/702"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loadingReceiver);
    }

    /**
     * Codes: 670 hides the spinner and message so only the grid shows, 671 shows the spinner, 672
     * the add prompt, 673 the retry prompt, 674 the sync error. Other values change nothing, and
     * the grid's visibility is never touched.
     */
    public void setViewState(int state) {
        switch (state) {
            case 670:
                progressBar.setVisibility(View.GONE);
                messageView.setVisibility(View.GONE);
                break;
            case 671:
                progressBar.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.GONE);
                break;
            case 672:
                progressBar.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(R.string.no_versions_yet);
                messageView.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ic_add_first_device, 0, 0);
                // Tapping the prompt runs the toolbar add action only while that menu item is
                // visible.
                messageView.setOnClickListener(new AddVersionClickListener(this));
                break;
            case 673:
                progressBar.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                messageView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_refresh, 0, 0);
                messageView.setText(R.string.error_no_connection_tap);
                messageView.setOnClickListener(new RetryClickListener(this));
                break;
            case 674:
                progressBar.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                messageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                messageView.setText(R.string.error_sync);
                break;
        }
    }

    /*
     * Cursor Loader interface methods
     */

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Non-deleted versions of the project, newest first, so row 0 is the most recent version;
        // the int id is concatenated straight into the selection.
        if (id == 998) {
            return new CursorLoader(getActivity(),
                Uri.parse(LaunchProvider.CONTENT_URI + "/102"),
                new String[] {
                    "version._id",
                    "version.name",
                    "version.device_safe_name",
                    "version.orientation",
                    "version.project_id",
                    "project.name"
                },
                "project._id=" + args.getInt("project_id", -1) + " AND version.deleted=0", null,
                "version.created_at DESC");
        } else {
            // The project id goes only in selectionArgs, with no selection string and no sort
            // order.
            return new CursorLoader(getActivity(),
                Uri.parse(LaunchProvider.CONTENT_URI + "/501"),
                new String[] {
                    "project.permissions",
                    "project.is_sample_project"
                }, null, new String[] {
                String.valueOf(args.getInt("project_id", -1))
            }, null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        handleLoadResult(loader, data);
    }

    public void handleLoadResult(Loader<Cursor> loader, Cursor c) {
        // Loader 988 carries the permissions row; every other id is the versions cursor.
        if (loader.getId() == 988) {
            // Without permission data yet, nothing is applied.
            if (!c.moveToFirst()) return;
            // Kept in the field so onCreateOptionsMenu can apply it if the menu is created later.
            permissions = c.getInt(0);
            // Example: permissions 3 arriving before the menu exists stores 3 and skips this
            // block; onCreateOptionsMenu then hides the three items.
            if ((c.getInt(0) == 2 || c.getInt(0) == 3)
                && menu != null) {
                menu.findItem(R.id.action_add_version).setVisible(false);
                menu.findItem(R.id.action_edit_project).setVisible(false);
                menu.findItem(R.id.action_delete_project).setVisible(false);
            }

            if (c.getInt(1) == 1) {
                isSampleProject = true;
            }
        } else {
            // Lets the cursor, and so the loader, pick up changes notified on the versions URI.
            c.setNotificationUri(getActivity().getContentResolver(), Uri.parse(
                LaunchProvider.CONTENT_URI + "/102"));
            adapter.loadVersions(c);

            // No versions yet: keep showing progress unless the sync reported no account
            if (c.getCount() == 0 && !noAccount) {
                isEmpty = true;
                setViewState(671);
            } else if (c.getCount() == 0) {
                isEmpty = true;
                setViewState(672);
            } else {
                isEmpty = false;
                setViewState(670);

                // In multi-pane layouts, the grid highlights the version whose mockups the other pane shows.
                if (AppUtils.isMultiPane(getActivity()))
                    adapter.setSelectedVersion(
                        ((MainActivity) getActivity()).getSelectedVersionId());

                // Runs only on the first non-empty load after a fresh start: it opens the default
                // mockup of row 0, the newest version under the created_at DESC order.
                if (needsInitialSelect) {
                    needsInitialSelect = false;
                    ((MainActivity) getActivity()).showDefaultMockup(
                        adapter.getVersion(0).id);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /*
     * Download Service methods
     */

    final void startSyncService() {
        // Requests a sync for this project. The refresh and retry listeners also call it, and
        // ProjectLoadingReceiver reacts to the matching action_loading_finished/702 broadcast.
        Intent getDataIntent = new Intent(getActivity(), DownloaderService.class);
        getDataIntent.putExtra("extra_item_type", 702);
        getDataIntent.putExtra("extra_id", projectId);
        getActivity().startService(getDataIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        FragmentManager fm = getActivity().getFragmentManager();
        switch (item.getItemId()) {
            case R.id.action_add_version:
                // Sample projects get a toast here instead of the dialog; the item still counts as
                // handled.
                if (isSampleProject) {
                    Toast.makeText(getActivity(), R.string.error_sample_project, Toast.LENGTH_LONG).show();
                } else {
                    AddEditVersionDialog.newAddInstance(101, projectId, projectName)
                        .show(fm, "add_project_dialog");
                }
                handled = true;
                break;
            case R.id.action_edit_project:
                if (isSampleProject) {
                    Toast.makeText(getActivity(), R.string.error_sample_project, Toast.LENGTH_LONG).show();
                } else {
                    ProjectDialogFragment.newInstance(102, projectId)
                        .show(fm, "add_project_dialog");
                }
                handled = true;
                break;
            case R.id.action_delete_project: {
                String msg = getString(R.string.dialog_delete_project, projectName);
                DeleteMockupDialog.newInstance(msg, 701, projectId)
                    .show(fm, "" + "deleteDialog");
                handled = true;
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
        MenuInflater inflater) {
        this.menu = menu;
        inflater.inflate(R.menu.projects, menu);
        // Applies permissions that loaded first; if none have, the field is 0 and the items stay
        // visible until handleLoadResult hides them.
        if (permissions == 2 || permissions == 3) {
            menu.findItem(R.id.action_add_version).setVisible(false);
            menu.findItem(R.id.action_edit_project).setVisible(false);
            menu.findItem(R.id.action_delete_project).setVisible(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("bundle_project_id", projectId);
        outState.putString("bundle_project_name", projectName);
    }

    /**
     * Needs the adapter, so it is only valid after onActivityCreated.
     */
    public void setSelectedVersion(int id) {
        adapter.setSelectedVersion(id);
    }
}
