/*
 * Runs a landscape camera screen that takes one photo, crops it to a device-shaped frame and
 * returns the saved JPEG to the caller. onCreate starts a loader for the version id in the
 * launching intent. bindVersion reads that version's device size and orientation, adds the
 * AspectPreviewView overlay and only then wires the capture button. The surface callbacks open and
 * configure the camera, choosing the preview and picture sizes and the ratios later used to map
 * the overlay's rectangle onto picture pixels. A capture flows through CameraPictureCallback into
 * saveCapturedPhoto, which finishes with RESULT_OK or restarts the preview when saving fails.
 */
package com.ralrenex.activities;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralrenex.IntentExtras;
import com.ralrenex.R;
import com.ralrenex.data.LaunchProvider;
import com.ralrenex.views.AspectPreviewView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CameraActivity extends BaseAnalyticsActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        SurfaceHolder.Callback {

    private ImageButton takePhotoButton;
    ImageButton acceptButton;
    private ImageButton cancelButton;
    Camera camera;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    AspectPreviewView overlay;
    /**
     * Built once with the activity and reused for every capture. It holds the activity weakly, so
     * a capture that completes after the activity is collected is dropped.
     */
    Camera.PictureCallback pictureCallback = new CameraPictureCallback(this);
    private ViewGroup acceptCancelBar;
    /**
     * Set by bindVersion for portrait versions. The screen is locked to landscape, so those saved
     * pictures are turned 90 degrees.
     */
    private boolean needsRotation;
    /** Set between surfaceCreated and surfaceDestroyed. */
    private boolean hasSurface;

    /**
     * Picture pixels per screen pixel on each axis, set in surfaceCreated and used to map the
     * overlay rectangle in saveCapturedPhoto.
     */
    private float widthRatio = 1f;
    private float heightRatio;
    /**
     * Preview stretch factor from surfaceCreated, which stays 1 until a surface has been created.
     */
    private float scaleX = 1f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFormat(PixelFormat.UNKNOWN);
        setContentView(R.layout.activity_add_mockup_camera);

        // A missing id yields RESULT_CANCELED with an empty intent.
        int versionId = getIntent().getIntExtra(IntentExtras.extraVersionIdKey, -1);
        if (versionId != -1) {
            Bundle data = new Bundle();
            data.putInt("BundleVersionId", versionId);
            // The loader delivers the row to onLoadFinished. The bundle key must match the one
            // read in onCreateLoader.
            getLoaderManager().initLoader(458, data, this);
        } else {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }

        // Requires both the camera feature and at least one camera, since surfaceCreated opens
        // camera 0.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                Camera.getNumberOfCameras() >= 1) {
            takePhotoButton = (ImageButton) findViewById(R.id.take_photo);
            acceptButton = (ImageButton) findViewById(R.id.accept);
            cancelButton = (ImageButton) findViewById(R.id.cancel);
            acceptCancelBar = (ViewGroup) findViewById(R.id.accept_cancel_bar);

            cancelButton.setOnClickListener(new CameraPreviewClickListener(this));

            // With the screen locked to landscape, surfaceCreated reads width and height in that
            // orientation, and portrait versions are handled by rotating the picture instead.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // Create our Preview view and set it as the content of our activity.
            surfaceView = new SurfaceView(this);
            FrameLayout preview = (FrameLayout) findViewById(R.id.cameraContainer);
            preview.addView(surfaceView);
            surfaceHolder = surfaceView.getHolder();
            // Registering this activity as callback is what makes surfaceCreated open the camera.
            surfaceHolder.addCallback(this);
        } else {
            Toast.makeText(this, R.string.error_no_camera, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera so other apps can open it; surfaceCreated opens it again when the
        // surface comes back, and onResume when the surface outlived the pause.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens the camera released in onPause when the surface survived the pause. If the
        // surface was destroyed, hasSurface is false and surfaceCreated runs by itself once the
        // surface returns.
        if (hasSurface && camera == null) {
            surfaceCreated(surfaceHolder);
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        // Opens the first camera. The handle is released in onPause.
        camera = Camera.open(0);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;

        Log.v("CameraActivity", "screenWidth: " + screenWidth);

        Camera.Parameters parameters = camera.getParameters();

        // Bounds are three times the screen, so on a 1920x1080 screen any preview up to 5760x3240
        // qualifies, and the largest by area is chosen.
        Camera.Size optimalPreviewSize = findPreviewSize(screenWidth * 3, screenHeight * 3);
        parameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);
        Camera.Size optimalPictureSize = findPictureSize(optimalPreviewSize.width,
                optimalPreviewSize.height);
        parameters.setPictureSize(optimalPictureSize.width, optimalPictureSize.height);

        // Example: a 2560x1920 picture on a 1920x1080 screen gives widthRatio 1.333 and
        // heightRatio 1.778.
        widthRatio = (float) optimalPictureSize.width / screenWidth;
        heightRatio = (float) optimalPictureSize.height / screenHeight;
        Log.v("CameraActivity", "previewToPictureRatio: " + widthRatio + "/" + heightRatio);

        /* likely different aspect ratios: camera preview has aspect ration like 640:480, 800:600,
         * while the surfaceview aspect ratio can be 16:9
         * -> to overcome the difference, the camera preview is scalled
         */
        scaleX = ((float) screenWidth * optimalPreviewSize.height) /
                ((float) screenHeight * optimalPreviewSize.width);
        // scaleX is the screen aspect divided by the preview aspect. A 1920x1080 screen with a
        // 1280x960 preview gives 1.778 / 1.333 = 1.333.
        Log.v("CameraActivity", "scaleX: " + scaleX + "   /" + (float) screenWidth / optimalPreviewSize.width +
                "/" + (float) screenHeight / optimalPreviewSize.height);

        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous picture focus is preferred. If neither mode is listed, the camera's default
        // focus mode stays.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            // Apply continuous focus mode
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            // Apply auto focus mode
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        List<String> whiteBalance = parameters.getSupportedWhiteBalance();
        // Null when the camera has no white balance setting.
        if (whiteBalance != null && whiteBalance.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        }

        // All chosen parameters are applied in one call before the preview starts.
        camera.setParameters(parameters);
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            // A failure to attach the holder is only logged. The camera stays open without a
            // running preview.
            Log.e("CameraPreview", "Error setting camera preview: " + e.getMessage());
        }
    }

    /** Picks the largest supported preview size that fits into the given bounds. */
    private Camera.Size findPreviewSize(int width, int height) {
        // Starts empty, so if no supported size fits the bounds, null is returned.
        Camera.Size chosenSize = null;
        for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
            Log.v("CameraActivity", "preview: " + size.width + "/" + size.height +
                    " / " + (float) size.width / size.height);
            // Among sizes that fit both bounds, the larger pixel area wins. On equal areas the
            // earlier listed size is kept.
            if (size.width <= width && size.height <= height) {
                if (chosenSize == null) {
                    chosenSize = size;
                } else if (size.width * size.height > chosenSize.width * chosenSize.height) {
                    chosenSize = size;
                }
            }
        }
        return chosenSize;
    }

    /** Picks the picture size at least as large as the preview whose aspect ratio is closest to it. */
    private Camera.Size findPictureSize(int previewWidth, int previewHeight) {
        Camera.Size chosenSize = null;
        float diff;
        // Starting at 10 lets any size whose aspect difference is below 10 become the first
        // candidate. Because the comparison is strict, equal differences keep the earlier size.
        float minDiff = 10;
        float previewRatio = (float) previewWidth / previewHeight;
        for (Camera.Size size : camera.getParameters().getSupportedPictureSizes()) {
            Log.i("CameraActivity", "picture: " + size.width + "/" + size.height +
                    " / " + (float) size.width / size.height);
            // Example: for a 1280x960 preview (ratio 1.333), a 2560x1920 picture gives diff 0 and
            // beats 3264x1836, whose diff is about 0.444.
            if (previewWidth <= size.width && previewHeight <= size.height) {
                diff = Math.abs((float) size.width / size.height - previewRatio);
                if (minDiff > diff) {
                    Log.i("CameraActivity", "new best diff" + diff);
                    minDiff = diff;
                    chosenSize = size;
                }

            }
        }
        Log.v("CameraActivity", "picture chosen: " + chosenSize.width + "/" + chosenSize.height +
                " / " + (float) chosenSize.width / chosenSize.height);
        return chosenSize;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Lets onResume tell whether it must reopen the camera itself.
        hasSurface = false;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    private void updateControlsVisibility(int state) {
        if (state == 22) {
            acceptCancelBar.setVisibility(View.GONE);
            takePhotoButton.setVisibility(View.VISIBLE);
        } else if (state == 23) {
            acceptCancelBar.setVisibility(View.VISIBLE);
            takePhotoButton.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the JPEG and finishes with RESULT_OK. If the file cannot be created or written, the
     * activity stays open with no result set, and the preview and capture button come back.
     */
    private void saveCapturedPhoto(byte[] data) {
        // Names have one-second resolution. Two saves within the same second get the same path,
        // and the later write replaces the earlier file.
        File pictureFile = getOutputMediaFile(this);
        if (pictureFile == null) {
            Log.e("CameraActivity", "Error creating media file, check storage permissions: ");
            restartPreview();
            return;
        }

        ImageView imageView = new ImageView(this);
        FrameLayout container = (FrameLayout) findViewById(android.R.id.content);
        container.addView(imageView);

        Bitmap bitmap;
        Matrix matrix = new Matrix();
        float actualScaleX = 1;
        float actualScaleY = 1;

        Log.v("CameraActivity", "compenstae scale: " + scaleX);
        // Only one axis is stretched, by a factor of at least 1. For example, scaleX 1.333 scales
        // x by 1.333, while scaleX 0.75 scales y by 1.333 instead.
        if (scaleX < 1) {
            actualScaleY = 1 / scaleX;
        } else {
            actualScaleX = scaleX;
        }

        matrix.postScale(actualScaleX, actualScaleY);
        // Rotation is posted after scaling, so the stretch applies along the unrotated picture
        // axes.
        if (needsRotation) {
            matrix.postRotate(90);
        }

        /* translate (possibly also scale) cropping rect*/
        Rect rect = overlay.getCurrentRect();
        Log.i("CameraActivity", rect.width() + " / " + widthRatio + " / " +
                rect.left + " / " + rect.width() * widthRatio);
        Log.i("CameraActivity", rect.height() + " / " + heightRatio + " / " + rect.top);
        // Maps the overlay rectangle from screen to picture pixels; width and height are read
        // before set changes them. Example: left 300, top 100 and size 600x400 with ratios 1.333
        // and 1.778 become left 400, top 177, right 1200 and bottom 888.
        rect.set((int) (rect.left * widthRatio), (int) (rect.top * heightRatio),
                (int) (rect.width() * widthRatio + rect.left * widthRatio),
                (int) (rect.height() * heightRatio + rect.top * heightRatio));
        // The crop is cut from the decoded picture and the matrix is applied to that crop. The
        // rectangle must lie inside the picture, or createBitmap throws IllegalArgumentException.
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        bitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height(),
                matrix, false);

        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            fos.close();
            Intent result = new Intent();
            result.setData(Uri.fromFile(pictureFile));
            // The caller receives the saved file as a file URI in the result's data.
            setResult(RESULT_OK, result);
            finish();
        } catch (FileNotFoundException e) {
            Log.e("CameraActivity", "File not found: " + e.getMessage());
            restartPreview();
        } catch (IOException e) {
            Log.e("CameraActivity", "Error accessing file: " + e.getMessage());
            restartPreview();
        }
    }

    /** A capture stops the preview; a failed save starts it again so another photo can be taken. */
    private void restartPreview() {
        // Restarts the preview on the same camera and re-enables the capture button that
        // CaptureClickListener disabled.
        camera.startPreview();
        takePhotoButton.setEnabled(true);
    }

    /** Create a File for saving an image */
    private static File getOutputMediaFile(Context context) {
        // Saves into a folder named by the mockups string inside the shared public Pictures
        // directory. Returns null only when that folder is missing and cannot be created.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), context.getString(R.string.mockups));
        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                Log.e("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
    }

    static class CameraPictureCallback implements Camera.PictureCallback {
        private final WeakReference<CameraActivity> refActivity;

        CameraPictureCallback(CameraActivity activity) {
            this.refActivity = new WeakReference<>(activity);
        }

        public void onPictureTaken(byte[] data, Camera camera) {
            // The activity may have been collected between capture and callback, in which case the
            // photo is dropped.
            CameraActivity activity = refActivity.get();
            if (activity != null) {
                activity.saveCapturedPhoto(data);
            }
        }
    }

    static class CameraPreviewClickListener implements View.OnClickListener {
        private final WeakReference<CameraActivity> refActivity;

        CameraPreviewClickListener(CameraActivity activity) {
            this.refActivity = new WeakReference<>(activity);
        }

        public void onClick(View view) {
            CameraActivity activity = refActivity.get();
            if (activity != null) {
                // Finishes without calling setResult, so unless a result was set earlier, the
                // caller gets RESULT_CANCELED.
                activity.finish();
            }
        }
    }

    static class CaptureClickListener implements View.OnClickListener {
        private final WeakReference<CameraActivity> refActivity;

        CaptureClickListener(CameraActivity activity) {
            this.refActivity = new WeakReference<>(activity);
        }

        public void onClick(View view) { // manually taking photo
            CameraActivity activity = refActivity.get();
            if (activity != null) {
                // Only the JPEG callback is passed, so saving starts from the compressed picture
                // data. The button stays off until that capture is saved or has failed.
                view.setEnabled(false);
                activity.camera.takePicture(null, null, activity.pictureCallback);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle data) {
        // -1 is the fallback when the key is absent. The id is passed as a selection argument
        // rather than built into the query text.
        int versionId = data.getInt("BundleVersionId", -1);
        Uri versionUri = Uri.parse(LaunchProvider.CONTENT_URI + "/109");

        // Column order matters: bindVersion reads these columns by index, from 0 for version._id
        // to 8 for device.name.
        return new CursorLoader(this, versionUri,
                new String[] {
                        "version._id", "version.name", "version.orientation",
                        "version.device_safe_name", "version.custom_device_width",
                        "version.custom_device_height", "device.width",
                        "device.height", "device.name"},
                "version._id=?", new String[]{Integer.toString(versionId)}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        bindVersion(loader, cursor);
    }

    public void bindVersion(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor leaves the overlay unset and the capture button without a listener, so
        // no photo can be taken.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            Log.v("CameraActivity", "version: " + cursor.getString(0) + "/" +
                    cursor.getString(1) + "/" + cursor.getString(2) + "/" + cursor.getString(3) +
                    "/" + cursor.getString(4) + "/" + cursor.getString(5));

            String orientation;
            int width;
            int height;
            // Orientation 0 is treated as portrait, and any other value as landscape.
            if (cursor.getInt(2) == 0) {
                orientation = " (" + getString(R.string.orientation_portrait) + ")";
            } else {
                orientation = " (" + getString(R.string.orientation_landscape) + ")";
            }
            String title = cursor.getString(8).concat( orientation);
            // Versions marked __custom__ take their size from the custom columns, and all others
            // from the device columns. For landscape, the stored width and height are swapped, so
            // a custom 1080x1920 becomes 1920x1080.
            if (cursor.getString(3).equals("__custom__") ) {
                if (cursor.getInt(2) == 0) {
                    width = cursor.getInt(4);
                    height = cursor.getInt(5);
                } else {
                    width = cursor.getInt(5);
                    height = cursor.getInt(4);
                }
            } else {
                Log.v("CameraActivity", "width:" + cursor.getInt(6) +
                        "/ height:" + cursor.getInt(7));
                if (cursor.getInt(2) == 0) {
                    width = cursor.getInt(6);
                    height = cursor.getInt(7);
                } else {
                    width = cursor.getInt(7);
                    height = cursor.getInt(6);
                }
            }

            // Portrait versions rotate the buttons to suit the landscape-locked screen and mark
            // the saved picture for rotation.
            if (cursor.getInt(2) == 0) {
                needsRotation = true;
                acceptButton.setRotation(-90);
                cancelButton.setRotation(-90);
                takePhotoButton.setRotation(-90);
            }

            overlay = new AspectPreviewView(this, width, height, title);
            ViewGroup viewGroup = (ViewGroup) findViewById(R.id.cameraContainer);
            viewGroup.addView(overlay);

            // Capture is wired only here, after the overlay exists, because saveCapturedPhoto
            // reads the overlay's rectangle.
            takePhotoButton.setOnClickListener(new CaptureClickListener(this));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }
}
