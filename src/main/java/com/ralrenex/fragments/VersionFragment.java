/*
 * Shows one version's mockups in a two-column grid and keeps it in step with the local provider
 * and a background download. Ids and names come from the saved state or the arguments.
 * onActivityCreated builds the grid, starts one loader for the mockup rows and one for the
 * project's permission flags, and starts DownloaderService. VersionReceiver, registered only while
 * the fragment is resumed, reacts to the download's finish broadcast. It and the mockup loader
 * choose the view state through the shared isEmpty and accountMissing flags. Long presses enter a
 * selection mode that the item listeners and MockupActionModeCallback coordinate through
 * actionMode.
 */
package com.ralrenex.fragments;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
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
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrenex.IntentExtras;
import com.ralrenex.R;
import com.ralrenex.activities.CameraActivity;
import com.ralrenex.activities.DrawerBaseActivity;
import com.ralrenex.activities.MainActivity;
import com.ralrenex.data.DownloaderService;
import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.SaveToDbService;
import com.ralrenex.data.adapters.MockupAdapter;
import com.ralrenex.data.entities.Mockup;
import com.ralrenex.data.operations.MockupOperations;
import com.ralrenex.util.AppUtils;

import java.util.List;
import java.util.Random;

public class VersionFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private RecyclerView recyclerView;
	/**
	 * Package-private so the click listeners and the action mode callback can reach it; built in
	 * setupRecyclerView.
	 */
	MockupAdapter adapter;
	private TextView messageView;
	private ProgressBar progressBar;
	SwipeRefreshLayout refreshLayout;
	private Menu menu;
	/**
	 * Last permission level read by the permission loader; stays 0 until that loader delivers a
	 * row.
	 */
	private int permissions;
	/**
	 * Set by ItemLongClickListener when selection mode starts and set back to null when it ends;
	 * while it is non-null, ItemClickListener toggles items instead of opening them.
	 */
	ActionMode actionMode;
	/**
	 * -1 until onCreate reads a value from saved state or arguments.
	 */
	public int versionId = -1;
	public int projectId = -1;
	public String versionName;
	public String projectName;
	/**
	 * Set in onActivityCreated; onResume restores the toolbar titles only once it is true.
	 */
	public boolean active = false;
	private boolean cameraAvailable = true;
	/**
	 * Written by the mockup loader from its row count and read by VersionReceiver to decide
	 * whether a message replaces the empty grid.
	 */
	boolean isEmpty = false;
	/**
	 * Set by VersionReceiver when the download reports no account; after that, an empty mockup
	 * load shows the empty-state message instead of the progress bar.
	 */
	boolean accountMissing = false;
	private BroadcastReceiver receiver = new VersionReceiver(this);
	/**
	 * Only ever set to true, by the permission loader; it blocks the four menu actions in
	 * onOptionsItemSelected.
	 */
	private boolean isSampleProject = false;
	private static String TAG = "VersionFragment";

	/**
	 * Uses the same keys that onSaveInstanceState writes, so onCreate reads both sources the same
	 * way.
	 */
	public static VersionFragment newInstance(int versionId, int projectId,
			String versionName, String projectName) {
		VersionFragment fragment = new VersionFragment();
		Bundle args = new Bundle();
		args.putInt("bundle_version_id", versionId);
		args.putInt("bundle_project_id", projectId);
		args.putString("bundle_version_name", versionName);
		args.putString("bundle_project_name", projectName);
		fragment.setArguments(args);
		return fragment;
	}

	public VersionFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_version, container,
				false);
		recyclerView = (RecyclerView) view.findViewById(R.id.grid);
		messageView = (TextView) view.findViewById(R.id.msg);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		refreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.refresh_layout);
		refreshLayout.setOnRefreshListener(new RefreshListener(this));
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();

		// Saved state takes priority over the arguments; each key is checked on its own, so a
		// missing key leaves -1 or null in place.
		if (savedInstanceState != null) {
			if (savedInstanceState
					.containsKey("bundle_version_id")) {
				versionId = savedInstanceState
						.getInt("bundle_version_id");
			}
			if (savedInstanceState
					.containsKey("bundle_project_id")) {
				projectId = savedInstanceState
						.getInt("bundle_project_id");
			}
			if (savedInstanceState
					.containsKey("bundle_version_name")) {
				versionName = savedInstanceState
						.getString("bundle_version_name");
			}
			if (savedInstanceState
					.containsKey("bundle_project_name")) {
				projectName = savedInstanceState
						.getString("bundle_project_name");
			}
		} else if (args != null) {

			versionId = args.getInt("bundle_version_id");
			projectId = args.getInt("bundle_project_id");
			versionName = args.getString("bundle_version_name");
			projectName = args.getString("bundle_project_name");
		}
		// Stores this version's project id as the default project id, synchronously through
		// commit; with neither source present this writes -1.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putInt("default_project_id", projectId)
				.commit();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Checked once here; onCreateOptionsMenu hides the camera item when it is false.
		cameraAvailable = AppUtils.hasCamera(getActivity());
		setHasOptionsMenu(true);
		active = true;
		// Must run before the loaders start, because the mockup branch of handleLoadFinished calls
		// adapter.loadMockups.
		setupRecyclerView();

		// initLoader reuses a loader that survived a configuration change, so its current cursor
		// is delivered again instead of being queried again.
		getLoaderManager().initLoader(997, null, this);
		getLoaderManager().initLoader(987,  null, this);
		((DrawerBaseActivity) getActivity()).setActionTitles(projectName,
				versionName);
		// A fresh download starts each time the activity is created; its result comes back through
		// VersionReceiver.
		downloadMockups();
	}

	private void setupRecyclerView() {
		// Two spans in vertical orientation lay the mockups out in two columns.
		GridLayoutManager gridLayoutManager = new GridLayoutManager(
				getActivity(), 2);
		gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(gridLayoutManager);

		// specify an adapter
		adapter = new MockupAdapter(getActivity(), recyclerView);
		recyclerView.setAdapter(adapter);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		adapter.setOnItemClickListener(new ItemClickListener(this));
		adapter.setOnItemLongClickListener(new ItemLongClickListener(this));
	}

	/**
	 * Calls deleteMockup once per mockup with false, then runs refreshMockups once afterwards; an
	 * empty list makes no calls at all.
	 */
	void removeMockups(List<Mockup> mockupsToDelete) {
		for (Mockup m : mockupsToDelete) {
			MockupOperations.forMockup(m).deleteMockup(getActivity(), false);
		}
		// Refresh once if any mockups were removed
		if (mockupsToDelete.size() > 0) {
			MockupOperations.refreshMockups(getActivity());
		}
	}

	final void openMockup(int mockupId) {
		((MainActivity) getActivity()).showMockups(versionId, mockupId);
	}

	/**
	 * Item type 703 matches the suffix of the broadcast action that VersionReceiver is registered
	 * for in onResume.
	 */
	final void downloadMockups() {
		Intent intent = new Intent(getActivity(), DownloaderService.class);
		intent.putExtra("extra_item_type", 703);
		intent.putExtra("extra_id", versionId);
		getActivity().startService(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Titles are restored only after onActivityCreated has run and while the fragment is
		// visible.
		if (active && !isHidden())
			((DrawerBaseActivity) getActivity()).setActionTitles(projectName,
					versionName);
		// Registered here and removed in onPause, so broadcasts that arrive while the fragment is
		// paused are never seen.
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(receiver, new IntentFilter("action_loading_finished/703"));

	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(receiver);
	}

	/**
	 * Switches between the progress bar and the message view; 672 and 673 also attach tap
	 * listeners, and any code not listed changes nothing.
	 */
	public void setViewState(int viewStateType) {
		switch (viewStateType) {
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
			messageView.setText(R.string.no_mockups_yet);
			messageView.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_add_first_mockup, 0, 0);
			// Tapping the empty-state message triggers the toolbar's add-mockup action.
			messageView.setOnClickListener(new AddMockupClickListener(this));
			break;
		case 673:
			progressBar.setVisibility(View.GONE);
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(R.string.error_no_connection_tap);
			messageView.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_refresh, 0, 0);
			// Tapping this message restarts the download and shows the progress bar again.
			messageView.setOnClickListener(new EmptyStateClickListener(this));
			break;
		case 674:
			progressBar.setVisibility(View.GONE);
			messageView.setVisibility(View.VISIBLE);
			messageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			messageView.setText(R.string.error_sync);
			break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Any id other than 997, including 987, gets the project permission query.
		if (id == 997) {
			// Selects this version's undeleted mockups, each with a count of threads whose deleted
			// flag is 0 or NULL, sorted by mockup_order.
			return new CursorLoader(getActivity(),
					Uri.parse(LaunchProvider.CONTENT_URI + "/114"),
					new String[] { "mockup._id",
							"mockup.name",
							"mockup.version_id",
							"mockup.img_url",
							"mockup.thumb_url",
							"COUNT (thread._id) AS threads_count" },
					"version_id=" + versionId
							+ " AND mockup.deleted=0"
							+ " AND (thread.deleted=0"
							+ " OR thread.deleted IS NULL)",
					null,
					"mockup_order ASC") {
				// Made here, on the main thread: its Handler needs the main Looper.
				private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

				/**
				 * Watches the provider root before the rows are read, so mockups that a download
				 * writes while this load is on its way to handleLoadFinished still reload the grid.
				 */
				@Override
				public Cursor loadInBackground() {
					// Uses the loader's stored query parameters, so this override keeps the
					// columns, filter and order given to the constructor.
					Cursor cursor = getContext().getContentResolver().query(getUri(), getProjection(),
							getSelection(), getSelectionArgs(), getSortOrder());
					// A notification on the provider root or any URI below it reloads this cursor,
					// not just a change on the mockup path.
					cursor.setNotificationUri(getContext().getContentResolver(), LaunchProvider.CONTENT_URI);
					cursor.registerContentObserver(observer);
					// Counting forces the query to run and fill its window here on the background
					// thread, not later on the main thread.
					cursor.getCount();
					return cursor;
				}
			};
		} else {
			return new CursorLoader(getActivity(), Uri.parse(LaunchProvider.CONTENT_URI
					+ "/502"), new String[]{
					"project.permissions",
					"project.is_sample_project"},
					null, new String[]{String.valueOf(versionId)}, null);
		}

	}


	public void handleLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Column 0 is permissions and column 1 is is_sample_project, following the projection
		// order. Without a row (no permission data yet), nothing is applied.
		if (loader.getId() == 987){
			if (!data.moveToFirst()) return;
			// Stored so a menu built later is hidden by onCreateOptionsMenu; when the menu already
			// exists, the items are hidden right here.
			permissions = data.getInt(0);
			// Permission levels 2 and 3 hide the editing actions
			if ((data.getInt(0) == 2 || data.getInt(0) == 3) && menu != null) {
				menu.findItem(R.id.action_add_mockup).setVisible(false);
				menu.findItem(R.id.action_edit_version).setVisible(false);
				menu.findItem(R.id.action_delete_version).setVisible(false);
			}
			// Sample projects cannot be edited
			if (data.getInt(1) == 1) {
				isSampleProject = true;
			}
		}
		else{
			// Sets the delivered cursor's notification URI to the provider root again, matching
			// loadInBackground.
			data.setNotificationUri(getActivity().getContentResolver(),
					LaunchProvider.CONTENT_URI);
			// Worked cases: 0 rows with no missing account shows the progress bar while the
			// download runs; 0 rows after a no-account broadcast shows the empty message; 5 rows
			// shows only the grid.
			if (data.getCount() == 0 && accountMissing == false) {
				isEmpty = true;
				setViewState(671);
			} else if (data.getCount() == 0)  {
				isEmpty = true;
				setViewState(672);
				
			}
			else {
				isEmpty = false;
				setViewState(670);
			}
			// The adapter receives the cursor in every case, including an empty one.
			adapter.loadMockups(data);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		handleLoadFinished(loader, data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True for each of the four handled items, even when a sample project only shows a toast.
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_add_mockup_storage:
			if (isSampleProject) {
				Toast.makeText(getActivity(), R.string.error_sample_project,
						Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent();
				// Show only images, no videos or anything else
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				Intent chooserIntent = Intent.createChooser(intent,
				getString(R.string.get_img_from));
				// Started from the activity, so the result with request code 654 goes to the
				// activity's onActivityResult, not to this fragment.
				getActivity().startActivityForResult(chooserIntent, 654);
			}
			break;
		case R.id.action_add_mockup_camera:
			if (isSampleProject) {
				Toast.makeText(getActivity(), R.string.error_sample_project,
						Toast.LENGTH_LONG).show();
			} else {
				Intent cameraIntent = new Intent(getActivity(),
						CameraActivity.class);
				// Passes the version id to CameraActivity; its result also comes back with request
				// code 654.
				cameraIntent.putExtra(IntentExtras.extraVersionIdKey, versionId);
				getActivity().startActivityForResult(cameraIntent, 654);
			}
			break;
		case R.id.action_edit_version:
			if (isSampleProject) {
				Toast.makeText(getActivity(), R.string.error_sample_project,
						Toast.LENGTH_LONG).show();
			} else {
				// Shown through the activity's framework FragmentManager because these dialogs
				// extend android.app.DialogFragment.
				DialogFragment fragment = AddEditVersionDialog
						.newEditInstance(102, versionId, true);
				fragment.show(getActivity().getFragmentManager(), "add_version_dialog");
			}
			break;
		case R.id.action_delete_version:
			if (isSampleProject) {
				Toast.makeText(getActivity(), R.string.error_sample_project,
						Toast.LENGTH_LONG).show();
			} else {
				// The message includes the version name; 702 and the version id are passed to the
				// dialog unchanged.
				DialogFragment deleteVersionDialog = DeleteMockupDialog
						.newInstance(
								getString(R.string.dialog_delete_version,
										versionName), 702, versionId);
				deleteVersionDialog.show(getActivity().getFragmentManager(), "deleteDialog");
			}
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept so handleLoadFinished can hide items when the permission loader finishes after the
		// menu is built.
		this.menu = menu;
		inflater.inflate(R.menu.versions, menu);
		// Same hiding rule as the permission branch of handleLoadFinished, for when the
		// permissions arrived before the menu was built.
		if (permissions == 2 || permissions == 3) {
			menu.findItem(R.id.action_add_mockup).setVisible(false);
			menu.findItem(R.id.action_edit_version).setVisible(false);
			menu.findItem(R.id.action_delete_version).setVisible(false);
		}
		if (!cameraAvailable) {
			menu.findItem(R.id.action_add_mockup_camera).setVisible(false);
		}
	}

	/**
	 * Queues an insert of a new local mockup row for this version through SaveToDbService. The id
	 * is a random non-positive number, so nextInt -42 gives -42. The name is null, the file path
	 * serves as both image and thumbnail, the row is marked dirty and both timestamps are 0.
	 */
	public void addLocalMockup(String filePath) {
		Random r = new Random();
		ContentValues cv = new ContentValues();
		cv.put("_id", -Math.abs(r.nextInt()));
		cv.putNull("name");
		cv.put("version_id", versionId);
		cv.put("img_url", filePath);
		cv.put("thumb_url", filePath);
		cv.put("dirty", 1);
		cv.put("created_at", 0);
		cv.put("modified_at", 0);
		Intent intent = new Intent(getActivity(), SaveToDbService.class);
		intent.putExtra("extra_uri", Uri.parse(LaunchProvider.CONTENT_URI + "/203"));
		intent.putExtra("extra_where", "_id=" + versionId);
		intent.putExtra("extra_uri_notification", Uri.parse(LaunchProvider.CONTENT_URI + "/103"));
		intent.putExtra("extra_content_values", cv);
		getActivity().startService(intent);
	}

	/**
	 * Writes the keys that onCreate checks first, so a recreated fragment keeps its version even
	 * if the arguments differ.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("bundle_version_id", versionId);
		outState.putInt("bundle_project_id", projectId);
		outState.putString("bundle_version_name", versionName);
		outState.putString("bundle_project_name", projectName);
	}

	/**
	 * Scrolls to the position that the adapter's selectMockup returns for the given id.
	 */
	public void scrollToMockup(int id) {
		recyclerView.getLayoutManager().scrollToPosition(adapter.selectMockup(id));

	}

}
