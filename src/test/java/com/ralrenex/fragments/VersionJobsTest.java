/*
 * Robolectric tests for a project's versions: adding them through the add dialog, showing them in
 * the project screen's grid, editing and deleting them from the version screen, and hiding the
 * edit actions on a project shared as commentator. Each test drives a MainActivity with helpers
 * imported from ProjectJobsTest, then checks both the views and the versions the local server
 * holds, read back as JSON. The static helpers below flush pending fragment transactions before
 * looking fragments up by tag. Wherever a result comes later, such as the dialog's device list or
 * the grid after Device.runServices, the tests wait with Device.waitFor.
 */
package com.ralrenex.fragments;

import static com.ralrenex.fragments.ProjectJobsTest.addProject;
import static com.ralrenex.fragments.ProjectJobsTest.dialog;
import static com.ralrenex.fragments.ProjectJobsTest.drawer;
import static com.ralrenex.fragments.ProjectJobsTest.logIn;
import static com.ralrenex.fragments.ProjectJobsTest.menu;
import static com.ralrenex.Device.post;
import static com.ralrenex.fragments.ProjectJobsTest.server;
import static com.ralrenex.fragments.ProjectJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ImageView;

import com.ralrenex.Device;
import com.ralrenex.IntentExtras;
import com.ralrenex.LocalServer;
import com.ralrenex.R;
import com.ralrenex.activities.MainActivity;
import com.ralrenex.data.entities.Item;
import com.ralrenex.data.sync.NetworkUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** Issue 9: the project screen's versions grid; add, edit and delete a version. */
@RunWith(RobolectricTestRunner.class)
public class VersionJobsTest {

    @Before
    public void setUp() {
        Device.setUp();
    }

    static ProjectFragment projectScreen(MainActivity main) {
        // Flushes committed fragment transactions first, or findFragmentByTag could still return
        // the screen being replaced, or null.
        main.getSupportFragmentManager().executePendingTransactions();
        // Gives null when no fragment holds the tag. The version screen is registered under this
        // same tag, so while it is shown this cast throws; the waitFor conditions therefore check
        // for the project screen before the grid.
        return (ProjectFragment) main.getSupportFragmentManager().findFragmentByTag("tag_fragment_project");
    }

    static GridView grid(MainActivity main) {
        // Throws if projectScreen gives null, so callers check that first.
        return (GridView) projectScreen(main).getView().findViewById(R.id.grid);
    }

