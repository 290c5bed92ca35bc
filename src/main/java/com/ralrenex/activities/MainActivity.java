/*
 * Hosts the main screen: a drawer listing projects and versions, a content pane for a project or
 * version, and a mockups pane. onCreate may end early for a user without an account. Otherwise it
 * restores saved flags, sets up the drawer, and starts loader 999 and an initial sync through
 * DownloaderService. Each project load goes through onProjectsLoaded, which rebuilds the drawer
 * adapter, decides whether to start a download and chooses which fragment to show, consuming
 * pendingProjectId and the version id extra once each. Project and version fragments share one
 * container and one tag, so the current one can be found again after recreation.
 */
package com.ralrenex.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ralrenex.IntentExtras;
import com.ralrenex.R;
import com.ralrenex.data.DownloaderService;
import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.adapters.MenuExpandableAdapter;
import com.ralrenex.data.entities.Item;
import com.ralrenex.data.entities.Screen;
import com.ralrenex.data.sync.NetworkUtilities;
import com.ralrenex.data.sync.SyncObserver;
import com.ralrenex.fragments.AccountExpiredDialog;
import com.ralrenex.fragments.DrawerFragment;
import com.ralrenex.fragments.MockupsContainerFragment;
import com.ralrenex.fragments.ProjectDialogFragment;
import com.ralrenex.fragments.ProjectFragment;
import com.ralrenex.fragments.SneakPeekDialogFragment;
import com.ralrenex.fragments.VersionFragment;
import com.ralrenex.util.AppUtils;
import com.ralrenex.errors.FileSizeException;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends DrawerBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

  DrawerFragment drawerFragment;
  Fragment currentFragment;
  private MockupsContainerFragment mockupsContainer;
  SyncObserver syncObserver;
  private Integer pendingProjectId;
  private boolean downloaded = false;
  boolean noProjects = false;
  boolean noAccount = false;
  private boolean sneakPeekShown = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Fabric.with(this, new Crashlytics());

    // Restores the flags written in onSaveInstanceState, so the keys must match there.
    if (savedInstanceState != null) {
      downloaded = savedInstanceState.getBoolean("saved_state_downloaded", false);
      noAccount = savedInstanceState.getBoolean("saved_state_no_account");
      sneakPeekShown = savedInstanceState.getBoolean("saved_state_sneak_peek_shown");
    }

    // An account-less launch without a version id either ends at once or shows the sneak peek
    // dialog. sneakPeekShown is kept across recreation so the dialog appears once.
    if (NetworkUtilities.getAccount(this) == null && !sneakPeekShown &&
        !getIntent().hasExtra(IntentExtras.extraVersionIdKey)) {
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
      if (!settings.getBoolean("launched_sneak_peek", false)) {
        // Returning before setContentView keeps the rest of onCreate from running on a finishing
        // activity.
        finish();
        return;
      } else {
        new SneakPeekDialogFragment().show(getFragmentManager(), "sneak_peek");
        sneakPeekShown = true;
      }
    }

    setContentView(R.layout.activity_main);

    /***** setup usual views ******/
    setupDrawer(R.id.drawer_layout);

    // Looking up by tag picks up a fragment restored after recreation.
    currentFragment = getSupportFragmentManager().findFragmentByTag("tag_fragment_project");
    drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.left_drawer);
    mockupsContainer = (MockupsContainerFragment) getSupportFragmentManager().findFragmentById(R.id.mockups_container);

    getSupportLoaderManager().initLoader(999, null, this);

    checkAccountExpiry();

    /**** Data and content syncing ****/
    startInitialSync();

    // In single-pane layout, the mockups pane starts hidden on a fresh start, and is hidden again
    // after recreation if it was hidden before.
    if (!AppUtils.isMultiPane(this) && (savedInstanceState == null ||
        savedInstanceState.getBoolean("saved_state_details_hidden"))) {
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.hide(mockupsContainer).commit();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putBoolean("saved_state_downloaded", downloaded);
    outState.putBoolean("saved_state_no_account", noAccount);
    outState.putBoolean("saved_state_sneak_peek_shown", sneakPeekShown);
    // Read back in onCreate to decide whether to hide the mockups pane again.
    outState.putBoolean("saved_state_details_hidden", mockupsContainer.isHidden());
  }

  public void startDownload(boolean firstStart) {
    Intent intent = new Intent(this, DownloaderService.class);
    if (firstStart) {
      // The first-download extra is added only when true, so otherwise it is absent from the
      // intent.
      intent.putExtra("extra_first_download", true);
    }
    intent.putExtra("extra_item_type", 701);
    startService(intent);
  }

  private void checkAccountExpiry() {
    if (NetworkUtilities.getAccount(this) != null) {
      String expiresAt = NetworkUtilities.getUserData(this, "user_expires_at");
      String accountType = NetworkUtilities.getUserData(this, "user_account_type");
      // Non-solo accounts count as expired when no expiry is stored, or when the stored value in
      // seconds is not -1 and is earlier than now. Example: expiresAt 1000 with the clock at 2000
      // seconds shows the dialog, while -1 never does.
      if (!accountType.equals("solo") &&
          (expiresAt == null ||
              (Integer.valueOf(expiresAt) != -1 &&
                  System.currentTimeMillis() / 1000 > Integer.valueOf(expiresAt)))) {
        AccountExpiredDialog alertDialogFragment = new AccountExpiredDialog();
        // Not cancelable, so back presses and outside taps do not dismiss it.
        alertDialogFragment.setCancelable(false);
        alertDialogFragment.show(getFragmentManager(), "account_expired");
      }
    }
  }

  public void startInitialSync() {
    Intent intent = new Intent(this, DownloaderService.class);
    intent.putExtra("extra_item_type", 707);
    startService(intent);
  }

  private BroadcastReceiver loadingFinishedReceiver = new SyncStatusReceiver(this);

  @Override
  public void onResume() {
    super.onResume();
    // A new observer is made on each resume and unregistered in onPause, so registration is tied
    // to the resumed period.
    syncObserver = new SyncObserver(this);
    this.getContentResolver().registerContentObserver(
        Uri.parse(LaunchProvider.CONTENT_URI + "/sync_to_network"),
        false,
        syncObserver);

    /***** Data and content syncing ****/
    LocalBroadcastManager.getInstance(this).registerReceiver(loadingFinishedReceiver,
        new IntentFilter("action_loading_finished/701"));
  }

  @Override
  public void onPause() {
    super.onPause();
    getContentResolver().unregisterContentObserver(syncObserver);
    // Pairs with the registrations in onResume. Both must be undone here before the next resume
    // registers again.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(loadingFinishedReceiver);
  }

  public void showProjectFragment(int id, String name) {
    currentFragment = ProjectFragment.newInstance(id, name);
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    // commitAllowingStateLoss lets this run from loader callbacks even after state has been saved.
    // The shared tag lets onCreate find the fragment again.
    ft.replace(R.id.fragment_container, currentFragment, "tag_fragment_project");
    ft.commitAllowingStateLoss();
  }

  public void showVersionFragment(int versionId, String versionName, int projectId, String projectName) {
    currentFragment = VersionFragment.newInstance(versionId, projectId, versionName, projectName);
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    ft.replace(R.id.fragment_container, currentFragment, "tag_fragment_project");
    ft.commitAllowingStateLoss();

    // Opening a version also points the mockups pane at that version's mockups.
    showMockupsForVersion(versionId);
  }

  public void showDefaultMockup(int versionId) {
    // Fills the mockups pane only when it has no version yet, so an existing choice is kept.
    if (mockupsContainer.getVersionId() == null) {
      showMockupsForVersion(versionId);
    }
  }

  private void showMockupsForVersion(int versionId) {
    mockupsContainer.selectVersionMockup(versionId, null);
  }

  public void showMockups(Integer versionId, Integer mockupId) {
    mockupsContainer.selectVersionMockup(versionId, mockupId);

    // In single-pane layout the pane may be hidden, so it is shown to make the selected mockup
    // visible.
    if (mockupsContainer.isHidden()) {
      getSupportFragmentManager().beginTransaction().show(mockupsContainer).commit();
    }
  }

  private void hideProjectFragment() {
    // Removes the fragment but leaves currentFragment pointing at it.
    if (currentFragment != null) {
      getSupportActionBar().setTitle(R.string.app_name);
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.remove(currentFragment);
      ft.commitAllowingStateLoss();
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int i, Bundle args) {
    Uri projectUri = Uri.parse(
        LaunchProvider.CONTENT_URI + "/100");

    return new CursorLoader(this, projectUri,
        new String[]{"project._id", "project.name",
            "project.thumb_url",
            "version._id",
            "version.name",
            "version.project_id",
            "version.device_safe_name",
            "version.orientation",
            "project.dirty",
            "version.dirty",
            "project.deleted",
            "version.deleted",
            "project.permissions",
            "project.server_id",
            "project.is_sample_project"},
        null, null,
        "project.permissions ASC, project.created_at ASC, version.created_at DESC");
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    onProjectsLoaded(loader, cursor);
  }

  public void onProjectsLoaded(Loader<Cursor> loader, Cursor cursor) {
    // Ties the cursor to the provider URI, so the loader reloads when that data changes.
    cursor.setNotificationUri(getContentResolver(), Uri.parse(
        LaunchProvider.CONTENT_URI + "/100"));

    MenuExpandableAdapter adapter = new MenuExpandableAdapter(this, cursor);
    drawerFragment.showProjects(adapter);

    if (adapter.getGroupCount() == 0) { // no projects
      // downloaded is set true at the end of every load. Only the first load in this activity, or
      // the first after a restore with false, starts a download.
      if (!downloaded) {
        startDownload(true);
      }
      noProjects = true;
      showDrawer();
      if (noAccount) {
        // The list state is chosen in order: no account first, then no network, then whether a
        // load has already run.
        drawerFragment.showListState(672);
      } else if (!AppUtils.isNetworkAvailable(this)) {
        drawerFragment.showListState(673);
      } else {
        drawerFragment.showListState(downloaded ? 672 : 671);
      }
      hideProjectFragment();
    } else { // some projects
      noProjects = false;
      drawerFragment.showListState(670);

      // Without a project from the server yet, the first download is a full one (with versions).
      if (adapter.serverProjectRowCount > 0) {
        if (!downloaded) {
          startDownload(false);
        }
      } else if (!downloaded) {
        startDownload(true);
      }

      // A pending project from setPendingProjectId takes priority and is cleared after use.
      if (pendingProjectId != null) {
        Screen element = adapter.findProjectById(pendingProjectId);
        showProjectFragment(element.id, element.name);
        hideDrawer();
        pendingProjectId = null;
      } else if (getIntent().getIntExtra(IntentExtras.extraVersionIdKey, -1) != -1) {
        Item element = adapter.findVersionById(getIntent().getIntExtra(IntentExtras.extraVersionIdKey, -1));
        // The extra is removed so later reloads do not reopen the same version.
        getIntent().removeExtra(IntentExtras.extraVersionIdKey);
        if (element == null) {
          // The version is gone: its project, the shown project, or with neither the default one.
          Screen group = adapter.findProjectById(currentFragment instanceof VersionFragment
              ? ((VersionFragment) currentFragment).projectId : currentFragment instanceof ProjectFragment
              ? ((ProjectFragment) currentFragment).projectId : -1);
          showProjectFragment(group.id, group.name);
        } else {
          showVersionFragment(element.id, element.name, element.projectId, element.projectName);
        }
      } else if (currentFragment instanceof ProjectFragment) {
        // As the id check shows, findProjectById can return a different project from the one asked
        // for. Only then is the fragment replaced.
        Screen group = adapter.findProjectById(((ProjectFragment) currentFragment).projectId);
        if (group.id != ((ProjectFragment) currentFragment).projectId) {
          showProjectFragment(group.id, group.name);
        }
      } else if (currentFragment instanceof VersionFragment) {
        Item version = adapter.findVersionById(((VersionFragment) currentFragment).versionId);
        // The shown version is no longer in the list, so the screen falls back to its project.
        if (version == null) {
          Screen group = adapter.findProjectById(((VersionFragment) currentFragment).projectId);
          showProjectFragment(group.id, group.name);
        }
      } else if (currentFragment == null) {
        Screen group = adapter.findProjectById(-1);
        showProjectFragment(group.id, group.name);
      }
    }
    downloaded = true;
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A picked image is shrunk with 2700x2700 bounds to JPEG. A null path and a FileSizeException
    // each show an error toast, and the image is added only when a VersionFragment is shown.
    if (requestCode == 654 &&
        resultCode == Activity.RESULT_OK) {
      if ((data != null) && (data.getData() != null)) {
        try {
          // loading small res for mockups in version fragment
          String path = AppUtils.shrinkBitmap(this, data.getData(), 2700, 2700,
              Bitmap.CompressFormat.JPEG);
          if (path == null) {
            Toast.makeText(this, R.string.error_mockup_file_error, Toast.LENGTH_LONG).show();
          } else if (currentFragment instanceof VersionFragment) {
            ((VersionFragment) currentFragment).addLocalMockup(path);
          }
        } catch (FileSizeException e) {
          Toast.makeText(this, R.string.error_exceeded_storage, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_mockup_file_error, Toast.LENGTH_LONG).show();
      }
    } else if (requestCode == 656 &&
        resultCode == Activity.RESULT_OK) {
      // The image becomes the icon of the add-project dialog only while that dialog is still found
      // under its tag.
      if (data != null && getFragmentManager().findFragmentByTag("add_project_dialog") != null) {
        ((ProjectDialogFragment) getFragmentManager().findFragmentByTag("add_project_dialog"))
            .setIconFromUri(data.getData());
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Back first ends action mode, then hides the single-pane mockups pane, then steps from a
    // version to its project, and only then leaves.
    if (mockupsContainer.isActionModeActive()) {
      mockupsContainer.finishActionMode();
    } else if (!AppUtils.isMultiPane(this) && !mockupsContainer.isHidden()) {
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.hide(mockupsContainer).commit();
    } else if (currentFragment instanceof VersionFragment) {
      showProjectFragment(((VersionFragment) currentFragment).projectId,
          ((VersionFragment) currentFragment).projectName);
    } else {
      super.onBackPressed();
    }
  }

  public void setPendingProjectId(int projectId) {
    pendingProjectId = projectId;
  }

  public void highlightVersion(int versionId) {
    if (currentFragment instanceof ProjectFragment) {
      ((ProjectFragment) currentFragment).setSelectedVersion(versionId);
    }
  }

  public void highlightMockup(int mockupId) {
    if (currentFragment instanceof VersionFragment) {
      ((VersionFragment) currentFragment).scrollToMockup(mockupId);
    }
  }

  public Integer getSelectedVersionId() {
    // Looked up again rather than using mockupsContainer, and returns null when the fragment is
    // not present.
    MockupsContainerFragment mocksFragment = (MockupsContainerFragment) getSupportFragmentManager().findFragmentById(R.id.mockups_container);
    if (mocksFragment != null) {
      return mocksFragment.getVersionId();
    } else {
      return null;
    }
  }
}
