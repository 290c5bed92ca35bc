/*
 * Drives the sync path end to end under Robolectric. Local writes go through SaveToDbService and
 * the other db services, and Device.runServices runs whatever they start, including UploadService
 * and DownloaderService, against the LocalServer backend. The shadowed AccountManager lets
 * blockingGetAuthToken fall back to LaunchAccountAuthenticator when no token is cached, so after
 * an invalidation a later request signs in again with the stored password. Each test signs in
 * through AuthActivity and keeps the MainActivity controller, which tearDown destroys. Assertions
 * read the SQLite tables through DatabaseHelper and the server's side through HTTP posts and
 * LocalServer.
 */
package com.ralrenex.data.sync;

import static com.ralrenex.Device.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.ralrenex.Device;
import com.ralrenex.IntentExtras;
import com.ralrenex.LocalServer;
import com.ralrenex.R;
import com.ralrenex.activities.AuthActivity;
import com.ralrenex.activities.MainActivity;
import com.ralrenex.data.DatabaseHelper;
import com.ralrenex.data.DownloaderService;
import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.SaveToDbService;
import com.ralrenex.data.UpdateInDbService;
import com.ralrenex.data.UpdateOrderService;
import com.ralrenex.data.entities.Screen;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 12: local changes uploaded, the server's changes downloaded, the user's stats. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncJobsTest.SystemAccountManager.class)
public class SyncJobsTest {
    /**
     * The account type, also used as the token type.
     */
    private static final String TYPE = "com.ralrenex.android.account";

    /**
     * Stands in for the system's account service: with no cached token it asks the app's
     * authenticator (Robolectric's AccountManager only returns cached tokens) and caches its token.
     */
    @Implements(AccountManager.class)
    public static class SystemAccountManager extends ShadowAccountManager {
        @Implementation
        protected String blockingGetAuthToken(Account account, String type, boolean notifyAuthFailure) {
            // The base implementation gives the cached token or null; only the null case reaches
            // the authenticator.
            String token = super.blockingGetAuthToken(account, type, notifyAuthFailure);
            if (token == null) {
                Bundle result = new LaunchAccountAuthenticator(RuntimeEnvironment.getApplication())
                        .getAuthToken(null, account, type, null);
                token = result.getString(AccountManager.KEY_AUTHTOKEN);
                // A failed sign-in returns a Bundle with no token (it holds the login Intent), so
                // nothing is cached and null goes back to the caller.
                if (token != null) {
                    setAuthToken(account, type, token);
                }
            }
            return token;
        }
    }

    /**
     * Set by signIn so that tearDown can end the screen; it stays null if a test never signs in.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity main;
    /**
     * The device's original active network, taken at the first setOnline call so that going back
     * online restores the same NetworkInfo.
     */
    private NetworkInfo network;
    private AccountManager accounts;

    @Before
    public void setUp() {
        Device.setUp();
        accounts = AccountManager.get(Device.app());
    }

    @After
    public void tearDown() {
        // ends the screen's loaders, which must not deliver into the next test
        if (screen != null) screen.pause().stop().destroy();
    }

    /** As Device.signedIn, keeping the main screen's controller to end it after the test. */
    private MainActivity signIn(String email) {
        // Submits the login screen with this email, a fixed password and "solo", then opens the
        // main screen and runs the services its start queued.
        Device.submit(Robolectric.buildActivity(AuthActivity.class).setup().get(), email, "secret1", "solo");
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        Device.runServices();
        return main;
    }

    private Account account() {
        return accounts.getAccountsByType(TYPE)[0];
    }

    private String token() {
        return accounts.peekAuthToken(account(), TYPE);
    }

