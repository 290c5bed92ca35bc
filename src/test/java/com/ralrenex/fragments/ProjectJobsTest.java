/*
 * Robolectric tests that drive the launcher's project drawer end to end against a local server.
 * Each test signs in or registers an account, lets the app's background work run, then checks the
 * drawer's expandable list, the project dialogs and the server's JSON as projects are listed,
 * created with an icon, limited by plan, edited and deleted. Static helpers wrap the repeated
 * steps: opening the project dialog, returning a picked image as an activity result, and reading
 * the server or the content provider. The steady pattern is to act, call Device.runServices to
 * drain queued work, then Device.waitFor a drawer condition, because saving, uploading and
 * reloading all happen after the click returns.
 */
package com.ralrenex.fragments;

import static com.ralrenex.Device.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralrenex.Device;
import com.ralrenex.LocalServer;
import com.ralrenex.R;
import com.ralrenex.activities.AuthActivity;
import com.ralrenex.activities.MainActivity;
import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.entities.Screen;
import com.ralrenex.data.sync.NetworkUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 9: the drawer's project list, create/edit/delete a project. */
@RunWith(RobolectricTestRunner.class)
public class ProjectJobsTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from the state Device.setUp gives; every
        // test also uses its own account.
        Device.setUp();
    }

    /**
     * Runs pending services once after signing in, so the initial download has finished before the
     * caller acts.
     */
    static MainActivity start(String email) {
        MainActivity main = Device.signedIn(email);
        Device.runServices();
        return main;
    }

    static ExpandableListAdapter drawer(MainActivity main) {
        // Can be null before the list has an adapter; drawerNames and drawerStates allow for that.
        return ((ExpandableListView) main.findViewById(R.id.projects_list)).getExpandableListAdapter();
    }

    /**
     * Returns an empty list while the adapter is null rather than throwing, so it can be polled
     * inside waitFor. A group whose name is null is the shared-projects header, so one owned and
     * one shared project read as ["Own app", null, "Team app"].
     */
    static List<String> drawerNames(MainActivity main) {
        List<String> names = new ArrayList<>();
        ExpandableListAdapter a = drawer(main);
        for (int g = 0; a != null && g < a.getGroupCount(); g++) {
            names.add(((Screen) a.getGroup(g)).name);
        }
        return names;
    }

    static Uri png(String name) throws Exception {
        File f = new File(Device.app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Writes a 400x300 image; createProjectWithIcon expects the dialog to keep a copy
            // shrunk to 200 pixels wide.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    static <T> T dialog(MainActivity main, String tag) {
        // show() commits asynchronously, so without this a dialog shown just before would not be
        // found. The result is null when no fragment has the tag, and a wrong T only fails at the
        // caller's assignment.
        main.getFragmentManager().executePendingTransactions();
        @SuppressWarnings("unchecked") T d = (T) main.getFragmentManager().findFragmentByTag(tag);
        return d;
    }

    static void menu(MainActivity main, int id) {
        // Fires the toolbar item as if it were tapped; 0 passes no flags.
        main.getToolbar().getMenu().performIdentifierAction(id, 0);
    }

    /** Picks the icon through the dialog's icon view and the activity result 656. */
    static void pickIcon(MainActivity main, ProjectDialogFragment d, Uri image) {
        d.iconView.performClick();
        // Tapping the icon starts an activity for a result; this takes that started intent, so it
        // must follow the click.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // Feeds the result back with the image URI as its data, as a picker would.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
    }

    /** Project dialog through the drawer's "+": name, an icon, OK; then the saves and the upload. */
    static void addProject(MainActivity main, String name, Uri icon) {
        main.findViewById(R.id.add_project).performClick();
        ProjectDialogFragment d = dialog(main, "add_project_dialog");
        if (icon != null) {
            pickIcon(main, d, icon);
        }
        // The name is set after the icon pick, so the activity result cannot overwrite what was
        // typed.
        d.nameInput.setText(name);
        d.getView().findViewById(R.id.btn_ok).performClick();
        // The first run saves; waitFor then polls until the reloaded drawer shows the name; the
        // second run drains work queued meanwhile, such as the upload, so callers can read the
        // server right away.
        Device.runServices();
        Device.waitFor(() -> drawerNames(main).contains(name));
        Device.runServices();
    }

    static String server(String email, String path) throws Exception {
        // Logs in again for a fresh token, so it only works for accounts made with the shared test
        // password.
        return post(NetworkUtilities.login(email, "secret1", Device.app()).authToken, path);
    }

    static JSONArray owned(String email) throws Exception {
        // Only the "owner" array, in the server's order; tests index into it by creation order.
        return new JSONObject(server(email, "projects/")).getJSONArray("owner");
    }

    static Cursor query(String code, String where) {
        // The code is appended to the provider's content URI and where is raw selection text; the
        // caller must close the cursor.
        return Device.app().getContentResolver().query(Uri.parse(LaunchProvider.CONTENT_URI + code), null, where, null, null);
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerListsOwnedAndSharedProjectsWithVersionsAndRefreshes() throws Exception {
        // The owner makes a project with one version, then a second account is registered and
        // given it with the "commentator" role.
        String owner = NetworkUtilities.register("i9-owner@example.com", "secret1", "solo", Device.app()).authToken;
        int shared = new JSONObject(post(owner, "projects/add/", "name", "Team app")).getJSONObject("result").getInt("id");
        post(owner, "projects/" + shared + "/versions/add/", "name", "Team phone", "device", "nexus5",
                "orientation", "portrait", "device_width", "", "device_height", "");
        NetworkUtilities.register("i9-list@example.com", "secret1", "solo", Device.app());
        LocalServer.get().share("i9-owner@example.com", "Team app", "i9-list@example.com", "commentator");

        // Goes through the login screen, unlike start, so the account is not created by
        // Device.signedIn.
        MainActivity main = logIn("i9-list@example.com");
        Device.waitFor(() -> drawerNames(main).contains("Team app"));
        assertEquals("i9-list", text(main, R.id.username).trim());
        assertEquals(android.view.View.VISIBLE, inDrawer(main, R.id.avatar).getVisibility());
        ExpandableListAdapter a = drawer(main);
        // With nothing owned, group 0 is the null header and the shared project is group 1, so its
        // one child is the version added above.
        assertEquals(Arrays.asList(null, "Team app"), drawerNames(main)); // the shared header, then the project
        assertEquals(1, a.getChildrenCount(1));
        // The message view is hidden once the list has projects.
        assertFalse(Device.shown(main, R.id.msg));

        addProject(main, "Own app", null);
        // Owned projects come before the shared header.
        assertEquals(Arrays.asList("Own app", null, "Team app"), drawerNames(main));

        // Pull-to-refresh downloads again: a project added on the server (another device) shows.
        post(NetworkUtilities.login("i9-list@example.com", "secret1", Device.app()).authToken, "projects/add/", "name", "Web app");
        // The project is added through the server only, so it can appear only if the refresh
        // downloads again.
        SwipeRefreshLayout refresh = pullToRefresh(inDrawer(main, R.id.refresh_layout));
        Device.runServices();
        Device.waitFor(() -> drawerNames(main).contains("Web app"));
        // The app must switch the spinner off once the download ends.
        assertFalse(refresh.isRefreshing());
    }

    /** An account made elsewhere, signed in through the login screen; then the launcher's main screen. */
    static MainActivity logIn(String email) {
        // Signing in here stores the account the MainActivity built next picks up.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        Device.submit(auth, email, "secret1", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.runServices();
        return main;
    }

    /** What the pull gesture does: the spinner shows and the layout's listener runs. */
    static SwipeRefreshLayout pullToRefresh(android.view.View layout) throws Exception {
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) layout;
        // Reads the layout's private listener by reflection, since the gesture cannot be
        // simulated; this throws NoSuchFieldException if the field is renamed.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Turning the spinner on first mirrors the real gesture, so a test can check the app turns
        // it off.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        return refresh;
    }

    static android.view.View inDrawer(MainActivity main, int id) {
        // Drawer views belong to the fragment in left_drawer and are looked up in its view; this
        // throws NullPointerException if that fragment is missing.
        return main.getSupportFragmentManager().findFragmentById(R.id.left_drawer).getView().findViewById(id);
    }

    @Test
    public void drawerStates() {
        MainActivity main = Device.signedIn("i9-empty@example.com");
        Device.waitFor(() -> drawer(main) != null);
        // Before services run, the drawer shows loading.
        assertEquals(android.view.View.VISIBLE, inDrawer(main, R.id.progress_bar).getVisibility()); // loading
        Device.runServices();
        assertEquals(Device.app().getString(R.string.no_projects_yet), ((TextView) inDrawer(main, R.id.msg)).getText().toString());

        // Started offline: tap to retry, which downloads again (loading) and ends in "no projects yet".
        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Device.app().CONNECTIVITY_SERVICE);
        // Keeps the current network so it can be restored; a null active network makes the app see
        // itself offline.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Built while offline, so its first download fails and shows the tap-to-retry message.
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.waitFor(() -> inDrawer(offline, R.id.msg).getVisibility() == android.view.View.VISIBLE);
        TextView msg = (TextView) inDrawer(offline, R.id.msg);
        assertEquals(Device.app().getString(R.string.error_no_connection_tap), msg.getText().toString());
        // Back online before the tap, so the retry can succeed.
        shadowOf(cm).setActiveNetworkInfo(online);
        msg.performClick();
        // The tap alone shows loading, before any service has run.
        assertEquals(android.view.View.VISIBLE, inDrawer(offline, R.id.progress_bar).getVisibility());
        Device.runServices();
        assertEquals(Device.app().getString(R.string.no_projects_yet), msg.getText().toString());
    }

    @Test
    public void signedOutDrawerOffersTheLoginScreen() {
        // Without an account MainActivity only stays up when asked for a version.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Device.app(), MainActivity.class).putExtra("extra_version_id", 5)).setup().get();
        Device.runServices();
        assertEquals(Device.app().getString(R.string.login), text(main, R.id.username));
        // With no account the settings button stays hidden and the username view offers login
        // instead.
        assertFalse(Device.shown(main, R.id.settings_btn));
        assertEquals(Device.app().getString(R.string.no_projects_yet), ((TextView) inDrawer(main, R.id.msg)).getText().toString());
        main.findViewById(R.id.username).performClick();
        assertEquals(AuthActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createProjectWithIcon() throws Exception {
        MainActivity main = start("i9-create@example.com");
        main.findViewById(R.id.add_project).performClick();
        ProjectDialogFragment d = dialog(main, "add_project_dialog");
        // An empty name shows a toast, and the dialog stays added so the user can retry.
        d.getView().findViewById(R.id.btn_ok).performClick(); // no name yet
        assertEquals(Device.app().getString(R.string.error_no_project_name), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isAdded());

        // A file that is no image gives no icon (decoded as a device does).
        pickIcon(main, d, Uri.fromFile(MockupJobsTest.notAnImage()));
        assertNull(d.iconView.getTag());
        pickIcon(main, d, png("icon.png"));
        // The tag holds the path of the shrunk copy: the 400-wide source is stored 200 wide.
        String icon = (String) d.iconView.getTag();
        Bitmap shrunk = android.graphics.BitmapFactory.decodeFile(icon);
        assertEquals(200, shrunk.getWidth());
        d.nameInput.setText("Shop");
        d.getView().findViewById(R.id.btn_ok).performClick();
        Device.runServices();
        Device.waitFor(() -> drawerNames(main).contains("Shop"));
        // The second run lets the upload finish before the server is read.
        Device.runServices();

        // Opened, uploaded with its icon, and the icon's server URL kept.
        ProjectFragment shown = (ProjectFragment) main.getSupportFragmentManager().findFragmentByTag("tag_fragment_project");
        assertEquals("Shop", shown.projectName);
        JSONObject onServer = owned("i9-create@example.com").getJSONObject(0);
        assertEquals("Shop", onServer.getString("name"));
        assertTrue(onServer.getString("icon").length() > 0);
        // Matches the local row by server id; after upload it holds the server's icon URL and its
        // dirty flag is 0.
        Cursor c = query("/101", "server_id=" + onServer.getInt("id"));
        assertTrue(c.moveToFirst());
        assertEquals(onServer.getString("icon"), c.getString(c.getColumnIndex("thumb_url")));
        assertEquals(0, c.getInt(c.getColumnIndex("dirty")));
        c.close();
    }

    @Test
    public void planGateAllowsOneSoloProjectThenAsksForAnUpgrade() throws Exception {
        MainActivity main = start("i9-plan@example.com");
        // On the solo plan one project fits, so the next "+" shows the upgrade dialog and never
        // the project dialog.
        addProject(main, "First", null);
        main.findViewById(R.id.add_project).performClick();
        assertNotNull(dialog(main, "upgrade_dialog"));
        assertNull(dialog(main, "add_project_dialog"));

        // A paid plan reaches the account through the stats download; then more projects may be added.
        LocalServer.get().setPlan("i9-plan@example.com", "team", null);
        // The plan change reaches the app only through a new sync, and a new MainActivity is built
        // so it reads the updated plan.
        main.startInitialSync();
        Device.runServices();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.runServices();
        addProject(again, "Second", null);
        addProject(again, "Third", null);
        addProject(again, "Fourth", null);
        // All four are on the server, in creation order.
        assertEquals(Arrays.asList("First", "Second", "Third", "Fourth"), LocalServer.get().projectNames("i9-plan@example.com"));
    }

    @Test
    public void editAndDeleteProject() throws Exception {
        MainActivity main = start("i9-edit@example.com");
        LocalServer.get().setPlan("i9-edit@example.com", "pro", null);
        main.startInitialSync();
        Device.runServices();
        // main is reassigned here, so the lambdas below use m, which is effectively final.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.runServices();
        MainActivity m = main;
        addProject(m, "Keep", null);
        addProject(m, "Shop", png("first.png"));
        // Index 1 is "Shop", the second project created, so its first icon URL can be compared
        // later.
        String firstIcon = owned("i9-edit@example.com").getJSONObject(1).getString("icon");

        // Edit from the project screen's menu: the name only, then the icon.
        menu(m, R.id.action_edit_project);
        ProjectDialogFragment d = dialog(m, "add_project_dialog");
        // The dialog fills in the current name asynchronously, so wait before checking it.
        Device.waitFor(() -> d.nameInput.getText().length() > 0);
        assertEquals("Shop", d.nameInput.getText().toString());
        d.nameInput.setText("Shop 2");
        d.getView().findViewById(R.id.btn_ok).performClick();
        Device.runServices();
        Device.waitFor(() -> drawerNames(m).contains("Shop 2"));
        JSONObject onServer = owned("i9-edit@example.com").getJSONObject(1);
        assertEquals("Shop 2", onServer.getString("name"));
        // Editing only the name leaves the server's icon URL unchanged.
        assertEquals(firstIcon, onServer.getString("icon"));

        menu(m, R.id.action_edit_project);
        ProjectDialogFragment d2 = dialog(m, "add_project_dialog");
        Device.waitFor(() -> d2.nameInput.getText().length() > 0);
        pickIcon(m, d2, png("second.png"));
        d2.getView().findViewById(R.id.btn_ok).performClick();
        Device.runServices();
        // A new icon gives a different server URL.
        assertFalse(firstIcon.equals(owned("i9-edit@example.com").getJSONObject(1).getString("icon")));

        // Delete after its confirm dialog: cancel keeps it, delete removes it here and on the server.
        menu(m, R.id.action_delete_project);
        android.app.AlertDialog confirm = (android.app.AlertDialog) ((android.app.DialogFragment) dialog(m, "deleteDialog")).getDialog();
        // Cancel must leave both projects on the server.
        confirm.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.runServices();
        assertEquals(2, owned("i9-edit@example.com").length());
        menu(m, R.id.action_delete_project);
        confirm = (android.app.AlertDialog) ((android.app.DialogFragment) dialog(m, "deleteDialog")).getDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Device.runServices();
        // After the delete the drawer drops the project, and only "Keep" remains both locally and
        // on the server.
        Device.waitFor(() -> !drawerNames(m).contains("Shop 2"));
        assertEquals(Arrays.asList("Keep"), LocalServer.get().projectNames("i9-edit@example.com"));
        assertEquals(Arrays.asList("Keep"), drawerNames(m));

        // The last one too: the drawer then says there are none.
        menu(m, R.id.action_delete_project);
        confirm = (android.app.AlertDialog) ((android.app.DialogFragment) dialog(m, "deleteDialog")).getDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Device.runServices();
        // With no projects left the drawer has no groups, and the second run lets the final state
        // settle before the views are checked.
        Device.waitFor(() -> drawer(m).getGroupCount() == 0);
        Device.runServices();
        assertEquals(0, owned("i9-edit@example.com").length());
        assertEquals(android.view.View.GONE, inDrawer(m, R.id.progress_bar).getVisibility());
        assertEquals(android.view.View.VISIBLE, inDrawer(m, R.id.msg).getVisibility());
        assertEquals(Device.app().getString(R.string.no_projects_yet), ((TextView) inDrawer(m, R.id.msg)).getText().toString());
    }
}
