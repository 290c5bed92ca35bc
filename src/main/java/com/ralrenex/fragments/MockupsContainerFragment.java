/*
 * Shows the mockups of one version in a pager under a toolbar that holds a mode spinner and action
 * items. Two cursor loaders drive it. Loader 982 reads the owning project's permissions and sample
 * flag, and when it returns a row it starts loader 992, which reads the version's non-deleted
 * mockups in order and fills the pager. Version, mockup and mode come from saved state, or on
 * first creation from arguments and shared preferences. Menu visibility is recomputed whenever
 * permissions, mockups or mode change. Edits are written as dirty rows through SaveToDbService or
 * UpdateInDbService intents.
 */
package com.ralrenex.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.ralrenex.IntentExtras;
import com.ralrenex.R;
import com.ralrenex.activities.CameraActivity;
import com.ralrenex.activities.MainActivity;
import com.ralrenex.activities.PreviewActivity;
import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.SaveToDbService;
import com.ralrenex.data.UpdateInDbService;
import com.ralrenex.data.adapters.MockupPagerAdapter;
import com.ralrenex.data.adapters.ModeSpinnerAdapter;
import com.ralrenex.data.entities.Mockup;
import com.ralrenex.data.entities.CommentThread;
import com.ralrenex.data.sync.SyncObserver;
import com.ralrenex.util.AppUtils;
import com.ralrenex.errors.FileSizeException;

import java.util.Random;

public class MockupsContainerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, Toolbar.OnMenuItemClickListener {

    /**
     * A new observer is created and registered on the sync_to_network URI in each onResume, and
     * unregistered in onPause.
     */
    private SyncObserver syncObserver;

    /**
     * Read from column 1 of the 982 result. When true, rename, delete and both replace actions
     * show a toast instead of acting.
     */
    public boolean isSampleProject = false;

	/**
	 * Null until loader 982 returns a row. A lower value unlocks more actions in
	 * updateMenuVisibility.
	 */
	private Integer permissions;

    ModeSpinnerAdapter spinnerAdapter;
    MockupPagerAdapter pagerAdapter;

    private Toolbar toolbar;
    private Spinner modeSpinner;

    /**
     * Non-null only between startActionMode and finishActionMode; isActionModeActive reports
     * exactly this.
     */
    private ActionMode actionMode;


    private ViewPager pager;
	/**
	 * Set in setupToolbar during onCreateView, so updateMenuVisibility can only run after the view
	 * exists.
	 */
	private Menu menu;