    /**
     * Item names in adapter order, which is newest first (the custom device, made last, is at
     * index 0 in addVersions).
     */
    static List<String> gridNames(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid(main).getAdapter().getCount(); i++) {
            names.add(((Item) grid(main).getAdapter().getItem(i)).name);
        }
        return names;
    }

    static JSONArray serverVersions(String email, int projectId) throws Exception {
        // The server's list is the reverse of the grid: index 0 is the first version made.
        return new JSONArray(server(email, "projects/" + projectId + "/versions/"));
    }

    /** The add-version dialog from the project screen's menu, once its devices are loaded. */
    static AddEditVersionDialog openAdd(MainActivity main) {
        // The dialog is looked up under "add_project_dialog", while the edit dialog in
        // editAndDeleteVersion uses "add_version_dialog".
        menu(main, R.id.action_add_version);
        AddEditVersionDialog d = dialog(main, "add_project_dialog");
        // The device list loads after the dialog shows, so the default name and the custom-size
        // fields are only set once the spinner has an adapter.
        Device.waitFor(() -> d.deviceSpinner.getAdapter() != null);
        return d;
    }

    static void ok(DialogFragment d) {
        // When validation fails the dialog stays added, with the error shown on the offending
        // field.
        d.getView().findViewById(R.id.btn_ok).performClick();
    }

    static void confirm(MainActivity main) {
        ((AlertDialog) ((DialogFragment) dialog(main, "deleteDialog")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void addVersions() throws Exception {
        MainActivity main = start("i9-add@example.com");
        addProject(main, "Shop", null);
        // The account owns only "Shop", so entry 0 of the owned list is its id.
        int projectId = ProjectJobsTest.owned("i9-add@example.com").getJSONObject(0).getInt("id");

        // The first one from the empty project's hint.
        TextView hint = (TextView) projectScreen(main).getView().findViewById(R.id.msg);
        assertEquals(Device.app().getString(R.string.no_versions_yet), hint.getText().toString());
        // Tapping the empty-project hint opens the same add dialog as the menu item.
        hint.performClick();
        AddEditVersionDialog d = dialog(main, "add_project_dialog");
        Device.waitFor(() -> d.deviceSpinner.getAdapter() != null);
        // Twelve entries, the same count as the device codes the local server accepts; the last
        // one is the custom device, picked later with getCount() - 1.
        assertEquals(12, d.deviceSpinner.getAdapter().getCount());
        // The default name joins the project name and the chosen device's label; it is stored on
        // the server as "nexus5".
        assertEquals("Shop Nexus 5", d.nameInput.getText().toString()); // the host's model is none of the known ones
        ok(d);
        Device.runServices();

        // The custom device: width and height required, at most 3000; a landscape size checks the box.
        AddEditVersionDialog custom = openAdd(main);
        // Picking the last entry, then idling, lets the selection listener rename the version and
        // show the width and height fields.
        custom.deviceSpinner.setSelection(custom.deviceSpinner.getAdapter().getCount() - 1);
        Device.idle();
        assertEquals("Shop Custom device", custom.nameInput.getText().toString());
        assertTrue(custom.customWidthInput.isShown());
        custom.customWidthInput.setText("3001");
        // A single OK checks both fields at once: 3001 is over the 3000 limit and the empty height
        // is missing, so both errors are set and isAdded stays true.
        ok(custom);
        assertEquals(Device.app().getString(R.string.error_width_too_big, 3000), custom.customWidthInput.getError().toString());
        assertEquals(Device.app().getString(R.string.error_no_height), custom.customHeightInput.getError().toString());
        assertTrue(custom.isAdded());
        custom.customWidthInput.setText("1200");
        custom.customHeightInput.setText("800");
        // Entering 1200 by 800 (wider than tall) checks the landscape box without a click; the
        // server then stores "landscape".
        assertTrue(custom.orientationCheckBox.isChecked());
        Thread.sleep(1100); // the server's timestamps (seconds, real time) then tell the two apart
        ok(custom);
        Device.runServices();

        // The upload finishes asynchronously, so wait until both versions reach the grid.
        Device.waitFor(() -> gridNames(main).size() == 2);
        assertEquals("Shop Custom device", gridNames(main).get(0)); // newest first
        JSONArray onServer = serverVersions("i9-add@example.com", projectId);
        assertEquals(2, onServer.length());
        // The version added from the hint keeps the default portrait orientation.
        assertEquals("nexus5", onServer.getJSONObject(0).getString("device"));
        assertEquals("portrait", onServer.getJSONObject(0).getString("orientation"));
        JSONObject c = onServer.getJSONObject(1);
        // A custom version is sent with the "__custom__" code plus its own width and height;
        // preset devices send none.
        assertEquals("__custom__", c.getString("device"));
        assertEquals("landscape", c.getString("orientation"));
        assertEquals(1200, c.getInt("device_width"));
        assertEquals(800, c.getInt("device_height"));

        // The drawer's refresh downloads the project again: its versions stay under it.
        ProjectJobsTest.pullToRefresh(ProjectJobsTest.inDrawer(main, R.id.refresh_layout));
        Device.runServices();
        Device.idle();
        assertEquals(2, drawer(main).getChildrenCount(0));
        assertEquals(2, gridNames(main).size());
    }

    @Test
    public void gridShowsDevicesOpensAVersionAndHidesEditsOnSharedProjects() throws Exception {
        // The owner registers and posts directly with its auth token, without any activity; post
        // takes the path followed by alternating field names and values.
        String owner = NetworkUtilities.register("i9-grid-owner@example.com", "secret1", "solo", Device.app()).authToken;
        int id = new JSONObject(post(owner, "projects/add/", "name", "Shared")).getJSONObject("result").getInt("id");
        // Empty sizes reach the server as width and height 0.
        post(owner, "projects/" + id + "/versions/add/", "name", "Phone", "device", "iphone6",
                "orientation", "portrait", "device_width", "", "device_height", "");
        post(owner, "projects/" + id + "/versions/add/", "name", "Tablet", "device", "nexus9",
                "orientation", "landscape", "device_width", "", "device_height", "");
        post(owner, "projects/add/", "name", "Empty");
        NetworkUtilities.register("i9-grid@example.com", "secret1", "solo", Device.app());
        // The commentator role may comment but not add, edit or delete versions, so every edit
        // action must stay hidden for the invited account.
        LocalServer.get().share("i9-grid-owner@example.com", "Shared", "i9-grid@example.com", "commentator");
        LocalServer.get().share("i9-grid-owner@example.com", "Empty", "i9-grid@example.com", "commentator");

        MainActivity main = logIn("i9-grid@example.com");
        // The logged-in screen opens on "Shared", whose two versions fill the grid.
        Device.waitFor(() -> projectScreen(main) != null && grid(main).getAdapter() != null && gridNames(main).size() == 2);
        int tablet = gridNames(main).indexOf("Tablet");
        // Asks the adapter for a fresh row (no view to recycle) to read the device picture it
        // binds.
        ImageView device = (ImageView) grid(main).getAdapter().getView(tablet, null, grid(main)).findViewById(R.id.device);
        // The picture comes from device and orientation: nexus9 with landscape gives
        // nexus9_landscape.
        assertEquals(R.drawable.nexus9_landscape, Shadows.shadowOf(device.getDrawable()).getCreatedFromResId());

        assertReadOnly(main);
        // Also once the screen is rebuilt (rotation): the permissions arrive before the new menu.
        org.robolectric.android.controller.ActivityController<MainActivity> rotated =
                Robolectric.buildActivity(MainActivity.class).setup();
        // A second activity built from scratch has to finish loading before it can be recreated.
        Device.waitFor(() -> projectScreen(rotated.get()) != null && grid(rotated.get()).getAdapter() != null
                && grid(rotated.get()).getAdapter().getCount() == 2);
        // recreate destroys and rebuilds the activity as a configuration change would, so its
        // fragments and menu are built again.
        rotated.recreate();
        Device.waitFor(() -> projectScreen(rotated.get()) != null && grid(rotated.get()).getAdapter() != null
                && grid(rotated.get()).getAdapter().getCount() == 2);
        assertReadOnly(rotated.get());

        // An empty shared project: its hint tells there are no versions, and offers no add either.
        MainActivity m = rotated.get();
        // Opens "Empty" by clicking its group row: the packed group position is turned into the
        // list's flat position, and the adapter gives the row id.
        ExpandableListView list = (ExpandableListView) m.findViewById(R.id.projects_list);
        int group = ProjectJobsTest.drawerNames(m).indexOf("Empty");
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)),
                list.getExpandableListAdapter().getGroupId(group));
        Device.runServices();
        TextView hint = (TextView) projectScreen(m).getView().findViewById(R.id.msg);
        Device.waitFor(() -> hint.isShown());
        assertEquals(Device.app().getString(R.string.no_versions_yet), hint.getText().toString());
        hint.performClick();
        // A commentator gets no add dialog from the hint; dialog gives null.
        assertNull(dialog(m, "add_project_dialog"));

        // Refreshed offline it offers to retry; the retry downloads again (loading) and ends in the hint.
        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online state is saved so it can be restored after the offline refresh.
        NetworkInfo online = cm.getActiveNetworkInfo();
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        ProjectJobsTest.pullToRefresh(projectScreen(m).getView().findViewById(R.id.refresh_layout));
        Device.runServices();
        // Offline, the refresh ends in a tap-to-retry message in the same hint view.
        assertEquals(Device.app().getString(R.string.error_no_connection_tap), hint.getText().toString());
        Shadows.shadowOf(cm).setActiveNetworkInfo(online);
        hint.performClick();
        // Right after the tap the progress bar shows, before the services run.
        assertTrue(projectScreen(m).getView().findViewById(R.id.progress_bar).isShown());
        Device.runServices();
        assertEquals(Device.app().getString(R.string.no_versions_yet), hint.getText().toString());

        // The grid holds two items at positions 0 and 1, so 1 - tablet is the other one, "Phone";
        // the click goes to the first activity, which is still alive.
        grid(main).performItemClick(null, 1 - tablet, 0);
        main.getSupportFragmentManager().executePendingTransactions();
        // The version screen takes over the tag the project screen used.
        VersionFragment v = (VersionFragment) main.getSupportFragmentManager().findFragmentByTag("tag_fragment_project");
        assertEquals("Phone", v.versionName);
        // The version screen of the shared project keeps its edits hidden when its menu is rebuilt.
        Device.waitFor(() -> !main.getToolbar().getMenu().findItem(R.id.action_add_mockup).isVisible());
        main.supportInvalidateOptionsMenu();
        Device.idle();
        assertFalse(main.getToolbar().getMenu().findItem(R.id.action_add_mockup).isVisible());
        assertFalse(main.getToolbar().getMenu().findItem(R.id.action_delete_version).isVisible());
    }

    static void assertReadOnly(MainActivity main) {
        // Lets the pending menu build finish before its items are read.
        Device.idle();
        android.view.Menu m = main.getToolbar().getMenu();
        assertFalse(m.findItem(R.id.action_add_version).isVisible());
        assertFalse(m.findItem(R.id.action_edit_project).isVisible());
        assertFalse(m.findItem(R.id.action_delete_project).isVisible());
    }

    @Test
    public void editAndDeleteVersion() throws Exception {
        MainActivity main = start("i9-ver@example.com");
        addProject(main, "Shop", null);
        ok(openAdd(main));
        Device.runServices();
        AddEditVersionDialog second = openAdd(main);
        // Entry 0 gives the second version another device and so another default name, which is
        // why gridNames can find "Shop Nexus 5" by name below.
        second.deviceSpinner.setSelection(0);
        Device.idle();
        ok(second);
        Device.runServices();
        Device.waitFor(() -> gridNames(main).size() == 2);
        int projectId = ProjectJobsTest.owned("i9-ver@example.com").getJSONObject(0).getInt("id");
        String first = "Shop Nexus 5";

        // Open the first one, edit it from the version screen's menu: name, device, orientation.
        grid(main).performItemClick(null, gridNames(main).indexOf(first), 0);
        main.getSupportFragmentManager().executePendingTransactions();
        Device.idle();
        menu(main, R.id.action_edit_version);
        AddEditVersionDialog edit = dialog(main, "add_version_dialog");
        // The edit dialog fills the name from the stored version once its devices load; waiting on
        // both keeps the empty-name check from running against a blank field.
        Device.waitFor(() -> edit.deviceSpinner.getAdapter() != null && edit.nameInput.getText().length() > 0);
        assertEquals(first, edit.nameInput.getText().toString());
        edit.nameInput.setText("");
        ok(edit);
        assertEquals(Device.app().getString(R.string.error_no_version_name), edit.nameInput.getError().toString());
        // append on the emptied field leaves exactly "Checkout".
        edit.nameInput.append("Checkout");
        edit.deviceSpinner.setSelection(2);
        edit.orientationCheckBox.setChecked(true);
        Device.idle();
        // Changing the device after the name was typed leaves that name alone, whereas on a new
        // version it rewrites the default name.
        assertEquals("Checkout", edit.nameInput.getText().toString());
        ok(edit);
        Device.runServices();
        JSONObject edited = serverVersions("i9-ver@example.com", projectId).getJSONObject(0); // the first made
        assertEquals("Checkout", edited.getString("name"));
        assertEquals("landscape", edited.getString("orientation"));
        assertFalse("nexus5".equals(edited.getString("device")));

        // Delete it after the confirm dialog: gone here and on the server, back on the project screen.
        int deleted = ((VersionFragment) main.getSupportFragmentManager().findFragmentByTag("tag_fragment_project")).versionId;
        menu(main, R.id.action_delete_version);
        confirm(main);
        Device.runServices();
        Device.waitFor(() -> projectScreen(main) != null && grid(main).getAdapter() != null && gridNames(main).size() == 1);
        assertEquals(1, serverVersions("i9-ver@example.com", projectId).length());
        // Group 0 of the drawer now holds one version.
        assertEquals(1, drawer(main).getChildrenCount(0));

        // A launch that asks for the deleted version shows its project instead.
        MainActivity launched = Robolectric.buildActivity(MainActivity.class, new Intent(Device.app(), MainActivity.class)
                .putExtra(IntentExtras.extraVersionIdKey, deleted)).setup().get();
        Device.waitFor(() -> projectScreen(launched) != null && grid(launched).getAdapter() != null
                && gridNames(launched).size() == 1);
    }
}