    /** Offline: no active network, as ConnectivityManager reports it on a device. */
    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }

    /**
     * Builds ContentValues from alternating key and value arguments: null becomes putNull, Integer
     * and Float keep their types, and anything else is stored as its toString. For example,
     * cv("_id", -11, "name", "Shop") puts an integer _id and a string name. An odd argument count
     * throws at the last key.
     */
    private static ContentValues cv(Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            Object o = kv[i + 1];
            if (o == null) v.putNull((String) kv[i]);
            else if (o instanceof Integer) v.put((String) kv[i], (Integer) o);
            else if (o instanceof Float) v.put((String) kv[i], (Float) o);
            else v.put((String) kv[i], o.toString());
        }
        return v;
    }

    /** A local write as the screens make it: through SaveToDbService, which asks for an upload. */
    private static void save(int code, int notify, ContentValues values) {
        // The codes are appended to LaunchProvider.CONTENT_URI; the service is only started here,
        // and nothing runs until the test calls Device.runServices.
        Device.app().startService(new Intent(Device.app(), SaveToDbService.class)
                .putExtra("extra_uri", Uri.parse(LaunchProvider.CONTENT_URI + "/" + code))
                .putExtra("extra_uri_notification", Uri.parse(LaunchProvider.CONTENT_URI + "/" + notify))
                .putExtra("extra_content_values", values));
    }

    /**
     * Unlike save, it runs the services at once, so the download and anything it starts have
     * finished on return.
     */
    private static void download(int type, int id) {
        Device.app().startService(new Intent(Device.app(), DownloaderService.class)
                .putExtra("extra_item_type", type).putExtra("extra_id", id));
        Device.runServices();
    }

    /**
     * Counts a table's rows under an SQL where clause, or all its rows when where is null.
     */
    private static long count(String table, String where) {
        return DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(Device.app()).getReadableDatabase(), table, where);
    }

    /**
     * Reads the first column of the first row as a long; it serves both for sums of counts and for
     * single server_id lookups.
     */
    private static long number(String sql) {
        return DatabaseUtils.longForQuery(DatabaseHelper.getInstance(Device.app()).getReadableDatabase(), sql, null);
    }

    /**
     * Matches the started intents by component class name, so it tells only whether a service was
     * started, not whether it succeeded.
     */
    private static boolean ran(List<Intent> intents, Class<?> service) {
        for (Intent i : intents) if (i.getComponent().getClassName().equals(service.getName())) return true;
        return false;
    }

    /**
     * Server replies carry the new row's id under result.id.
     */
    private static long id(String reply) throws Exception {
        return new JSONObject(reply).getJSONObject("result").getLong("id");
    }

    /**
     * Group names of the main screen's project list, read as Screen objects from the adapter; the
     * list is empty while no adapter is set.
     */
    private static List<String> drawerProjects(MainActivity main) {
        ExpandableListAdapter adapter = ((ExpandableListView) main.findViewById(R.id.projects_list)).getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) names.add(((Screen) adapter.getGroup(i)).name);
        return names;
    }

    @Test
    public void changesMadeOfflineGoUpAtTheNextUploadWithServerIdsWrittenBack() throws Exception {
        // Offline, a whole chain is saved with negative local ids and dirty=1: a project, a
        // version under it, two mockups, a hotspot linking the first to the second, two threads
        // and a comment. Each row references its parent by local id.
        signIn("i12-up@example.com");
        setOnline(false);
        save(201, 100, cv("_id", -11, "name", "Shop", "permissions", 0, "dirty", 1, "created_at", 1));
        save(202, 102, cv("_id", -21, "project_id", -11, "name", "Phone", "device_safe_name", "nexus5",
                "orientation", 0, "dirty", 1, "created_at", 1));
        for (int m : new int[]{-31, -32}) {
            // as VersionFragment.addLocalMockup: no name, no header or footer height
            save(203, 103, cv("_id", m, "name", null, "version_id", -21, "img_url", "shot.jpg",
                    "thumb_url", "shot.jpg", "dirty", 1, "created_at", 0, "modified_at", 0));
        }
        save(205, 105, cv("_id", -41, "dirty", 1, "left", .4f, "top", .4f, "right", .6f, "bottom", .6f,
                "mockup_id", -31, "linked_to", -32));
        save(206, 106, cv("_id", -51, "x", .5f, "y", .5f, "dirty", 1, "created_at", 1, "mockup_id", -31));
        save(206, 106, cv("_id", -52, "x", .2f, "y", .3f, "dirty", 1, "created_at", 1, "mockup_id", -32));
        save(207, 107, cv("_id", -61, "comment", "Looks good", "thread_id", -52, "dirty", 1, "created_at", 1));
        // Offline, the saves must not start UploadService. Dirty rows total 1+1+2+1+2 = 7 (the
        // comment is not counted), and the server has nothing.
        assertFalse(ran(Device.runServices(), UploadService.class));
        assertEquals(7, number("SELECT (SELECT COUNT(*) FROM project WHERE dirty=1)+(SELECT COUNT(*) FROM version WHERE dirty=1)"
                + "+(SELECT COUNT(*) FROM mockup WHERE dirty=1)+(SELECT COUNT(*) FROM hotspot WHERE dirty=1)"
                + "+(SELECT COUNT(*) FROM thread WHERE dirty=1)"));
        assertEquals(Arrays.asList(), LocalServer.get().projectNames("i12-up@example.com"));

        // Back online, with a token the server no longer knows: the next change (a reorder) uploads all.
        setOnline(true);
        // A token the server refuses makes the upload invalidate it, so the shadow signs in again;
        // the token check below shows the replacement.
        accounts.setAuthToken(account(), TYPE, "stale-token");
        // The reorder of the two mockups by their local ids is the change that starts the upload
        // of everything pending.
        Device.app().startService(new Intent(Device.app(), UpdateOrderService.class)
                .putExtra(IntentExtras.extraVersionIdKey, -21)
                .putIntegerArrayListExtra("extra_mockups_order", new ArrayList<>(Arrays.asList(-31, -32))));
        assertTrue(ran(Device.runServices(), UploadService.class));

        assertNotEquals("stale-token", token());
        assertEquals(Arrays.asList("Shop"), LocalServer.get().projectNames("i12-up@example.com"));
        // After the upload, none of the six tables has a dirty row, a pending order or a negative
        // server_id, so every server id was written back.
        assertEquals(0, number("SELECT (SELECT COUNT(*) FROM project WHERE dirty=1 OR server_id<0)"
                + "+(SELECT COUNT(*) FROM version WHERE dirty=1 OR order_dirty=1 OR server_id<0)"
                + "+(SELECT COUNT(*) FROM mockup WHERE dirty=1 OR server_id<0)+(SELECT COUNT(*) FROM hotspot WHERE dirty=1 OR server_id<0)"
                + "+(SELECT COUNT(*) FROM thread WHERE dirty=1 OR server_id<0)+(SELECT COUNT(*) FROM comment WHERE dirty=1 OR server_id<0)"));
        long version = number("SELECT server_id FROM version WHERE _id=-21");
        long first = number("SELECT server_id FROM mockup WHERE _id=-31");
        long second = number("SELECT server_id FROM mockup WHERE _id=-32");
        // uploaded as #2, #1 (row order), then put in the order chosen here
        assertEquals(Arrays.asList("Mockup #1", "Mockup #2"), LocalServer.get().mockupOrder(version));

        // What another device of the account sees agrees with the app's tables.
        JSONArray mockups = new JSONArray(post(token(), "projects/" + version + "/mockups/nestedset/"));
        assertEquals(2, mockups.length());
        JSONObject one = mockups.getJSONObject(0);
        assertEquals(first, one.getLong("id"));
        assertEquals(0.0, one.getDouble("header_height"), 0);
        assertEquals(one.getLong("created_timestamp"), number("SELECT created_at FROM mockup WHERE _id=-31"));
        assertEquals(one.getLong("updated_timestamp"), number("SELECT modified_at FROM mockup WHERE _id=-31"));
        // The hotspot's link names the second mockup's server id on both sides, so local ids in
        // references were rewritten before or after the upload.
        assertEquals(second, one.getJSONArray("hotspots").getJSONObject(0).getLong("linked_to"));
        assertEquals(second, number("SELECT linked_to FROM hotspot WHERE _id=-41"));
        assertEquals(number("SELECT server_id FROM thread WHERE _id=-51"), one.getJSONArray("threads").getJSONObject(0).getLong("id"));
        assertEquals(1, LocalServer.get().commentCount(number("SELECT server_id FROM thread WHERE _id=-52")));
    }

    @Test
    public void aRefusedDeleteWaitsForTheNextDownloadAndTheRestForTheNextPass() throws Exception {
        signIn("i12-del@example.com");
        // The project and three versions are made on the server and then downloaded; their server
        // ids then also serve as local _id values in the where clauses below.
        long project = id(post(token(), "projects/add/", "name", "Tablet"));
        long[] versions = new long[3];
        for (int i = 0; i < 3; i++) {
            versions[i] = id(post(token(), "projects/" + project + "/versions/add/", "name", "V" + i, "device", "nexus7"));
        }
        main.startDownload(true);
        Device.runServices();
        assertEquals(3, count("version", "project_id=" + project));

        // The first is already gone on the server (404): the app's delete step ends there.
        post(token(), "projects/" + project + "/versions/" + versions[0] + "/delete/");
        // The first two versions are only marked deleted and dirty, so it is the upload that has
        // to send the deletes.
        ContentValues deleted = cv("deleted", 1, "dirty", 1);
        for (int i = 0; i < 2; i++) {
            Device.app().startService(new Intent(Device.app(), UpdateInDbService.class)
                    .putExtra("extra_uri", Uri.parse(LaunchProvider.CONTENT_URI + "/302"))
                    .putExtra("extra_where", "_id=" + versions[i])
                    .putExtra("extra_uri_notification", Uri.parse(LaunchProvider.CONTENT_URI + "/102"))
                    .putExtra("extra_content_values", deleted));
        }
        Device.runServices();
        // The upload stops at the 404 for the first version, so both rows stay marked and the
        // server still lists two versions: the second and the third.
        assertEquals(2, count("version", "deleted=1"));
        assertEquals(2, new JSONArray(post(token(), "projects/" + project + "/versions/")).length());

        // The next download removes the refused row; the next pass deletes the other.
        download(702, (int) project);
        assertEquals(0, count("version", "_id=" + versions[0]));
        // Any new local change starts another upload pass, and that pass now deletes the second
        // version, leaving one row on each side.
        save(201, 100, cv("_id", -4, "name", "Any", "permissions", 0, "dirty", 1, "created_at", 1));
        Device.runServices();
        assertEquals(1, count("version", "project_id=" + project));
        assertEquals(1, new JSONArray(post(token(), "projects/" + project + "/versions/")).length());
    }

    @Test
    public void tokenFailureSignsOutToTheLoginScreen() {
        // The cached token is invalidated and the password is changed, so the upload can get no
        // token at all.
        signIn("i12-tok@example.com");
        // The server refuses the token and the stored password no longer logs in.
        accounts.invalidateAuthToken(TYPE, token());
        accounts.setPassword(account(), "changed-elsewhere");
        save(201, 100, cv("_id", -7, "name", "Lost", "permissions", 0, "dirty", 1, "created_at", 1));
        assertTrue(ran(Device.runServices(), UploadService.class));
        // Losing the token removes the account and clears the local projects, so the unsent
        // project never reaches the server, and the next activity started is the login screen.
        assertEquals(0, accounts.getAccountsByType(TYPE).length);
        assertEquals(0, count("project", null));
        assertEquals(Arrays.asList(), LocalServer.get().projectNames("i12-tok@example.com"));
        assertTrue(Device.nextActivity() instanceof AuthActivity);
    }

    @Test
    public void serverChangesFromAnotherDeviceReachTheTablesAndTheDrawer() throws Exception {
        signIn("i12-down@example.com");
        String me = "i12-down@example.com";
        // A project made on this device, uploaded: its versions come under the local project.
        save(201, 100, cv("_id", -5, "name", "Local", "permissions", 0, "dirty", 1, "created_at", 1));
        save(202, 102, cv("_id", -6, "project_id", -5, "name", "Mine", "device_safe_name", "nexus5",
                "orientation", 0, "dirty", 1, "created_at", 1));
        save(203, 103, cv("_id", -9, "name", "Home", "version_id", -6, "img_url", "a.jpg", "thumb_url", "a.jpg",
                "dirty", 1, "created_at", 0, "modified_at", 0));
        save(206, 106, cv("_id", -10, "x", .5f, "y", .5f, "dirty", 1, "created_at", 1, "mockup_id", -9));
        Device.runServices();
        // These server ids, written back by the upload, are what the later server calls address.
        long localProject = number("SELECT server_id FROM project WHERE _id=-5");
        long thread = number("SELECT server_id FROM thread WHERE _id=-10");

        // Another device: a version in that project, a new project with two versions and mockups,
        // a comment on the thread made here; and someone shares a project for comments.
        String other = token();
        post(other, "projects/" + localProject + "/versions/add/", "name", "Tab", "device", "nexus7");
        long remote = id(post(other, "projects/add/", "name", "Remote"));
        long v1 = id(post(other, "projects/" + remote + "/versions/add/", "name", "iOS", "device", "iphone6"));
        post(other, "projects/" + remote + "/versions/add/", "name", "Android", "device", "nexus5");
        long m1 = id(post(other, "projects/" + v1 + "/mockups/add/", "name", "Start", "header_height", "0.1"));
        long m2 = id(post(other, "projects/" + v1 + "/mockups/add/", "name", "Cart"));
        post(other, "projects/" + m1 + "/hotspots/add/", "hotspot_type", "link", "linked_to", "" + m2,
                "top", "0.1", "left", "0.1", "bottom", "0.3", "right", "0.4");
        long c1 = id(post(other, "projects/" + thread + "/comments/add/", "body", "First"));
        post(other, "projects/" + thread + "/comments/add/", "body", "Second");
        // A second user owns a project and shares it with this account as a commentator; it is
        // expected below as a project with permissions 2.
        String owner = NetworkUtilities.register("i12-owner@example.com", "secret1", "solo", Device.app()).authToken;
        post(owner, "projects/add/", "name", "Team board");
        LocalServer.get().share("i12-owner@example.com", "Team board", me, "commentator");

        // The full download brings projects and versions; the two typed downloads then fetch what
        // lies under v1 and under the local mockup -9.
        main.startDownload(true);
        Device.runServices();
        download(703, (int) v1);
        download(705, -9);
        // The version added remotely lands under local project -5, so the download maps the
        // server's project id to the local row.
        assertEquals(2, count("version", "project_id=-5"));
        assertEquals(2, count("version", "project_id=" + remote));
        assertEquals(1, count("project", "permissions=2 AND name='Team board'"));
        assertEquals(1, count("mockup", "_id=" + m1 + " AND header_height=0.1"));
        assertEquals(m2, number("SELECT linked_to FROM hotspot WHERE mockup_id=" + m1));
        assertEquals(2, count("comment", "thread_id=-10"));
        // The drawer fills through loaders asynchronously, so the test waits for the names rather
        // than asserting once.
        Device.waitFor(() -> drawerProjects(main).containsAll(Arrays.asList("Local", "Remote", "Team board")));

        // Rows deleted on the server go.
        post(other, "projects/" + v1 + "/mockups/" + m2 + "/delete/");
        LocalServer.get().deleteComment(c1);
        download(703, (int) v1);
        download(705, -9);
        assertEquals(1, count("mockup", "version_id=" + v1));
        assertEquals(1, count("comment", "thread_id=-10"));
        assertEquals(LocalServer.get().commentCount(thread), count("comment", "thread_id=-10"));
    }

    @Test
    public void statsFillTheAccountAtStartAndAfterUploads() throws Exception {
        List<String> received = new ArrayList<>();
        // Registered before sign-in so that the broadcast sent at start is caught.
        LocalBroadcastManager.getInstance(Device.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("user_data_updated"));
        signIn("i12-stats@example.com");
        assertFalse(received.isEmpty());
        assertEquals("solo", accounts.getUserData(account(), "user_account_type"));
        assertEquals("i12-stats ", accounts.getUserData(account(), "user_name"));

        // Another device uploads an icon, and the plan becomes a team plan.
        MultipartEntity icon = new MultipartEntity();
        icon.addPart("token", new StringBody(token()));
        icon.addPart("name", new StringBody("Icons"));
        icon.addPart("icon", new ByteArrayBody(new byte[1234], "icon.png"));
        HttpPost post = new HttpPost(NetworkUtilities.SERVER_URL + "/api/v1/mobile/projects/add/");
        post.setEntity(icon);
        new DefaultHttpClient().execute(post).getEntity().consumeContent();
        LocalServer.get().setPlan("i12-stats@example.com", "team", 1000L);

        received.clear();
        // This local save only serves to start an upload, after which the stats are fetched again
        // and broadcast; the team plan is read back as "pro" with expires_at "-1".
        save(201, 100, cv("_id", -3, "name", "Any", "permissions", 0, "dirty", 1, "created_at", 1));
        Device.runServices();
        assertFalse(received.isEmpty());
        assertEquals("1234", accounts.getUserData(account(), "user_storage"));
        assertEquals("pro", accounts.getUserData(account(), "user_account_type"));
        assertEquals("-1", accounts.getUserData(account(), "user_expires_at"));
    }

    @Test
    public void aProjectListWithoutServerProjectsStartsOneDownloadOnly() {
        signIn("i12-loop@example.com");
        setOnline(false);
        // Offline, the list holds only a project that has no server id yet.
        save(201, 100, cv("_id", -2, "name", "Offline", "permissions", 0, "dirty", 1, "created_at", 1));
        Device.runServices();
        // The loader is built with id 999 and loaded synchronously so that the callback can be
        // driven by hand.
        CursorLoader loader = (CursorLoader) main.onCreateLoader(999, null);
        main.onProjectsLoaded(loader, loader.loadInBackground());
        // The first delivery may start a download, and those services are run here; only the later
        // reloads are checked.
        Device.runServices();
        // Each reload of the list (after every upload's write-back) must not start another one.
        for (int i = 0; i < 2; i++) {
            main.onProjectsLoaded(loader, loader.loadInBackground());
            assertFalse(ran(Device.runServices(), DownloaderService.class));
        }
    }

    /**
     * Returns a sorted copy and leaves the argument unchanged.
     */
    private static List<String> sorted(List<String> names) {
        List<String> copy = new ArrayList<>(names);
        java.util.Collections.sort(copy);
        return copy;
    }
}
