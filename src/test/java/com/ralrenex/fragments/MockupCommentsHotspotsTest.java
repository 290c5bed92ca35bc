/*
 * Runs end-to-end Robolectric tests of the mockups pane in its Links (331) and Comments (332)
 * modes against a local server. open() creates a user, a project, a version and mockups over HTTP,
 * runs DownloaderService to pull them onto the device and shows the pane in a mode. Each test then
 * adds items on the server or through touches, drags and menu actions on a page, runs the queued
 * services, and checks both the page's views and the server's lists. The fields main, pane, token,
 * version and mockups are set by open() and read by every helper, so open() must run first in each
 * test. A test may point token at another user, and must restore it before the device's own posts.
 */
package com.ralrenex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.AsyncTaskLoader;
import android.view.ActionMode;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrenex.Device;
import com.ralrenex.LocalServer;
import com.ralrenex.R;
import com.ralrenex.activities.MainActivity;
import com.ralrenex.data.DownloaderService;
import com.ralrenex.data.entities.Hotspot;
import com.ralrenex.data.sync.NetworkUtilities;
import com.ralrenex.views.HotspotView;
import com.ralrenex.views.ThreadView;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Issue 11: hotspots, comment threads and comments on a mockup, from the mockups pane to the server. */
@RunWith(RobolectricTestRunner.class)
public class MockupCommentsHotspotsTest {

    private MainActivity main;
    private MockupsContainerFragment pane;
    /**
     * The token that post(), send() and list() send with every request; open() sets it to the
     * project owner's session.
     */
    private String token;
    /**
     * Server ids of the mockups in the order open() created them, so mockups.get(i) is the i-th
     * one and page(i) finds its page by this id.
     */
    private final List<Integer> mockups = new ArrayList<>();
    /**
     * Server id of the version that open() created; it is used as the download id and as the id of
     * the version the pane shows.
     */
    private int version;

    @Before
    public void setUp() {
        Device.setUp();
    }

    /**
     * A new user on the device and a project "Shop" with a version and mockups made on the server (by the
     * user, or by another owner who shares it in the role), downloaded and shown in the mockups pane in a mode.
     */
    private void open(String email, int count, int mode, String role) throws Exception {
        main = Device.signedIn(email);
        // With a role, the project belongs to a separate owner account (the user's email prefixed
        // with "owner-"), so the signed-in user only reaches it through the share made below.
        String owner = role == null ? email : "owner-" + email;
        if (role != null) NetworkUtilities.register(owner, "secret1", "solo", Device.app());
        // Everything open() then creates on the server is made as the owner, because post() and
        // send() use this token.
        token = NetworkUtilities.login(owner, "secret1", Device.app()).authToken;
        int project = post("projects/add/", "name", "Shop").getInt("id");
        // The share is made right after the project is created, before the version and mockups
        // exist on the server.
        if (role != null) LocalServer.get().share(owner, "Shop", email, role);
        // device_width and device_height are sent as empty strings; a device and an orientation
        // are given by name instead.
        version = post("projects/" + project + "/versions/add/", "name", "v1", "device", "nexus5",
                "device_width", "", "device_height", "", "orientation", "portrait").getInt("id");
        // Each mockup is a multipart upload carrying a fresh generated JPEG. The id the server
        // returns is appended in order, so with count 2 mockups holds the ids of "Screen 0" and
        // "Screen 1".
        for (int i = 0; i < count; i++) {
            MultipartEntity body = new MultipartEntity();
            body.addPart("token", new StringBody(token));
            body.addPart("name", new StringBody("Screen " + i));
            body.addPart("header_height", new StringBody("0.1"));
            body.addPart("footer_height", new StringBody("0.1"));
            body.addPart("photo", new ByteArrayBody(jpeg(), "image/jpeg", "p.jpg"));
            mockups.add(send("projects/" + version + "/mockups/add/", body).getInt("id"));
        }
        // Two downloads run one after the other: first item type 701 with the first-download flag,
        // then item type 703 for this version's id. runServices() after each lets the queued work
        // finish before the next step.
        main.startService(new Intent(main, DownloaderService.class)
                .putExtra("extra_item_type", 701).putExtra("extra_first_download", true));
        Device.runServices();
        main.startService(new Intent(main, DownloaderService.class)
                .putExtra("extra_item_type", 703).putExtra("extra_id", version));
        Device.runServices();
        pane = (MockupsContainerFragment) main.getSupportFragmentManager().findFragmentById(R.id.mockups_container);
        main.showMockups(version, null);
        // Waits until the pager holds all count pages. page(i) looks pages up among the created
        // fragments, so this must come first.
        Device.waitFor(() -> pane.pagerAdapter.getCount() == count);
        // The mode is chosen last, once the pages exist, so the pages for that mode are the ones
        // the tests look up.
        selectMode(mode);
    }

