package com.ralrenex.fragments;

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

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
        Device.setUp();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    static MainActivity start(String email) {
        MainActivity main = Device.signedIn(email);
        Device.runServices();
        return main;
    }

    static ExpandableListAdapter drawer(MainActivity main) {
        return ((ExpandableListView) main.findViewById(R.id.projects_list)).getExpandableListAdapter();
    }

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
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    static <T> T dialog(MainActivity main, String tag) {
        main.getFragmentManager().executePendingTransactions();
        @SuppressWarnings("unchecked") T d = (T) main.getFragmentManager().findFragmentByTag(tag);
        return d;
    }

    static void menu(MainActivity main, int id) {
        main.getToolbar().getMenu().performIdentifierAction(id, 0);
    }

    /** Picks the icon through the dialog's icon view and the activity result 656. */
    static void pickIcon(MainActivity main, ProjectDialogFragment d, Uri image) {
        d.iconView.performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
    }

    /** Project dialog through the drawer's "+": name, an icon, OK; then the saves and the upload. */
    static void addProject(MainActivity main, String name, Uri icon) {
        main.findViewById(R.id.add_project).performClick();
        ProjectDialogFragment d = dialog(main, "add_project_dialog");
        if (icon != null) {
            pickIcon(main, d, icon);
        }
        d.nameInput.setText(name);
        d.getView().findViewById(R.id.btn_ok).performClick();
        Device.runServices();
        Device.waitFor(() -> drawerNames(main).contains(name));
        Device.runServices();
    }

    static String server(String email, String path) throws Exception {
        return post(NetworkUtilities.login(email, "secret1", Device.app()).displayName, path);
    }

    static String post(String token, String path, String... fields) throws Exception {
        HttpPost post = new HttpPost(NetworkUtilities.SERVER_URL + "/api/v1/mobile/" + path);
        List<BasicNameValuePair> form = new ArrayList<>(Arrays.asList(new BasicNameValuePair("token", token)));
        for (int i = 0; i < fields.length; i += 2) {
            form.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        }
        post.setEntity(new UrlEncodedFormEntity(form));
        return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
    }

    static JSONArray owned(String email) throws Exception {
        return new JSONObject(server(email, "projects/")).getJSONArray("owner");
    }

    static Cursor query(String code, String where) {
        return Device.app().getContentResolver().query(Uri.parse(LaunchProvider.CONTENT_URI + code), null, where, null, null);
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerListsOwnedAndSharedProjectsWithVersionsAndRefreshes() throws Exception {
        String owner = NetworkUtilities.register("i9-owner@example.com", "secret1", "solo", Device.app()).displayName;
        int shared = new JSONObject(post(owner, "projects/add/", "name", "Team app")).getJSONObject("result").getInt("id");
        post(owner, "projects/" + shared + "/versions/add/", "name", "Team phone", "device", "nexus5",
                "orientation", "portrait", "device_width", "", "device_height", "");
        NetworkUtilities.register("i9-list@example.com", "secret1", "solo", Device.app());
        LocalServer.get().share("i9-owner@example.com", "Team app", "i9-list@example.com", "commentator");

        MainActivity main = logIn("i9-list@example.com");
        Device.waitFor(() -> drawerNames(main).contains("Team app"));
        assertEquals("i9-list", text(main, R.id.username).trim());
        ExpandableListAdapter a = drawer(main);
        assertEquals(Arrays.asList(null, "Team app"), drawerNames(main)); // the shared header, then the project
        assertEquals(1, a.getChildrenCount(1));
        assertFalse(Device.shown(main, R.id.msg));

        addProject(main, "Own app", null);
        assertEquals(Arrays.asList("Own app", null, "Team app"), drawerNames(main));

        // Pull-to-refresh downloads again: a project added on the server (another device) shows.
        post(NetworkUtilities.login("i9-list@example.com", "secret1", Device.app()).displayName, "projects/add/", "name", "Web app");
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.getSupportFragmentManager()
                .findFragmentById(R.id.left_drawer).getView().findViewById(R.id.refresh_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        Device.runServices();
        Device.waitFor(() -> drawerNames(main).contains("Web app"));
        assertFalse(refresh.isRefreshing());
    }

    /** An account made elsewhere, signed in through the login screen; then the launcher's main screen. */
    static MainActivity logIn(String email) {
        AuthActivity auth = org.robolectric.Robolectric.buildActivity(AuthActivity.class).setup().get();
        Device.submit(auth, email, "secret1", null);
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.runServices();
        return main;
    }
}
