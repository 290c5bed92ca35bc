/*
 * Provides shared helpers and tests for the version grid and the mockups pane. create() builds a
 * project, a version and mockups on the server with multipart posts; open() runs services until
 * the drawer lists the version, taps it and waits for the grid to fill. Tests then tap cells,
 * drive menus, dialogs and drags, answer the app's picker intents with pick(), and check the local
 * provider through rows() and column() and the server's order through LocalServer. Version carries
 * the state between these steps, so create() must come before open(), and open() before cell(),
 * pane() or showInPane(). modes() is also used by MockupCommentsHotspotsTest.
 */
package com.ralrenex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Spinner;
import com.ralrenex.views.DeviceFrameLayout;
import com.ralrenex.views.MockupEditorView;
import com.ralrenex.views.MockupView;
import android.accounts.AccountManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralrenex.Device;
import com.ralrenex.LocalServer;
import com.ralrenex.R;
import com.ralrenex.activities.MainActivity;
import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.sync.NetworkUtilities;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MockupJobsTest {

    /** A signed-in user's version with mockups made on the server, downloaded and opened in the grid. */
    public static final class Version {
        public MainActivity main;
        /**
         * The session token read from the AccountManager and sent with every post() in create().
         */
        public String token;
        /**
         * Server id of the version; open() passes it as the item id when it taps the drawer row.
         */
        public long serverId;
        /**
         * Set by open() once the version is shown, and null until then.
         */
        public VersionFragment fragment;
        /**
         * Server ids of the mockups in the order they were made, so the size also tells open() how
         * many grid items to wait for.
         */
        public final List<Long> mockups = new ArrayList<>();
    }

    @Before
    public void setUp() {
        Device.setUp();
    }

    /**
     * Registers the user, makes a project and a version (portrait nexus5) with the named mockups on
     * the server, downloads them and opens the version from the drawer.
     */
    public static Version openVersion(String email, String... mockupNames) throws Exception {
        return open(create(email, mockupNames));
    }

    /** The server side of openVersion: mockups alternately blue and red. */
    public static Version create(String email, String... mockupNames) throws Exception {
        Version v = new Version();
        v.main = Device.signedIn(email);
        Account account = NetworkUtilities.getAccount(Device.app());
        // Reads the cached auth token of the signed-in account for the token type
        // "com.ralrenex.android.account" without asking the server.
        v.token = AccountManager.get(Device.app()).peekAuthToken(account, "com.ralrenex.android.account");
        long project = post("projects/add/", v.token, "name", "Shop").getLong("id");
        // Unlike MockupCommentsHotspotsTest.open, no device_width or device_height fields are
        // sent.
        v.serverId = post("projects/" + project + "/versions/add/", v.token, "name", "Beta", "device", "nexus5",
                "orientation", "portrait").getLong("id");
        for (String name : mockupNames) {
            // Each image is 200x400, and its colour comes from the count so far: the first mockup
            // is blue, the second red, the third blue again.
            v.mockups.add(post("projects/" + v.serverId + "/mockups/add/", v.token, "name", name,
                    "header_height", "0.1", "footer_height", "0.1", "photo",
                    image(200, 400, v.mockups.size() % 2 == 0 ? Color.BLUE : Color.RED).getPath()).getLong("id"));
        }
        return v;
    }

    /** The app's side of openVersion. */
    public static Version open(Version v) {
        ExpandableListView drawer = v.main.findViewById(R.id.projects_list);
        // Each poll runs the services and then checks for exactly one project holding exactly one
        // version, so a user with more never matches and the wait does not end.
        Device.waitFor(() -> {
            Device.runServices();
            return drawer.getExpandableListAdapter() != null && drawer.getExpandableListAdapter().getGroupCount() == 1
                    && drawer.getExpandableListAdapter().getChildrenCount(0) == 1;
        });
        // performItemClick takes a flat list position, so the packed position of child (0, 0) is
        // turned into one. The row id passed is the version's server id.
        int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        drawer.performItemClick(drawer, flat, v.serverId);
        Device.idle();
        v.fragment = (VersionFragment) v.main.getSupportFragmentManager().findFragmentByTag("tag_fragment_project");
        // Services run on every poll until the grid holds as many items as create() made.
        Device.waitFor(() -> {
            Device.runServices();
            return v.fragment.adapter.getItemCount() == v.mockups.size();
        });
        return v;
    }

    /** A real image file in the app's cache folder. */
    public static File image(int width, int height, int color) throws Exception {
        // The whole bitmap is filled with the colour and written as a JPEG at quality 90 to a new
        // temp file in the cache folder; the caller owns the file.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("img", ".jpg", Device.app().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A file that a device can't decode (Robolectric decodes any file unless told not to). */
    static File notAnImage() throws Exception {
        // This switch on ShadowBitmapFactory stays in effect for every later decode in the test,
        // not only for this file.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File file = File.createTempFile("notes", ".txt", Device.app().getCacheDir());
        Files.write(file.toPath(), "not an image".getBytes());
        return file;
    }

    /** An upload-side request as the app makes it; a "photo" value names a file. Returns "result". */
    public static JSONObject post(String path, String token, String... fields) throws Exception {
        HttpPost post = new HttpPost(NetworkUtilities.SERVER_URL + "/api/v1/mobile/" + path);
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("token", new StringBody(token));
        // Fields are name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException at
        // fields[i + 1]. A "photo" value is read as a file path and sent as the file itself.
        for (int i = 0; i < fields.length; i += 2) {
            entity.addPart(fields[i], fields[i].equals("photo") ? new FileBody(new File(fields[i + 1]))
                    : new StringBody(fields[i + 1]));
        }
        post.setEntity(entity);
        HttpResponse response = new DefaultHttpClient().execute(post);
        return new JSONObject(EntityUtils.toString(response.getEntity())).getJSONObject("result");
    }

    public static int rows(String code, String where) {
        // The code is appended to CONTENT_URI, as in "/103", and the cursor is closed once the
        // rows have been counted.
        Cursor c = Device.app().getContentResolver().query(Uri.parse(LaunchProvider.CONTENT_URI + code),
                null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    public static View cell(Version v, int position) {
        RecyclerView grid = v.fragment.getView().findViewById(R.id.grid);
        // Device.idle() runs before the lookup so the grid has laid out.
        // findViewHolderForAdapterPosition gives null for an item that is not laid out, which
        // would throw here.
        Device.idle();
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    public static MockupsContainerFragment pane(Version v) {
        return (MockupsContainerFragment) v.main.getSupportFragmentManager().findFragmentById(R.id.mockups_container);
    }

    /** Taps the grid's cell and waits for the pane to hold the version's mockups. */
    public static void showInPane(Version v, int position) {
        cell(v, position).performClick();
        // Waits until the pane's pager holds as many mockups as the grid.
        Device.waitFor(() -> pane(v).pagerAdapter.getCount() == v.fragment.adapter.getItemCount());
    }

    static boolean menuShows(Version v, int id) {
        return pane(v).getToolbar().getMenu().findItem(id).isVisible();
    }

    static String column(String column, String where) {
        // Reads the column from the first matching row of "/103"; the assert fails when nothing
        // matches. The where text is used as given, so callers quote names themselves, as in
        // name='Start'.
        Cursor c = Device.app().getContentResolver().query(Uri.parse(LaunchProvider.CONTENT_URI + "/103"),
                new String[]{column}, where, null, null);
        assertTrue(c.moveToFirst());
        String value = c.getString(0);
        c.close();
        return value;
    }

    /** Answers the picker the app started for the request code with the given image. */
    static void pick(Activity from, int requestCode, File image) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // Only the low 16 bits are compared, so a request code that carries extra bits above them,
        // as requests started from a fragment can, still matches 654 or 655.
        assertEquals(requestCode, started.requestCode & 0xffff);
        // The picker is answered with RESULT_OK and a file Uri for the image, and runServices()
        // then lets the upload run.
        shadowOf(from).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Device.runServices();
    }

    @Test
    public void versionGridShowsTheDownloadedMockupsAndOpensOneInThePane() throws Exception {
        Version v = openVersion("i10-grid@example.com", "Home", "Cart");
        assertEquals("Home", ((TextView) cell(v, 0).findViewById(R.id.name)).getText().toString());
        assertEquals("Cart", ((TextView) cell(v, 1).findViewById(R.id.name)).getText().toString());
        // Waits for the thumbnail to load as a bitmap, not only for the name to be shown.
        Device.waitFor(() -> ((ImageView) cell(v, 1).findViewById(R.id.thumb)).getDrawable() instanceof BitmapDrawable);

        cell(v, 1).performClick();
        Device.waitFor(() -> pane(v).pagerAdapter.getCount() == 2);
        assertTrue(pane(v).isVisible());
        // The pager opens on the tapped cell's page, here index 1 of 2.
        assertEquals(1, ((ViewPager) pane(v).getView().findViewById(R.id.pager)).getCurrentItem());
    }

    /**
     * The "large" qualifier gives the tablet layout, where the grid marks the cell of the mockup
     * the pane shows.
     */
    @Test
    @Config(qualifiers = "large")
    public void onATabletTheGridMarksTheMockupThatThePaneShows() throws Exception {
        Version v = openVersion("i24-tablet@example.com", "Home", "Cart");
        cell(v, 1).performClick();
        Device.waitFor(() -> pane(v).pagerAdapter.getCount() == 2 && cell(v, 1).getBackground() != null);
        assertEquals(Device.app().getColor(R.color.selected_list_item), ((ColorDrawable) cell(v, 1).getBackground()).getColor());
        assertNull(cell(v, 0).getBackground());
    }

    @Test
    public void addFromStorageShrinksTheImageAndUploadsItAsMockupN() throws Exception {
        Version v = openVersion("i10-add@example.com", "Home");
        v.main.getToolbar().getMenu().performIdentifierAction(R.id.action_add_mockup_storage, 0);
        // The image picked is 3000x1500. The new mockup is the second in the version, so it is
        // named "Mockup #2".
        pick(v.main, 654, image(3000, 1500, Color.RED));

        Device.waitFor(() -> v.fragment.adapter.getItemCount() == 2);
        assertEquals("Mockup #2", ((TextView) cell(v, 1).findViewById(R.id.name)).getText().toString());
        assertEquals(List.of("Home", "Mockup #2"), LocalServer.get().mockupOrder(v.serverId));
        // The img_url starting with /media/ and dirty equal to "0" are the local row's signs that
        // the upload finished.
        assertTrue(column("img_url", "name='Mockup #2'"), column("img_url", "name='Mockup #2'").startsWith("/media/"));
        assertEquals("0", column("dirty", "name='Mockup #2'"));
    }

    @Test
    public void addOfNoImageOrPastTheSoloStorageLimitIsRefusedWithItsToast() throws Exception {
        Version v = openVersion("i10-full@example.com", "Home");
        v.main.getToolbar().getMenu().performIdentifierAction(R.id.action_add_mockup_storage, 0);
        pick(v.main, 654, notAnImage());
        assertEquals(Device.app().getString(R.string.error_mockup_file_error), ShadowToast.getTextOfLatestToast());
        // Only the original mockup's row is left undeleted, so the failed pick saved nothing.
        assertEquals(1, rows("/103", "deleted=0"));

        // The stored usage is set to 100 below that figure, so even the small 300x600 image passes
        // it.
        AccountManager.get(Device.app()).setUserData(NetworkUtilities.getAccount(Device.app()), "user_storage",
                String.valueOf(5242880L - 100));
        v.main.getToolbar().getMenu().performIdentifierAction(R.id.action_add_mockup_storage, 0);
        pick(v.main, 654, image(300, 600, Color.RED));

        assertEquals(Device.app().getString(R.string.error_exceeded_storage), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows("/103", "deleted=0"));
    }

    @Test
    public void dragInTheGridKeepsAndUploadsTheNewOrder() throws Exception {
        Version v = openVersion("i10-order@example.com", "A", "B", "C");
        RecyclerView grid = v.fragment.getView().findViewById(R.id.grid);
        // After these long clicks the adapter must report cell 0's id as the one being dragged.
        cell(v, 0).performLongClick();
        cell(v, 0).performLongClick();
        long dragged = v.fragment.adapter.getItemId(0);
        assertEquals(dragged, v.fragment.adapter.getDraggingId());
        View target = cell(v, 2);
        // No drop is sent: the start, a single location one pixel inside cell 2, and the end are
        // enough to move A. The order then reads B, C, A on the server and in the grid.
        grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setLocalState(dragged).build());
        grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION)
                .setX(target.getX() + 1).setY(target.getY() + 1).setLocalState(dragged).build());
        grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED)
                .setLocalState(dragged).build());
        Device.runServices();

        assertEquals(List.of("B", "C", "A"), LocalServer.get().mockupOrder(v.serverId));
        Device.waitFor(() -> "A".equals(((TextView) cell(v, 2).findViewById(R.id.name)).getText().toString()));
    }

    @Test
    public void deletingSeveralInTheGridRemovesThemEverywhere() throws Exception {
        Version v = openVersion("i10-del@example.com", "A", "B", "C");
        // The pane is opened first, so the delete is also checked to remove the pages there.
        cell(v, 0).performClick();
        Device.waitFor(() -> pane(v).pagerAdapter.getCount() == 3);
        // The long click starts the grid's selection mode with cell 0, and the click then adds
        // cell 2, leaving B as the only survivor.
        cell(v, 0).performLongClick();
        cell(v, 2).performClick();
        v.fragment.actionMode.getMenu().performIdentifierAction(R.id.action_remove_mockup, 0);
        Device.runServices();

        Device.waitFor(() -> v.fragment.adapter.getItemCount() == 1 && pane(v).pagerAdapter.getCount() == 1);
        assertEquals("B", pane(v).pagerAdapter.getMockupName(0));
        assertEquals(List.of("B"), LocalServer.get().mockupOrder(v.serverId));
    }

    @Test
    public void paneRenamesDeletesAndReplacesTheShownMockup() throws Exception {
        Version v = openVersion("i10-pane@example.com", "A", "B");
        cell(v, 1).performClick();
        Device.waitFor(() -> pane(v).pagerAdapter.getCount() == 2);
        assertTrue(menuShows(v, R.id.action_add_hotspot));
        assertTrue(menuShows(v, R.id.action_play));

        ViewPager pager = pane(v).getView().findViewById(R.id.pager);
        // Page 0 is shown so the rename, replace and delete below act on A, not on the tapped B.
        pager.setCurrentItem(0);
        Device.idle();
        pane(v).getToolbar().getMenu().performIdentifierAction(R.id.action_change_name, 0);
        Device.idle();
        EditMockupNameDialog rename = (EditMockupNameDialog) v.main.getFragmentManager().findFragmentByTag("nameDialog");
        // An empty name is refused with the error text on the field, and nothing is uploaded.
        rename.nameEditText.setText("");
        rename.getView().findViewById(R.id.btn_ok).performClick();
        assertEquals(Device.app().getString(R.string.error_no_mockup_name), rename.nameEditText.getError().toString());
        rename.nameEditText.setText("Start");
        rename.getView().findViewById(R.id.btn_ok).performClick();
        Device.runServices();
        assertEquals(List.of("Start", "B"), LocalServer.get().mockupOrder(v.serverId));

        String before = column("img_url", "name='Start'");
        pane(v).getToolbar().getMenu().performIdentifierAction(R.id.action_replace_mockup_storage, 0);
        // An image that cannot be decoded is refused with the toast, and the stored img_url stays
        // unchanged.
        pick(v.main, 655, notAnImage());
        assertEquals(Device.app().getString(R.string.error_mockup_file_error), ShadowToast.getTextOfLatestToast());
        assertEquals(before, column("img_url", "name='Start'"));
        pane(v).getToolbar().getMenu().performIdentifierAction(R.id.action_replace_mockup_storage, 0);
        pick(v.main, 655, image(100, 200, Color.GREEN));
        String after = column("img_url", "name='Start'");
        assertTrue(after.startsWith("/media/") && !after.equals(before));
        // Waits until an added page shows the new image url, which means the pane picked up the
        // replaced mockup.
        Device.waitFor(() -> pane(v).getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f.isAdded() && after.equals(((MockupHolder) f).getMockup().imageUrl)));

        pane(v).getToolbar().getMenu().performIdentifierAction(R.id.action_delete_mockup, 0);
        Device.idle();
        AlertDialog confirm = (AlertDialog) ((DialogFragment) v.main.getFragmentManager()
                .findFragmentByTag("deleteDialog")).getDialog();
        // The positive button confirms the delete; after the upload the pane keeps one page and
        // the server lists only B.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.runServices();
        Device.waitFor(() -> pane(v).pagerAdapter.getCount() == 1);
        assertEquals(List.of("B"), LocalServer.get().mockupOrder(v.serverId));
    }

    /** The pane's mode spinner: 0 Links (331), 1 Comments (332), 2 the parts editor (333). */
    static Spinner modes(MockupsContainerFragment pane) {
        // Returns the first Spinner among the toolbar's direct children, or fails if the toolbar
        // has none.
        for (int i = 0; i < pane.getToolbar().getChildCount(); i++) {
            if (pane.getToolbar().getChildAt(i) instanceof Spinner) return (Spinner) pane.getToolbar().getChildAt(i);
        }
        throw new AssertionError("no mode spinner");
    }

    /** Switches the pane to the parts editor and returns the editor once it shows the image. */
    static MockupEditorView partsEditor(Version v) {
        // Selects by raw position 2 rather than by indexOfMode, and depends on the row order given
        // above.
        modes(pane(v)).setSelection(2);
        Device.idle();
        Device.waitFor(() -> pane(v).getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof MockupEditorFragment && f.getView() != null
                        && ((MockupEditorView) f.getView().findViewById(R.id.mockup)).getImageView().getDrawable() instanceof BitmapDrawable));
        return pane(v).getChildFragmentManager().getFragments().stream().filter(f -> f instanceof MockupEditorFragment)
                .findFirst().get().getView().findViewById(R.id.mockup);
    }

    /** Drags a line of the editor from one fraction of the image's height to another, then lets the upload run. */
    static void dragLine(MockupEditorView editor, float from, float to) {
        ImageView image = editor.getImageView();
        long t = SystemClock.uptimeMillis();
        // A fraction becomes a y inside the editor from the image's top and height. For a 400 px
        // image at top 0, 0.1 gives 40 and 0.25 gives 100, while x stays at 10.
        float y = image.getTop() + image.getHeight() * from;
        float y2 = image.getTop() + image.getHeight() * to;
        // The three events share one down time t, with the move 50 ms and the up 100 ms after it.
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, y2, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y2, 0));
        Device.runServices();
    }

    /** Switches the pane to Links (0) or Comments (1) and returns a part's image once the page shows it. */
    static Bitmap shownPart(Version v, int mode, int part) {
        modes(pane(v)).setSelection(mode);
        // Waits for a Links or Comments page, not the parts editor, whose part image has loaded as
        // a bitmap.
        Device.waitFor(() -> pane(v).getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof MockupFragment && !(f instanceof MockupEditorFragment) && f.getView() != null
                        && ((MockupView) f.getView().findViewById(part)).getImageView().getDrawable() instanceof BitmapDrawable));
        // The bitmap is read from page(v), the first page with a view, which the wait above must
        // have made ready.
        return ((BitmapDrawable) ((MockupView) page(v).findViewById(part)).getImageView().getDrawable()).getBitmap();
    }

    /** The view of the pane's first page that shows a mockup. */
    static View page(Version v) {
        return pane(v).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MockupFragment && f.getView() != null).findFirst().get().getView();
    }

    @Test
    public void partsLinesSetTheHeightsTheOtherPagesCropBy() throws Exception {
        Version v = openVersion("i10-parts@example.com", "A");
        showInPane(v, 0);
        MockupEditorView editor = partsEditor(v);
        assertTrue(!menuShows(v, R.id.action_add_hotspot) && !menuShows(v, R.id.action_add_thread));

        dragLine(editor, 0.1f, 0.25f);
        // The header line was dragged from 0.1 to 0.25 of the image, so the stored header_height
        // is about 0.25.
        assertEquals(0.25, Double.parseDouble(column("header_height", "deleted=0")), 0.02);
        assertEquals("0", column("dirty", "deleted=0"));

        // The mockups are 400 px tall, and 0.25 of that is 100, so the Links page crops the header
        // to about 100 px (within 8).
        assertEquals(100, shownPart(v, 0, R.id.header).getHeight(), 8);
    }

    @Test
    public void partsLinesNeverMeetSoLinksAndCommentsShowTheMockup() throws Exception {
        Version v = openVersion("i16-meet@example.com", "A");
        showInPane(v, 0);

        // The header line dragged down past the footer line (at 0.9) stops short of it.
        dragLine(partsEditor(v), 0.1f, 1f);
        float header = Float.parseFloat(column("header_height", "deleted=0"));
        // Above 0.85 but with header plus 0.1 still under 1, so the slider keeps some height.
        assertTrue(header > 0.85f && header + 0.1f < 1f);
        assertTrue(shownPart(v, 0, R.id.slider).getHeight() > 0);
        assertTrue(shownPart(v, 1, R.id.slider).getHeight() > 0);

        // The other way: the header line back up, then the footer line dragged up past it.
        MockupEditorView editor = partsEditor(v);
        // The header line goes back up to 0.1 first, leaving room for the footer line to move up.
        dragLine(editor, header, 0.1f);
        // The footer line, dragged to the top, must stop below the header line in the same way.
        dragLine(editor, 0.9f, 0f);
        float footer = Float.parseFloat(column("footer_height", "deleted=0"));
        assertTrue(footer > 0.85f && footer + Float.parseFloat(column("header_height", "deleted=0")) < 1f);
        assertTrue(shownPart(v, 0, R.id.slider).getHeight() > 0);
        assertTrue(shownPart(v, 1, R.id.slider).getHeight() > 0);
    }

    @Test
    public void paneViewsTakeValuesSetAfterLayoutAndLetGoOfACancelledDrag() throws Exception {
        Version v = openVersion("i24-layout@example.com", "A");
        showInPane(v, 0);
        shownPart(v, 0, R.id.slider);
        // Sizes known once the image has loaded: the part and the device frame are measured again.
        DeviceFrameLayout frame = page(v).findViewById(R.id.device_frame);
        // A 500x500 content size set after layout must remeasure the frame into a square.
        frame.setContentSize(500, 500);
        Device.idle();
        assertEquals(frame.getWidth(), frame.getHeight());
        MockupView slider = page(v).findViewById(R.id.slider);
        // A mockup size set after layout must make the slider three times as tall as it is wide.
        slider.setMockupSize(slider.getWidth(), slider.getWidth() * 3);
        Device.idle();
        assertEquals(slider.getWidth() * 3, slider.getHeight());

        // Lines set on the laid-out parts editor move its handle there.
        MockupEditorView editor = partsEditor(v);
        ImageView image = editor.getImageView();
        View top = editor.getChildAt(3);
        // Both line fractions are set on an editor that is already laid out, and the first line's
        // handle must then centre, within a pixel, on 0.3 of the image's height.
        editor.setFractions(0.3f, 0.1f);
        float y = image.getTop() + image.getHeight() * 0.3f;
        assertEquals(y, top.getY() + top.getHeight() / 2f, 1);
        // The scroll view takes over the drag of that handle and sends a cancel: the handle lets go.
        long t = SystemClock.uptimeMillis();
        // A down on the handle selects it. The cancel that follows, as sent when a scroll view
        // takes over the drag, must clear the selection.
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        assertTrue(top.isSelected());
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 10, y, 0));
        assertTrue(!top.isSelected());
    }
}