    /** Picks the mode in the pane's spinner, as a tap on it would. */
    private void selectMode(int mode) {
        // The spinner position comes from indexOfMode, so a mode code such as 332 maps to its row
        // whatever the row order. Device.idle() lets the selection handling run before the caller
        // goes on.
        MockupJobsTest.modes(pane).setSelection(pane.spinnerAdapter.indexOfMode(mode));
        Device.idle();
    }

    /**
     * Returns the bytes of a 60x100 RGB JPEG. A new BufferedImage starts with every pixel zero, so
     * the image is plain black.
     */
    private static byte[] jpeg() throws Exception {
        BufferedImage image = new BufferedImage(60, 100, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private JSONObject post(String path, String... fields) throws Exception {
        // The reply is parsed as a JSON object and only its "result" member is returned; a reply
        // without it throws JSONException.
        return new JSONObject(Device.post(token, path, fields)).getJSONObject("result");
    }

    /**
     * Used for multipart bodies such as mockup uploads, which Device.post's name/value fields
     * cannot carry. It builds the same /api/v1/mobile/ address on SERVER_URL and opens a new
     * DefaultHttpClient for each call.
     */
    private JSONObject send(String path, HttpEntity body) throws Exception {
        HttpPost post = new HttpPost(NetworkUtilities.SERVER_URL + "/api/v1/mobile/" + path);
        post.setEntity(body);
        return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity())).getJSONObject("result");
    }

    /** The page of the i-th mockup made on the server (downloaded rows keep the server id as _id). */
    private MockupFragment page(int i) {
        // Only fragments the pager has already created are searched. If no MockupFragment carries
        // the mockup's server id, an AssertionError is thrown.
        for (Fragment f : pane.getChildFragmentManager().getFragments()) {
            if (f instanceof MockupFragment && ((MockupFragment) f).mockup.id == mockups.get(i)) return (MockupFragment) f;
        }
        throw new AssertionError("no page " + i);
    }