	private MenuItem removeThreadMenuItem;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mockups_container, null);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        pager = (ViewPager) view.findViewById(R.id.pager);
        // Keeps one page on each side of the current mockup alive.
        pager.setOffscreenPageLimit(1);

        // The pages are nested fragments, so the adapter uses the child fragment manager.
        pagerAdapter = new MockupPagerAdapter(getChildFragmentManager());

        pager.setOnPageChangeListener(new MockupPageChangeListener(this));

        // The spinner is added to the toolbar in code and stays hidden by updateMenuVisibility
        // until a version, permissions and mockups are all present.
        modeSpinner = new Spinner(getActivity());
        toolbar.addView(modeSpinner);

        spinnerAdapter = new ModeSpinnerAdapter(getActivity());

        modeSpinner.setAdapter(spinnerAdapter);
        modeSpinner.setOnItemSelectedListener(new MockupSpinnerListener(this));
        // Must run after pagerAdapter and modeSpinner exist, because updateMenuVisibility reads
        // both.
        setupToolbar();
		return view;
	}

	/**
	 * A null version means none is selected yet. A null mockup id makes the next mockup load pick
	 * the first mockup.
	 */
	private Integer versionId;
	private Integer mockupId;


	/**
	 * Records the id without moving the pager; in multi-pane layouts it also highlights the mockup
	 * in the activity.
	 */
	void selectMockup(int mockupId){
		this.mockupId = mockupId;
		if(AppUtils.isMultiPane(getActivity())){
			((MainActivity)getActivity()).highlightMockup(this.mockupId);
		}
	}

    private void setupToolbar(){
        // The back arrow appears only in single-pane layouts.
        if(!AppUtils.isMultiPane(getActivity())){
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

            toolbar.setNavigationOnClickListener(new BackClickListener(this));
        }
        toolbar.inflateMenu(R.menu.mockups);
        menu = toolbar.getMenu();
        removeThreadMenuItem = menu.findItem(R.id.action_remove_thread);
        // Starts hidden; other code reaches it through getRemoveThreadMenuItem.
        removeThreadMenuItem.setVisible(false);
        updateMenuVisibility();
        toolbar.setOnMenuItemClickListener(this);
    }

	/**
	 * A new or first version stores both ids and reloads the permissions, which in turn reload the
	 * mockups. The same version with a mockup id scrolls the pager to it with animation, and the
	 * same version with a null id reloads the mockups only.
	 */
	public void selectVersionMockup(Integer versionId, Integer mockupId){
        // Ends any contextual action mode tied to the previous selection before the selection
        // changes.
        finishActionMode();
		if(this.versionId == null || !this.versionId.equals(versionId)){
			this.versionId = versionId;
			this.mockupId = mockupId;
			// Destroying loader 992 makes refreshMockups find no loader and call initLoader, which
			// builds a fresh query with the new versionId instead of reusing the old version's
			// loader.
			getLoaderManager().destroyLoader(992);
			getLoaderManager().restartLoader(982, null, this);
		} else {
            if(mockupId != null) {
                this.mockupId = mockupId;
                int pos = pagerAdapter.indexOfMockupId(this.mockupId);
                // -100 means the mockup was not found
                if (pos != -100){
                    pager.setCurrentItem(pos,true);
                    spinnerAdapter.setMockupName(pos, pagerAdapter.getMockupName(pos));
                }
            } else {
                // restartLoader rebuilds the query, so the mockup list is read again for the same
                // version.
                getLoaderManager().restartLoader(992, null, this);
            }
		}
		if(AppUtils.isMultiPane(getActivity())){
			((MainActivity)getActivity()).highlightVersion(versionId);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(savedInstanceState != null){
            mode = savedInstanceState.getInt("saved_state_mode", 331);
			// getInt returns 0 for a missing key, so containsKey keeps the ids null when nothing
			// was saved.
			if(savedInstanceState.containsKey("saved_state_version")){
			    versionId = savedInstanceState.getInt("saved_state_version");
            }
            if(savedInstanceState.containsKey("saved_state_mockup")){
			    mockupId = savedInstanceState.getInt("saved_state_mockup");
            }
		} else {
            // Reads the same key that setMode writes, so a new fragment opens in the last mode
            // chosen; it defaults to 331.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            mode = prefs.getInt("saved_state_mode", 331);

			if(getArguments() != null){
				// If arguments exist but lack a key, the id becomes 0 rather than null.
				versionId = getArguments().getInt("versionId");
				mockupId = getArguments().getInt("mockupId");
			}
		}
        // The mode is set before setAdapter so the first pages are built in the restored mode.
        pagerAdapter.setMode(mode);
        pager.setAdapter(pagerAdapter);
        modeSpinner.setSelection(spinnerAdapter.indexOfMode(mode));

        // initLoader reuses an existing loader across recreation; its result starts the mockup
        // load in handleLoadResult.
        getLoaderManager().initLoader(982, null, this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		syncObserver = new SyncObserver(getActivity());
		Uri networkSyncUri = Uri.parse(LaunchProvider.CONTENT_URI + "/sync_to_network");
		getActivity().getContentResolver().registerContentObserver(networkSyncUri, false, syncObserver);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getActivity().getContentResolver().unregisterContentObserver(syncObserver);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		// 655 is the request code of both replace actions, from storage and from the camera. A
		// FileSizeException or a file that can't be read shows a toast and leaves the mockup
		// unchanged.
		if (requestCode == 655) {
	        // Make sure the request was successful
	        if (resultCode == Activity.RESULT_OK) {
	        	String path = null;
				try {
					// Shrinks the picked image with AppUtils.shrinkBitmap, passing 2700 by 2700
					// and JPEG. The returned local path is what gets stored.
					path = AppUtils.shrinkBitmap(getActivity(), resultIntent.getData(), 2700, 2700, Bitmap.CompressFormat.JPEG);
				} catch (FileSizeException e) {
					Toast.makeText(getActivity(), R.string.error_exceeded_storage, Toast.LENGTH_LONG).show();
					return;
				}
				if (path == null) {
					Toast.makeText(getActivity(), R.string.error_mockup_file_error, Toast.LENGTH_LONG).show();
					return;
				}
	        	updateMockupImage(path);
	        }
		}
	}
	
	/**
	 * Points both the image and the thumbnail at the new local file, marks the row dirty and
	 * stamps the modification time. The notification URI matches the one handleLoadResult sets on
	 * the mockup cursor.
	 */
	public void updateMockupImage(String path){
		ContentValues cv = new ContentValues();
		cv.put("img_url", path);
		cv.put("thumb_url", path);
		cv.put("dirty", 1);
		cv.put("modified_at", System.currentTimeMillis());

        Intent intent = new Intent(getActivity(), UpdateInDbService.class);
        intent.putExtra("extra_uri", Uri.parse(LaunchProvider.CONTENT_URI + "/303"));
        // Uses the page currently shown, not the mockupId field, which this local variable
        // shadows.
        int mockupId = pagerAdapter.getMockup(pager.getCurrentItem()).id;
        intent.putExtra("extra_where", "_id=" + mockupId);
        intent.putExtra("extra_uri_notification", Uri.parse(LaunchProvider.CONTENT_URI + "/103"));
        intent.putExtra("extra_content_values", cv);
        getActivity().startService(intent);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Joins mockup, version and device rows. versionId is inlined into the selection, so a
		// null version gives "version._id=null", which matches no rows in SQL.
		if(id == 992){
			// Mockups of the current version
            Uri uri = Uri.parse(LaunchProvider.CONTENT_URI + "/104");
            String[] projection = { "mockup._id",
                    "mockup.name",
            		"mockup.version_id",
            		"mockup.img_url",
            		"mockup.thumb_url",
            		"device.width",
            		"device.height",
            		"version.orientation",
            		"version.device_safe_name",
            		"version.custom_device_width",
            		"version.custom_device_height",
            		"mockup.server_id",
                    "mockup.header_height",
                    "mockup.footer_height"};
            String selection = "mockup.version_id=version._id AND "
                    + "version.device_safe_name=device.safe_name AND "
                    + "version._id=" + versionId + " AND "
                    + "mockup.deleted==0";
            String sortOrder = "mockup_order ASC";
            return new CursorLoader(getActivity(), uri, projection, selection, null, sortOrder);
		} else {
            // Permissions of the project owning the current version
            Uri uri = Uri.parse(LaunchProvider.CONTENT_URI + "/502");
            String[] projection = {"project.permissions",
                    "project.is_sample_project"};
            String selection = null;
            // The selection is null, and the version id travels as the only selection argument for
            // the /502 query.
            String selectionArgs[] = {String.valueOf(versionId)};
            return new CursorLoader(getActivity(), uri, projection, selection, selectionArgs, null);
        }
	}

	private Integer pendingHotspotId;

    public void handleLoadResult(Loader<Cursor> loader, Cursor c){
		if(loader.getId() == 982){
			// An empty permissions cursor changes nothing, so the mockups are never loaded for
			// that version.
			if(c.getCount() != 0){
				c.moveToFirst();
				// Column 0 is project.permissions and column 1 is project.is_sample_project,
				// following the projection order.
				permissions = c.getInt(0);
				updateMenuVisibility();
                isSampleProject = c.getInt(1) == 1;
				refreshMockups();
			}
		} else if(loader.getId() == 992){
            // Changes notified at /103 make this loader reload the mockups.
            c.setNotificationUri(getActivity().getContentResolver(), Uri.parse(LaunchProvider.CONTENT_URI + "/103"));
            pagerAdapter.loadMockups(c);
			if(c.getCount() > 0){
				// With no chosen mockup the first one in mockup_order is selected.
				if(mockupId == null){
					mockupId = pagerAdapter.getMockup(0).id;
				}
				if(AppUtils.isMultiPane(getActivity())){
					((MainActivity)getActivity()).highlightMockup(mockupId);
				}
                int pos = pagerAdapter.indexOfMockupId(mockupId);
                if (pos != -100){
                    // Scrolls without animation on load, unlike the animated jump when the user
                    // selects a mockup.
                    pager.setCurrentItem(pos,false);
                    spinnerAdapter.setMockupName(pos, pagerAdapter.getMockupName(pos));
                }
			}
            // Runs after loadMockups because visibility depends on the pager's mockup count.
            updateMenuVisibility();
		}
	}

    @Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        handleLoadResult(loader, c);
	}

	/**
	 * A reset loader must be restarted to run again. Otherwise initLoader either creates it or
	 * reuses the existing one and its last result.
	 */
	private void refreshMockups(){
		if(getLoaderManager().getLoader(992) != null && getLoaderManager().getLoader(992).isReset()){
			getLoaderManager().restartLoader(992, null, this);
		} else {
			getLoaderManager().initLoader(992, null, this);
		}
	}

	

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	/**
	 * Actions appear only when a version, permissions and at least one mockup are all present. A
	 * lower permission value unlocks more. For example, 2 allows threads in mode 332 but hides
	 * rename, replace and delete. Other combinations (mode 333, or no permission for the mode)
	 * hide the hotspot and thread items.
	 */
	private void updateMenuVisibility(){
		if(versionId != null && permissions != null && pagerAdapter.getCount() > 0){
            modeSpinner.setVisibility(View.VISIBLE);
            menu.findItem(R.id.action_play).setVisible(true);
			
			menu.findItem(R.id.action_change_name).setVisible(true);
			menu.findItem(R.id.action_replace_img).setVisible(true);
			menu.findItem(R.id.action_delete_mockup).setVisible(true);
            if(mode == 331 && permissions <= 1){
                menu.findItem(R.id.action_add_hotspot).setVisible(true);
                menu.findItem(R.id.action_add_thread).setVisible(false);
                // Remove-thread is hidden only in this branch; the other branches leave it as
                // other code last set it.
                menu.findItem(R.id.action_remove_thread).setVisible(false);
            } else if(mode == 332 && permissions <= 2){
                menu.findItem(R.id.action_add_hotspot).setVisible(false);
                menu.findItem(R.id.action_add_thread).setVisible(true);
            } else {
                menu.findItem(R.id.action_add_hotspot).setVisible(false);
                menu.findItem(R.id.action_add_thread).setVisible(false);
            }
		} else {
            modeSpinner.setVisibility(View.GONE);
			menu.findItem(R.id.action_play).setVisible(false);
			menu.findItem(R.id.action_change_name).setVisible(false);
			menu.findItem(R.id.action_replace_img).setVisible(false);
			menu.findItem(R.id.action_delete_mockup).setVisible(false);
            menu.findItem(R.id.action_add_hotspot).setVisible(false);
            menu.findItem(R.id.action_add_thread).setVisible(false);
		}
		// This check must come after the branches above, because it overrides the visible flags
		// they set for rename, replace and delete.
		if(permissions != null && permissions > 1){
			menu.findItem(R.id.action_change_name).setVisible(false);
			menu.findItem(R.id.action_replace_img).setVisible(false);
			menu.findItem(R.id.action_delete_mockup).setVisible(false);
		}
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The mode is always saved, but the ids are saved only when set, matching the containsKey
        // checks on restore.
        outState.putInt("saved_state_mode", mode);
		if(versionId != null){
			outState.putInt("saved_state_version", versionId);
        }
        if(mockupId != null){
            outState.putInt("saved_state_mockup", mockupId);
        }
    }

    private int mode;
    /**
     * Updates the adapter and the menu, and persists the mode with apply so later fresh fragments
     * start in it.
     */
    final void setMode(int mode){
        this.mode = mode;
        pagerAdapter.setMode(mode);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("saved_state_mode", mode).apply();
        updateMenuVisibility();
    }

    public Integer getVersionId() {
        return versionId;
    }

    public Integer getPermissions() {
        return permissions;
    }

    public Toolbar getToolbar(){
        return toolbar;
    }

    public MenuItem getRemoveThreadMenuItem(){
        return removeThreadMenuItem;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Uses the platform fragment manager because the dialogs are android.app DialogFragments.
        FragmentManager fm = getActivity().getFragmentManager();
        // Read before the switch; every action except the two replace-from-storage branches uses
        // this mockup.
        Mockup mockup = pagerAdapter.getMockup(pager.getCurrentItem());
        switch(item.getItemId()){
            case R.id.action_change_name:
                if(isSampleProject){
                    Toast.makeText(getActivity(), R.string.error_sample_project, Toast.LENGTH_LONG).show();
                } else {
                    DialogFragment dialog = EditMockupNameDialog.newInstance(mockup.id, mockup.name);
                    dialog.show(fm, "nameDialog");
                }
                return true;
            case R.id.action_delete_mockup:
                if(isSampleProject){
                    Toast.makeText(getActivity(), R.string.error_sample_project, Toast.LENGTH_LONG).show();
                } else {
                    DialogFragment dialog = DeleteMockupDialog.newInstance(getString(R.string.dialog_delete_mockup, mockup.name), 703, mockup.id);
                    dialog.show(fm, "deleteDialog");
                }
                return true;
            case R.id.action_replace_mockup_storage:
                if(isSampleProject){
                    Toast.makeText(getActivity(), R.string.error_sample_project, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    // Both replace actions use request code 655, so onActivityResult handles them
                    // the same way.
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.get_img_from)), 655);
                }
                return true;
            case R.id.action_replace_mockup_camera:
                if(isSampleProject){
                    Toast.makeText(getActivity(), R.string.error_sample_project, Toast.LENGTH_LONG).show();
                } else {
                    Intent cameraIntent = new Intent(getActivity(), CameraActivity.class);
                    cameraIntent.putExtra(IntentExtras.extraVersionIdKey, mockup.versionId);
                    startActivityForResult(cameraIntent, 655);
                }
                return true;
            case R.id.action_play:
                Intent playIntent = new Intent(getActivity(), PreviewActivity.class);
                playIntent.putExtra(IntentExtras.extraVersionIdKey, versionId);
                if(pager != null && pagerAdapter != null){
                    playIntent.putExtra(IntentExtras.KEY_ORIENTATION_MOCKUP, mockup.orientation);
                }
                startActivity(playIntent);
                return true;
            case R.id.action_add_hotspot:
            {

                addHotspot(mockup.id);

                return true;
            }
            case R.id.action_add_thread:
                addThread(mockup.id);
                return true;
        }
        return false;
    }


    private void addHotspot(int mockupId){
        // negative ids mark records not yet synced
        int tempId = -Math.abs(new Random().nextInt());

        Intent inServiceIntent = new Intent(getActivity(), SaveToDbService.class);
        ContentValues cv = new ContentValues();
        cv.put("_id", tempId);
        cv.put("dirty", 1);
        // left/top 0.4 and right/bottom 0.6 give a box centred at 0.5 on both axes, 0.2 wide and
        // 0.2 tall in the same units.
        cv.put("left", 0.4f);
        cv.put("top", 0.4f);
        cv.put("right", 0.6f);
        cv.put("bottom", 0.6f);
        cv.put("mockup_id", mockupId);
        inServiceIntent.putExtra("extra_uri", Uri.parse(LaunchProvider.CONTENT_URI + "/205"));
        inServiceIntent.putExtra("extra_uri_notification", Uri.parse(LaunchProvider.CONTENT_URI + "/105"));
        inServiceIntent.putExtra("extra_content_values", cv);
        getActivity().startService(inServiceIntent);

        // Set after the save service is started; other code reads it through getPendingHotspotId
        // and resets it with clearPendingHotspotId.
        pendingHotspotId = tempId;
    }

    public Integer getPendingHotspotId(){
        return pendingHotspotId;
    }

    public void clearPendingHotspotId(){
        pendingHotspotId = null;
    }


    private void addThread(int mockupId){
        int tempId = -Math.abs(new Random().nextInt());
        // Only the id, x and y of this object are written to the row; its fourth argument is not
        // stored.
        CommentThread thread = new CommentThread(tempId, 0.5F, 0.5F, "slider");

        Intent threadServiceIntent = new Intent(getActivity(), SaveToDbService.class);

        ContentValues cv = new ContentValues();
        cv.put("_id", thread.id);
        cv.put("x", thread.x);
        cv.put("y", thread.y);
        cv.put("dirty", 1);
        cv.put("created_at", System.currentTimeMillis());
        cv.put("mockup_id", mockupId);
        threadServiceIntent.putExtra("extra_uri", Uri.parse(LaunchProvider.CONTENT_URI + "/206"));
        threadServiceIntent.putExtra("extra_uri_notification", Uri.parse(LaunchProvider.CONTENT_URI + "/106"));
        threadServiceIntent.putExtra("extra_content_values", cv);
        getActivity().startService(threadServiceIntent);
    }


    public void startActionMode(ActionMode.Callback callback) {
        // The action mode is started from the toolbar view, and its handle is kept so
        // finishActionMode can end it.
        actionMode = getToolbar().startActionMode(callback);
    }

    public void finishActionMode(){
        if(actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    public boolean isActionModeActive(){
        if(actionMode != null){
            return true;
        } else {
            return false;
        }
    }
}
