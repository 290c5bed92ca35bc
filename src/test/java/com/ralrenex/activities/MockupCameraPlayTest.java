/*
 * Tests the camera screen and the preview player under Robolectric, using MockupJobsTest's project
 * helpers. cameraActionTaken() gives the device a camera and starts CameraActivity from a
 * version's menu, and startCamera() builds it and creates its surface by hand. The tests then
 * replace CameraActivity.pictureCallback to feed or count pictures. The play test adds hotspots on
 * the server, taps fractions of the slider view and tells which mockup shows by the colour of its
 * centre pixel.
 */
package com.ralrenex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrenex.Device;
import com.ralrenex.IntentExtras;
import com.ralrenex.LocalServer;
import com.ralrenex.R;
import com.ralrenex.fragments.MockupJobsTest;
import com.ralrenex.views.MockupView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MockupCameraPlayTest {

    @Before
    public void setUp() {
        Device.setUp();
    }

    @Test
    public void cameraShotIsCroppedToTheVersionsFrameAndAdded() throws Exception {
        MockupJobsTest.Version v = cameraActionTaken("i10-camera@example.com");
        ShadowActivity.IntentForResult started = shadowOf(v.main).getNextStartedActivityForResult();
        // The request code the version screen uses for the camera; the result is later delivered
        // back with this same intent.
        assertEquals(654, started.requestCode);

        ActivityController<CameraActivity> controller = startCamera(started);
        CameraActivity camera = controller.get();
        // Paused and resumed with its surface kept (a dialog over it), it opens the camera again.
        controller.pause().resume();
        ViewGroup frame = camera.findViewById(R.id.cameraContainer);
        // The screen draws the frame over the preview (portrait nexus5: a 16:9 frame turned on its side).
        camera.overlay.draw(new Canvas(Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888)));
        // The shot has the camera's own picture size, so the crop is taken from a full-size frame.
        Camera.Size size = camera.camera.getParameters().getPictureSize();
        Bitmap shot = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.GREEN);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Camera.PictureCallback save = camera.pictureCallback;
        // Feeds a green JPEG instead of the shadow camera's data: the wrapper calls the screen's
        // own callback with these bytes.
        camera.pictureCallback = (data, c) -> save.onPictureTaken(jpeg.toByteArray(), c);
        camera.findViewById(R.id.take_photo).performClick();

        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        Bitmap cropped = BitmapFactory.decodeFile(new File(result.getData().getPath()).getPath());
        // The saved crop keeps the 16:9 frame turned on its side, so height over width is about
        // 1920/1080 ≈ 1.78, within 0.05.
        assertEquals(1920f / 1080f, cropped.getHeight() / (float) cropped.getWidth(), 0.05f);

        // Handing the result to the version screen adds the picture as a new mockup; once the
        // upload runs, the server lists it second, after Home.
        shadowOf(v.main).receiveResult(started.intent, Activity.RESULT_OK, result);
        Device.runServices();
        assertEquals(List.of("Home", "Mockup #2"), LocalServer.get().mockupOrder(v.serverId));
    }

    /** On a device with a camera, a version opened and its menu's camera action taken. */
    static MockupJobsTest.Version cameraActionTaken(String email) throws Exception {
        // The camera feature makes the menu's camera action visible, and a camera with id 0 is
        // registered with ShadowCamera.
        shadowOf(Device.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        MockupJobsTest.Version v = MockupJobsTest.openVersion(email, "Home");
        v.main.getToolbar().getMenu().performIdentifierAction(R.id.action_add_mockup_camera, 0);
        return v;
    }

    /** The camera screen that the version's menu started, once its frame is loaded and its surface made. */
    static ActivityController<CameraActivity> startCamera(ShadowActivity.IntentForResult started) {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, started.intent).setup();
        CameraActivity camera = controller.get();
        // The overlay stays null until the version's frame is loaded; waitFor keeps running
        // pending work until it is set.
        Device.waitFor(() -> camera.overlay != null);
        ViewGroup frame = camera.findViewById(R.id.cameraContainer);
        // Robolectric never creates the SurfaceView's surface, so the callback is called here with
        // the holder of the container's first child.
        camera.surfaceCreated(((SurfaceView) frame.getChildAt(0)).getHolder());
        return controller;
    }

    @Test
    public void aShotIsTakenOnceAtATimeAndAFailedSaveLetsAnotherBeTaken() throws Exception {
        MockupJobsTest.Version v = cameraActionTaken("i24-camera@example.com");
        CameraActivity camera = startCamera(shadowOf(v.main).getNextStartedActivityForResult()).get();
        View button = camera.findViewById(R.id.take_photo);
        // A one-element array, because the lambda can only capture effectively final locals.
        int[] taken = {0};
        Camera.PictureCallback save = camera.pictureCallback;
        // The counting callback never saves, so the first tap's picture stays pending.
        camera.pictureCallback = (data, c) -> taken[0]++;

        // The picture of the first tap has not arrived yet, so a second tap takes none.
        tap(button, 0.5f, 0.5f);
        tap(button, 0.5f, 0.5f);
        assertEquals(1, taken[0]);

        // The picture arrives, but its folder can't be made (a file stands in its place).
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                Device.app().getString(R.string.mockups));
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        // The original callback runs with empty data and its save fails. The screen stays open,
        // and the button takes a picture again, bringing the count to 2.
        save.onPictureTaken(new byte[0], camera.camera);
        assertTrue(!camera.isFinishing());
        tap(button, 0.5f, 0.5f);
        assertEquals(2, taken[0]);
    }

    @Test
    public void aDeviceWithoutCameraGetsTheToast() throws Exception {
        MockupJobsTest.Version v = MockupJobsTest.openVersion("i10-nocamera@example.com", "Home");
        // Without the camera feature the add action is hidden, but the pane's replace action still
        // starts CameraActivity.
        assertTrue(!v.main.getToolbar().getMenu().findItem(R.id.action_add_mockup_camera).isVisible());
        MockupJobsTest.showInPane(v, 0);
        MockupJobsTest.pane(v).getToolbar().getMenu().performIdentifierAction(R.id.action_replace_mockup_camera, 0);
        Intent intent = shadowOf(v.main).getNextStartedActivityForResult().intent;
        // Finished in onCreate, the activity is never started.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).create().get();
        assertTrue(camera.isFinishing());
        assertEquals(Device.app().getString(R.string.error_no_camera), ShadowToast.getTextOfLatestToast());
    }

    /** The slider part of the preview's page on top, once its image has loaded. */
    static MockupView slider(PreviewActivity preview) {
        ViewGroup container = preview.findViewById(R.id.preview_container);
        // Waits until the container holds exactly one page and that page's slider shows a
        // BitmapDrawable; only then is child 0 the settled page.
        Device.waitFor(() -> {
            View page = container.getChildAt(container.getChildCount() - 1);
            ImageView image = ((MockupView) page.findViewById(R.id.slider)).getImageView();
            return container.getChildCount() == 1 && image.getDrawable() instanceof BitmapDrawable;
        });
        return container.getChildAt(0).findViewById(R.id.slider);
    }

    /** Whether the part shows a blue image (the first mockup) rather than a red one (the second). */
    static boolean blue(MockupView part) {
        Bitmap bitmap = ((BitmapDrawable) part.getImageView().getDrawable()).getBitmap();
        // Samples only the centre pixel, so a page change is judged by the middle of the image.
        int color = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.blue(color) > 200 && Color.red(color) < 50;
    }

    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // x and y are fractions of the view's size, so 0.5, 0.5 taps its centre; the up comes 50
        // ms after the down, then posted work runs.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * x, v.getHeight() * y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() * x, v.getHeight() * y, 0));
        Device.idle();
    }

    @Test
    public void playFollowsHotspotsToTheirMockupsAndBack() throws Exception {
        MockupJobsTest.Version v = MockupJobsTest.create("i10-play@example.com", "Start", "Cart");
        long start = v.mockups.get(0), cart = v.mockups.get(1);
        // A link hotspot on Start covers the middle, 0.4 to 0.6 on both axes, and leads to Cart.
        MockupJobsTest.post("projects/" + start + "/hotspots/add/", v.token, "hotspot_type", "link",
                "linked_to", String.valueOf(cart), "transition", "slide_left", "part_of", "slider",
                "top", "0.4", "left", "0.4", "bottom", "0.6", "right", "0.6");
        // A back hotspot on Cart covers the top-left corner, 0 to 0.3 on both axes.
        MockupJobsTest.post("projects/" + cart + "/hotspots/add/", v.token, "hotspot_type", "back_button",
                "transition", "fade", "part_of", "slider", "top", "0", "left", "0", "bottom", "0.3", "right", "0.3");
        MockupJobsTest.open(v);
        MockupJobsTest.showInPane(v, 1);
        MockupJobsTest.pane(v).getToolbar().getMenu().performIdentifierAction(R.id.action_play, 0);
        PreviewActivity preview = (PreviewActivity) Device.nextActivity();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, preview.getRequestedOrientation());
        // A tap at 0.9, 0.9 misses the link and Start stays. A tap at 0.5, 0.5 hits it and Cart
        // shows. On Cart, a tap at 0.1, 0.1 hits back and Start returns.
        assertTrue(blue(slider(preview)));
        tap(slider(preview), 0.9f, 0.9f);
        assertTrue(blue(slider(preview)));
        tap(slider(preview), 0.5f, 0.5f);
        assertTrue(!blue(slider(preview)));
        tap(slider(preview), 0.1f, 0.1f);
        assertTrue(blue(slider(preview)));
    }
}