    private static void touch(View v, int action, float x, float y) {
        // The event's down time is 0 and its event time is now, with no meta state; it is recycled
        // once the view has handled it.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void longPress(View v, float x, float y) {
        // Device.idle() runs between the down and the up, so work posted on the down, such as
        // long-press handling, gets its turn before the finger lifts.
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        Device.idle();
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    private static void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        // Four evenly spaced moves end on the target point. From (100, 20) to (140, 20), the moves
        // go to x = 110, 120, 130 and 140, and the up follows at 140.
        for (int i = 1; i <= 4; i++) touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    private static List<HotspotView> hotspots(ViewGroup part) {
        List<HotspotView> list = new ArrayList<>();
        // Only direct children of the part are counted, so HotspotViews nested deeper are not
        // found.
        for (int i = 0; i < part.getChildCount(); i++) {
            if (part.getChildAt(i) instanceof HotspotView) list.add((HotspotView) part.getChildAt(i));
        }
        return list;
    }

    private static ActionMode modeOf(MockupsContainerFragment pane) throws Exception {
        // The pane's private actionMode field is read through reflection, because the tests drive
        // the open mode's menu directly.
        Field field = MockupsContainerFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(pane);
    }

    @Test
    public void hotspotsAreShownAddedEditedLinkedAndRemoved() throws Exception {
        // Opens two mockups in Links mode. The second mockup is needed as a link target for
        // pickTarget(1).
        open("i11-hot@example.com", 2, 331, null);
        int m0 = mockups.get(0), m1 = mockups.get(1);
        // Two hotspots are posted after the pane is already open, one in the header linked to m1
        // and one back button in the slider. The asserts after runServices() expect each to show
        // in its part.
        post("projects/" + m0 + "/hotspots/add/", "hotspot_type", "link", "linked_to", "" + m1, "transition", "fade",
                "top", "0.1", "left", "0.1", "bottom", "0.5", "right", "0.5", "part_of", "header");
        post("projects/" + m0 + "/hotspots/add/", "hotspot_type", "back_button", "transition", "flip",
                "top", "0.2", "left", "0.2", "bottom", "0.4", "right", "0.6", "part_of", "slider");
        Device.runServices();
        // In mode 331 the pages are HotspotEditFragments, which gives access to the header, slider
        // and footer parts.
        HotspotEditFragment f = (HotspotEditFragment) page(0);
        assertEquals(1, hotspots(f.header).size());
        assertEquals(1, hotspots(f.slider).size());
        assertEquals(0, hotspots(f.footer).size());

        // From the menu: a square in the middle of the slider, activated, uploaded.
        pane.onMenuItemClick(pane.getToolbar().getMenu().findItem(R.id.action_add_hotspot));
        Device.runServices();
        assertEquals(2, hotspots(f.slider).size());
        assertTrue(pane.isActionModeActive());
        main.onBackPressed();
        // Three on the server: the two posted above plus the one just added from the menu and
        // uploaded when the mode was closed with Back.
        assertEquals(3, list("projects/" + m0 + "/hotspots/").length());

        // A long press on the footer makes one there; its handle and its middle are dragged.
        longPress(f.footer, 116, 20);
        HotspotView made = hotspots(f.footer).get(0);
        Hotspot spot = made.getHotspot();
        assertEquals(f.selectedHotspot, spot);
        // The part's size in pixels turns the hotspot's fractions into touch points. With
        // spot.right 0.5 and a width of 400, for example, the handle lies at x = 200.
        int w = f.footer.getWidth(), h = f.footer.getHeight();
        float right = spot.right;
        // A drag that starts on the bottom-right corner and ends 40 px to the right resizes the
        // hotspot, so only its right edge should grow.
        drag(made, spot.right * w, spot.bottom * h, spot.right * w + 40, spot.bottom * h);
        assertTrue(spot.right > right);
        float left = spot.left;
        // A drag that starts in the middle moves the whole hotspot 30 px left, which lowers its
        // left edge.
        drag(made, (spot.left + spot.right) / 2 * w, (spot.top + spot.bottom) / 2 * h,
                (spot.left + spot.right) / 2 * w - 30, (spot.top + spot.bottom) / 2 * h);
        assertTrue(spot.left < left);
        ActionMode mode = modeOf(pane);
        mode.getMenu().performIdentifierAction(R.id.action_transition_slide_up, 0);
        // Position 1 is the grid's second entry after Back; the assert below expects the link to
        // be m1.
        pickTarget(1);
        main.onBackPressed();
        Device.runServices();
        // only() fails unless exactly one footer hotspot exists on the server, so a duplicate
        // upload would fail here too.
        JSONObject uploaded = only(list("projects/" + m0 + "/hotspots/"), "footer");
        assertEquals("slide_up", uploaded.getString("transition"));
        assertEquals(m1, uploaded.getInt("linked_to"));
        assertEquals(spot.left, uploaded.getDouble("left"), 0.001);

        // Made on the device and uploaded: later edits still reach the server.
        touch(made, MotionEvent.ACTION_DOWN, spot.left * w + 5, spot.top * h + 5);
        touch(made, MotionEvent.ACTION_UP, spot.left * w + 5, spot.top * h + 5);
        assertEquals(f.selectedHotspot, spot);
        drag(made, (spot.left + spot.right) / 2 * w, (spot.top + spot.bottom) / 2 * h,
                (spot.left + spot.right) / 2 * w + 20, (spot.top + spot.bottom) / 2 * h);
        modeOf(pane).getMenu().performIdentifierAction(R.id.action_transition_flip, 0);
        main.onBackPressed();
        Device.runServices();
        // The server still holds one footer hotspot, and it shows the new transition and position.
        // Edits after the first upload therefore change that row and add no second one.
        uploaded = only(list("projects/" + m0 + "/hotspots/"), "footer");
        assertEquals("flip", uploaded.getString("transition"));
        assertEquals(spot.left, uploaded.getDouble("left"), 0.001);

        // The header one linked to Back instead: uploaded as a back button.
        settle(f, 887);
        HotspotView header = hotspots(f.header).get(0);
        touch(header, MotionEvent.ACTION_DOWN, 2, 2);
        touch(header, MotionEvent.ACTION_UP, 2, 2);
        // Position 0 is Back, so this link turns the header hotspot into a back button.
        pickTarget(0);
        main.onBackPressed();
        Device.runServices();
        assertEquals("back_button", only(list("projects/" + m0 + "/hotspots/"), "header").getString("hotspot_type"));

        // Removed: gone from the part, the mode closed, deleted on the server.
        settle(f, 887);
        touch(header, MotionEvent.ACTION_DOWN, 2, 2);
        touch(header, MotionEvent.ACTION_UP, 2, 2);
        modeOf(pane).getMenu().performIdentifierAction(R.id.action_remove_hotspot, 0);
        Device.runServices();
        assertEquals(0, hotspots(f.header).size());
        // Three remain: the two posted, plus the menu one, plus the footer one (four), minus the
        // header one removed here.
        assertEquals(3, list("projects/" + m0 + "/hotspots/").length());
        assertFalse(pane.isActionModeActive());
        assertNull(f.selectedHotspot);
        // With no action mode left open, Back hides the pane itself.
        main.onBackPressed();
        Device.idle();
        assertTrue(pane.isHidden());
    }

    private static List<ThreadView> markers(ViewGroup part) {
        List<ThreadView> list = new ArrayList<>();
        for (int i = 0; i < part.getChildCount(); i++) {
            if (part.getChildAt(i) instanceof ThreadView) list.add((ThreadView) part.getChildAt(i));
        }
        return list;
    }

    /**
     * The marker is passed as the event's local state so the listeners can tell which view is
     * dragged. The result flag is what ACTION_DRAG_ENDED reports.
     */
    private static void dragEvent(View target, int action, float x, float y, View marker, boolean result) {
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y)
                .setLocalState(marker).setResult(result).build());
    }

    @Test
    public void threadsAreShownAddedMovedAndRemoved() throws Exception {
        // Opens one mockup in Comments mode, where the pages are ThreadEditorFragments.
        open("i11-threads@example.com", 1, 332, null);
        int m0 = mockups.get(0);
        post("projects/" + m0 + "/threads/add/", "x", "0.2", "y", "0.3", "part_of", "header");
        post("projects/" + m0 + "/threads/add/", "x", "0.5", "y", "0.5", "part_of", "slider");
        Device.runServices();
        ThreadEditorFragment f = (ThreadEditorFragment) page(0);
        assertEquals(1, markers(f.header).size());
        assertEquals(1, markers(f.slider).size());

        // From the menu: a thread without a comment, uploaded.
        pane.onMenuItemClick(pane.getToolbar().getMenu().findItem(R.id.action_add_thread));
        Device.runServices();
        assertEquals(2, markers(f.slider).size());
        // Three on the server: two posted, plus the one added from the menu.
        assertEquals(3, list("projects/" + m0 + "/threads/").length());

        // A long press on the footer makes one and starts its drag; dropped on the slider it moves there.
        longPress(f.footer, 100, 20);
        ThreadView made = markers(f.footer).get(0);
        assertEquals(View.INVISIBLE, made.getVisibility());
        View remove = f.removeThreadButton;
        // Every view that can take a drop gets the start and end events, as the system would send
        // them to all listeners; only the view under the finger gets the drop.
        View[] listeners = {f.header, f.slider, f.footer, f.threadContainer, remove};
        for (View v : listeners) dragEvent(v, DragEvent.ACTION_DRAG_STARTED, 0, 0, made, false);
        // A drop at (50, 80) on the slider; the asserts then expect the marker shown again and
        // reparented to the slider.
        dragEvent(f.slider, DragEvent.ACTION_DROP, 50, 80, made, true);
        for (View v : listeners) dragEvent(v, DragEvent.ACTION_DRAG_ENDED, 0, 0, made, true);
        assertEquals(View.VISIBLE, made.getVisibility());
        assertEquals(f.slider, made.getParent());
        Device.runServices();
        JSONArray threads = list("projects/" + m0 + "/threads/");
        assertEquals(4, threads.length());
        // Index 3 is taken to be the newest of the four, so this relies on the server listing
        // threads in the order they were made.
        assertEquals(made.getThread().x, threads.getJSONObject(3).getDouble("x"), 0.001);
        assertEquals("slider", threads.getJSONObject(3).getString("part_of"));

        // The header marker dragged onto the remove item: deleted on the server.
        ThreadView first = markers(f.header).get(0);
        // A long click on an existing marker starts its drag without making a new thread.
        first.performLongClick();
        for (View v : listeners) dragEvent(v, DragEvent.ACTION_DRAG_STARTED, 0, 0, first, false);
        dragEvent(remove, DragEvent.ACTION_DROP, 5, 5, first, true);
        for (View v : listeners) dragEvent(v, DragEvent.ACTION_DRAG_ENDED, 0, 0, first, true);
        Device.runServices();
        // A marker dropped on the remove button stays invisible, and the server goes back to three
        // threads.
        assertEquals(View.INVISIBLE, first.getVisibility());
        assertEquals(3, list("projects/" + m0 + "/threads/").length());
        assertFalse(pane.getRemoveThreadMenuItem().isVisible());

        // A drag let go where nothing takes it leaves the marker where it was, shown.
        ThreadView second = markers(f.slider).get(0);
        second.performLongClick();
        // No view gets a drop and the end event reports false, so the drag counts as cancelled:
        // the marker is shown again in its old place.
        for (View v : listeners) dragEvent(v, DragEvent.ACTION_DRAG_STARTED, 0, 0, second, false);
        for (View v : listeners) dragEvent(v, DragEvent.ACTION_DRAG_ENDED, 0, 0, second, false);
        assertEquals(View.VISIBLE, second.getVisibility());

        // A downloaded one moved to the footer: changed on the server.
        second.performLongClick();
        for (View v : listeners) dragEvent(v, DragEvent.ACTION_DRAG_STARTED, 0, 0, second, false);
        dragEvent(f.footer, DragEvent.ACTION_DROP, 30, 10, second, true);
        for (View v : listeners) dragEvent(v, DragEvent.ACTION_DRAG_ENDED, 0, 0, second, true);
        Device.runServices();
        // Index 0 is the thread posted in the slider at the start, which the assert checks by
        // comparing ids with the marker that was moved.
        JSONObject moved = list("projects/" + m0 + "/threads/").getJSONObject(0);
        assertEquals(second.getThread().id, moved.getInt("id"));
        assertEquals("footer", moved.getString("part_of"));
    }

    /** The comments dialog of the marker: opened by a tap, its rows as "author|text" once it shows count rows. */
    private CommentsDialog openComments(ThreadView marker) {
        // The dialog is looked up in the activity's framework FragmentManager under the tag
        // "commentsDialog", not in the support one.
        marker.performClick();
        Device.idle();
        return (CommentsDialog) main.getFragmentManager().findFragmentByTag("commentsDialog");
    }

    private static List<String> shown(CommentsDialog dialog, int count) {
        ListView list = (ListView) dialog.getView().findViewById(R.id.list);
        // Waits until the adapter has exactly count rows, so a list still loading or holding extra
        // rows keeps waiting. Each row is then built fresh through getView.
        Device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.author)).getText() + "|" + ((TextView) row.findViewById(R.id.text)).getText());
        }
        return rows;
    }

    @Test
    public void commentsAreListedPostedUploadedAndPruned() throws Exception {
        open("i11-ann@example.com", 1, 332, null);
        int m0 = mockups.get(0);
        // The owner's token is kept, because the following posts are made as a second user who can
        // only comment.
        String own = token;
        int thread = post("projects/" + m0 + "/threads/add/", "x", "0.2", "y", "0.3", "part_of", "header").getInt("id");
        NetworkUtilities.register("i11-bob@example.com", "secret1", "solo", Device.app());
        LocalServer.get().share("i11-ann@example.com", "Shop", "i11-bob@example.com", "commentator");
        token = NetworkUtilities.login("i11-bob@example.com", "secret1", Device.app()).authToken;
        int hello = post("projects/" + thread + "/comments/add/", "body", "Hello").getInt("id");
        int question = post("projects/" + thread + "/comments/add/", "body", "Is this final?").getInt("id");
        // The backdating makes Hello older (by 120) than the question (by 60), so the order in
        // which the list shows them is fixed.
        backdate(hello, 120);
        backdate(question, 60);
        // The owner's token is restored before the device-side steps and the later list calls.
        token = own;
        Device.runServices();
        ThreadEditorFragment f = (ThreadEditorFragment) page(0);

        CommentsDialog dialog = openComments(markers(f.header).get(0));
        assertEquals(Arrays.asList("i11-bob said:|Hello", "i11-bob said:|Is this final?"), shown(dialog, 2));

        // Posted: shown at once as the user's own, then uploaded.
        dialog.commentInput.setText("Yes");
        dialog.getView().findViewById(R.id.send).performClick();
        Device.runServices();
        assertEquals("You said:|Yes", shown(dialog, 3).get(2));
        // Three on the server: the two posted as the other user plus this one.
        assertEquals(3, LocalServer.get().commentCount(thread));

        // Empty: the code's error, nothing posted.
        dialog.getView().findViewById(R.id.send).performClick();
        assertEquals(Device.app().getString(R.string.error_no_comment), dialog.commentInput.getError().toString());
        assertTrue(Device.runServices().isEmpty());

        // Deleted on the server: gone from the open list after the next download.
        removeComment(hello);
        // Item type 705 with the mockup's id downloads again. The deleted comment must then drop
        // out of the dialog that is already open, while the user's own comment stays.
        main.startService(new Intent(main, DownloaderService.class)
                .putExtra("extra_item_type", 705).putExtra("extra_id", m0));
        Device.runServices();
        assertEquals(Arrays.asList("i11-bob said:|Is this final?", "You said:|Yes"), shown(dialog, 2));
    }

    /** The server stand-in's comments (it has no call to delete one or to set its time). */
    @SuppressWarnings("unchecked")
    private static Map<Long, Object> serverComments() throws Exception {
        // Reads the "comments" field declared on server.ApiServer from the object
        // LocalServer.get() returns, keyed by Long id.
        Field comments = server.ApiServer.class.getDeclaredField("comments");
        comments.setAccessible(true);
        return (Map<Long, Object>) comments.get(LocalServer.get());
    }

    /**
     * The id is a long, so remove() boxes it to a Long that matches the map's keys; a boxed
     * Integer would find nothing.
     */
    private static void removeComment(long id) throws Exception {
        // The map is changed while holding the monitor of the same server object that owns it.
        synchronized (LocalServer.get()) {
            serverComments().remove(id);
        }
    }

    private static void backdate(long id, int seconds) throws Exception {
        Object comment = serverComments().get(id);
        // "created" is declared on the comment class's superclass, so it is looked up there; the
        // given amount is subtracted from its long value.
        Field created = comment.getClass().getSuperclass().getDeclaredField("created");
        created.setAccessible(true);
        created.setLong(comment, created.getLong(comment) - seconds);
    }

    @Test
    public void commentsOnAThreadMadeOnTheDeviceStayAndOthersAppear() throws Exception {
        open("i11-cat@example.com", 1, 332, null);
        int m0 = mockups.get(0);
        ThreadEditorFragment f = (ThreadEditorFragment) page(0);
        // This thread is made on the device from the menu, not posted, and is then uploaded by
        // runServices().
        pane.onMenuItemClick(pane.getToolbar().getMenu().findItem(R.id.action_add_thread));
        Device.runServices();
        // The only thread on the mockup, so index 0 is its server id, used below to post another
        // user's comment on it.
        int thread = list("projects/" + m0 + "/threads/").getJSONObject(0).getInt("id");
        CommentsDialog dialog = openComments(markers(f.slider).get(0));
        dialog.commentInput.setText("Mine");
        dialog.getView().findViewById(R.id.send).performClick();
        Device.runServices();
        NetworkUtilities.register("i11-dan@example.com", "secret1", "solo", Device.app());
        LocalServer.get().share("i11-cat@example.com", "Shop", "i11-dan@example.com", "commentator");
        token = NetworkUtilities.login("i11-dan@example.com", "secret1", Device.app()).authToken;
        post("projects/" + thread + "/comments/add/", "body", "Seen");
        main.startService(new Intent(main, DownloaderService.class)
                .putExtra("extra_item_type", 705).putExtra("extra_id", m0));
        Device.runServices();
        // The two comments are compared as a set, because this test does not fix the order they
        // show in.
        assertEquals(new HashSet<>(Arrays.asList("You said:|Mine", "i11-dan said:|Seen")),
                new HashSet<>(shown(dialog, 2)));

        // Signed out: the code's toast, nothing saved; the list, opened again, is read with the
        // user id an older version kept in the preferences.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putInt("logged_user_id", NetworkUtilities.getUserId(main)).commit();
        // Removing the account signs the user out; after that, sending shows the login toast and
        // queues nothing.
        AccountManager.get(main).removeAccountExplicitly(NetworkUtilities.getAccount(main));
        dialog.commentInput.setText("Lost");
        dialog.getView().findViewById(R.id.send).performClick();
        assertEquals(main.getString(R.string.login_to_add_comment), ShadowToast.getTextOfLatestToast());
        assertTrue(Device.runServices().isEmpty());
        dialog.dismiss();
        // Reopened after the sign-out, the list still holds the user's own comment, which is read
        // with the id stored in the preferences above.
        assertTrue(shown(openComments(markers(f.slider).get(0)), 2).contains("You said:|Mine"));
    }

    @Test
    public void onlyEditorsMakeHotspotsAndOnlyCommentersMakeThreads() throws Exception {
        // The user only has a commentator share of the owner's project, and the pane opens in
        // Links mode.
        open("i11-eve@example.com", 1, 331, "commentator");
        HotspotEditFragment hotspotPage = (HotspotEditFragment) page(0);
        assertFalse(pane.getToolbar().getMenu().findItem(R.id.action_add_hotspot).isVisible());
        longPress(hotspotPage.slider, 100, 100);
        // A long press on the slider makes no hotspot for this role.
        assertEquals(0, hotspots(hotspotPage.slider).size());

        selectMode(332);
        assertTrue(pane.getToolbar().getMenu().findItem(R.id.action_add_thread).isVisible());
        ThreadEditorFragment threadPage = (ThreadEditorFragment) page(0);
        // Loader 887 must be idle before the long press, so a late load cannot undo the marker it
        // makes.
        settle(threadPage, 887);
        longPress(threadPage.slider, 100, 100);
        Device.runServices();
        // One thread on the server shows that a commentator may make one with a long press.
        assertEquals(1, list("projects/" + mockups.get(0) + "/threads/").length());
    }

    @Test
    public void viewersReadThreadsOnly() throws Exception {
        open("i11-fay@example.com", 1, 332, "viewer");
        int m0 = mockups.get(0);
        post("projects/" + m0 + "/threads/add/", "x", "0.5", "y", "0.5", "part_of", "slider");
        Device.runServices();
        assertFalse(pane.getToolbar().getMenu().findItem(R.id.action_add_thread).isVisible());
        ThreadEditorFragment f = (ThreadEditorFragment) page(0);
        ThreadView marker = markers(f.slider).get(0);
        // A viewer's markers cannot be long clicked, so they cannot be dragged, and a long press
        // on a part adds no marker.
        assertFalse(marker.isLongClickable());
        longPress(f.slider, 100, 100);
        assertEquals(1, markers(f.slider).size());
        CommentsDialog dialog = openComments(marker);
        // The dialog still opens for reading, but the row for writing a new comment is hidden.
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.layout_new_comment).getVisibility());
    }

    /** Waits until the fragment's loader has no load in flight (a late one would bring back removed views). */
    private static void settle(Fragment f, int loader) throws Exception {
        // The loader's private mTask and mCancellingTask fields are both null only when no load is
        // running and none is being cancelled.
        Object l = f.getLoaderManager().getLoader(loader);
        Field task = AsyncTaskLoader.class.getDeclaredField("mTask");
        Field cancelling = AsyncTaskLoader.class.getDeclaredField("mCancellingTask");
        task.setAccessible(true);
        cancelling.setAccessible(true);
        Device.waitFor(() -> {
            try {
                return task.get(l) == null && cancelling.get(l) == null;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Picks the target at the position (0 = Back) in the dialog the active hotspot's mode opens. */
    private void pickTarget(int position) throws Exception {
        // action_select_target opens the dialog tagged "select_target_mockup" from the active
        // hotspot's mode, so a hotspot must be selected first.
        modeOf(pane).getMenu().performIdentifierAction(R.id.action_select_target, 0);
        Device.idle();
        SelectTargetDialogFragment targets = (SelectTargetDialogFragment) main.getFragmentManager().findFragmentByTag("select_target_mockup");
        GridView grid = (GridView) targets.getView().findViewById(R.id.grid);
        // The wait expects exactly two targets, which holds for the two-mockup version these tests
        // open.
        Device.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // The click passes a null view with the position and the adapter's id for it, as a tap on
        // that cell would.
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
        Device.idle();
    }

    private JSONArray list(String path) throws Exception {
        // List calls send only the token, and the reply is parsed as a bare JSON array, not
        // unwrapped from "result".
        return new JSONArray(Device.post(token, path));
    }

    private static JSONObject only(JSONArray items, String partOf) throws Exception {
        JSONObject found = null;
        // Fails on a second match as well as on none, so callers get the single hotspot in that
        // part.
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("part_of").equals(partOf)) {
                assertTrue(found == null);
                found = items.getJSONObject(i);
            }
        }
        assertNotNull(found);
        return found;
    }
}
